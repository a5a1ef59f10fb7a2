/*
 * Declaration of the i perffile f7 service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint;

public interface IPerffileF7Service {
}
