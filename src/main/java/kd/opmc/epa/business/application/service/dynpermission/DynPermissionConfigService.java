/*
 * Declaration of the dyn permission config service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.application.service.dynpermission;

public class DynPermissionConfigService {
}
