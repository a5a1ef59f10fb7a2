/*
 * Declaration of the dynamic permission config vo; its members come with the part that writes it.
 */
package kd.opmc.epa.common.vo.dynpermission;

public class DynamicPermissionConfigVO {
}
