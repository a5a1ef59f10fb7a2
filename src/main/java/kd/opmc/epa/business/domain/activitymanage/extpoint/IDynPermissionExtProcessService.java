/*
 * Declaration of the i dyn permission ext process service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint;

public interface IDynPermissionExtProcessService {
}
