/*
 * Reads and writes interview objects (epa_interobj): the performance files taking part in an
 * interview activity, with their interview flow and status.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class InterviewObjEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_interobj";

    public InterviewObjEntityService() {
        super(ENTITY);
    }

    public DynamicObject[] queryInterviewobjsById(String selectProperties, List<Long> ids) {
        return query(selectProperties, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
