/*
 * Declaration of the batch permission proper info; its members come with the part that writes it.
 */
package kd.opmc.epa.common.vo.dynpermission;

public class BatchPermissionProperInfo {
}
