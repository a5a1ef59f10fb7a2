/*
 * Declaration of the objset score record domain service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

public class ObjsetScoreRecordDomainService {
}
