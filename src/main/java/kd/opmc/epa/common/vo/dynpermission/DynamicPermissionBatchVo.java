/*
 * Declaration of the dynamic permission batch vo; its members come with the part that writes it.
 */
package kd.opmc.epa.common.vo.dynpermission;

public class DynamicPermissionBatchVo {
}
