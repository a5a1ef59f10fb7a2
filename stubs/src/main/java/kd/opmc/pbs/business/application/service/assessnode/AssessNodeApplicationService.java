/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * The assessment nodes (pbs_assessnode) an activity's flow is made of.
 */
package kd.opmc.pbs.business.application.service.assessnode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class AssessNodeApplicationService {

    /** All assessment nodes, by number. */
    public DynamicObject[] queryActivityNode() {
        return new OpmcEntityService("pbs_assessnode").loadDynamicObjectArray(new QFilter[0], "number");
    }
}
