/*
 * Declaration of the permission area map; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.permission.utils;

public class PermissionAreaMap {
}
