/*
 * Declaration of the activity obj record entity service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

public class ActivityObjRecordEntityService {
}
