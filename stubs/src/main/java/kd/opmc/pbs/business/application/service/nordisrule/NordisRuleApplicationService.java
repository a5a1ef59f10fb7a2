/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Normal distribution rules (pbs_nordisrule) with their organisation ratio rows.
 */
package kd.opmc.pbs.business.application.service.nordisrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class NordisRuleApplicationService {

    public DynamicObject queryRule(Long ruleId) {
        return new OpmcEntityService("pbs_nordisrule").loadSingle(ruleId);
    }
}
