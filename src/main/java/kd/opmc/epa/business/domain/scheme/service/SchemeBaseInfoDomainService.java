/*
 * The base information of an assessment scheme: its organisations (orgentryentity) and rules
 * (ruleentryentity), and the organisations an organisation entry covers with its lower ones.
 */
package kd.opmc.epa.business.domain.scheme.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SchemeBaseInfoDomainService {

    private final HRBaseServiceHelper schemeService = new HRBaseServiceHelper("epa_scheme");

    private final HRBaseServiceHelper orgService = new HRBaseServiceHelper("haos_adminorghr");

    public DynamicObject[] queryListBySchemeId(long schemeId) {
        return schemeService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", schemeId)});
    }

    /** The organisation and all below it, by its long structure number ("A!B" lies below "A"). */
    public List<Long> getAllOrgIds(long orgId) {
        List<Long> ids = new ArrayList<>(10);
        DynamicObject org = orgService.queryOriginalOne("id,structlongnumber", orgId);
        if (org == null) {
            return ids;
        }
        ids.add(orgId);
        String longNumber = org.getString("structlongnumber");
        for (DynamicObject lower : orgService.queryOriginalArray("id", new QFilter[]{
                new QFilter("structlongnumber", "like", longNumber + "!%")})) {
            ids.add(lower.getLong("id"));
        }
        return ids;
    }
}
