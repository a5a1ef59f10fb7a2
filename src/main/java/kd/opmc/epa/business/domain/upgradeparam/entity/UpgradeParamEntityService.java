/*
 * Declaration of the upgrade param entity service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.upgradeparam.entity;

public class UpgradeParamEntityService {
}
