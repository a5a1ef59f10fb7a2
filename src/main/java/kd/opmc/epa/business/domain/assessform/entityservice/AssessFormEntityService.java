/*
 * Reads the assessment forms (epa_assessform): their areas, score system, summary level and
 * precision.
 */
package kd.opmc.epa.business.domain.assessform.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AssessFormEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_assessform";

    public AssessFormEntityService() {
        super(ENTITY);
    }

    public DynamicObject queryAssessFormByPk(Long assessFormId) {
        return queryOne(assessFormId);
    }
}
