/*
 * Reads rule grades (epa_rulegrade): the grades ("gradeconfigentry") a level system's rule maps
 * its levels to.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RuleGradeEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_rulegrade";

    public RuleGradeEntityService() {
        super(ENTITY);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))});
    }
}
