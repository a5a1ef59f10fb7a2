/*
 * Declaration of the object scope constants; its members come with the part that writes it.
 */
package kd.opmc.epa.common.constants;

public interface ObjectScopeConstants {
}
