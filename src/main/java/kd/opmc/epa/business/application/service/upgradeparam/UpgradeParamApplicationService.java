/*
 * Declaration of the upgrade param application service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.application.service.upgradeparam;

public class UpgradeParamApplicationService {
}
