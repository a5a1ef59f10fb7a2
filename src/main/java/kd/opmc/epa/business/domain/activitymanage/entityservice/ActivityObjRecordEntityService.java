/*
 * Reads and writes the performance activity records of evaluation objects: one record per node
 * and status an object has passed (epa_activityobjrecord).
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class ActivityObjRecordEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_activityobjrecord";

    public ActivityObjRecordEntityService() {
        super(ENTITY);
    }

    /** The objects of the activity that have a record of that node and status. */
    public List<Long> queryEvalObjIdByActivityIdAndNode(Long activityId, AssessNodeStatusEnum nodeStatus) {
        QFilter filter = new QFilter("activity", "=", activityId)
                .and("assessnode", "=", nodeStatus.getNodeId()).and("nodestatus", "=", nodeStatus.getStatus());
        return Arrays.stream(queryOriginalArray("actevalobj", new QFilter[]{filter}))
                .map(record -> record.getLong("actevalobj")).distinct().collect(Collectors.toList());
    }

    /** The records of the object at that node, oldest first. */
    public DynamicObject[] queryRecordsByEvalIdAndNodeId(Long evalObjId, Long nodeId) {
        DynamicObject[] records = loadDynamicObjectArray(new QFilter[]{
                new QFilter("actevalobj", "=", evalObjId), new QFilter("assessnode", "=", nodeId)});
        Arrays.sort(records, Comparator.comparing((DynamicObject r) -> r.getDate("endtime"),
                Comparator.nullsLast(Comparator.naturalOrder())));
        return records;
    }
}
