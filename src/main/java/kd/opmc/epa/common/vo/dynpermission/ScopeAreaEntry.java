/*
 * Declaration of the scope area entry; its members come with the part that writes it.
 */
package kd.opmc.epa.common.vo.dynpermission;

public class ScopeAreaEntry {
}
