/*
 * Fills the personal information fields of an evaluation object's information card, keyed by the
 * number of the area field that shows them.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class PerfPersonFiledService {

    private static final String[][] FIELDS = {{"name", "perffile.name"}, {"number", "perffile.billno"},
        {"job", "perffile.job.name"}, {"assgroup", "assgroup.name"}, {"perforg", "perforg.name"},
        {"affiliateadminorg", "affiliateadminorg.name"}, {"assessperiod", "assessperiod"}};

    public void setPerfPersonFiled(DynamicObject evalObj, Map<String, Object> fieldValueMap) {
        for (String[] field : FIELDS) {
            if (!fieldValueMap.containsKey(field[0]) && evalObj.getDataEntityType().getProperties().containsKey(field[1].split("\\.")[0])) {
                fieldValueMap.put(field[0], evalObj.getString(field[1]));
            }
        }
    }
}
