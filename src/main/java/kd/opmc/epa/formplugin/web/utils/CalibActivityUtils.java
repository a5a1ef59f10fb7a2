/*
 * Helpers for the calibration pages. Two methods read an assessment activity's performance
 * workflow and find the visible node just before node id 6. getCalibActEvaObjFilter turns that
 * node into a query filter, while getCalibPreNode returns its id alone. The remaining helpers
 * merge arrays, format a node label with a count, bulk-load handler users for flow nodes, and
 * query activities in the user's permitted organizations. All state comes from service calls, so
 * the methods can be called in any order.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;

public class CalibActivityUtils {
    /**
     * 获取校准活动考核对象的过滤条件
     */
    public static QFilter getCalibActEvaObjFilter(Long activityId){
        DynamicObject dynamicObject=new AssessActivityApplicationService().queryOne(activityId);
        // The base condition matches objects at assessnode 6 with nodestatus "20"; it is returned
        // alone when the activity has no perfworkflow.
        QFilter qFilter = new QFilter("assessnode","=",6l);
        qFilter.and(new QFilter("nodestatus","=",  "20"));
        //在校准节点显示本次活动前所有在流入中的单据，所以需要找到本次校准活动的前一个节点把前一个节点流入中的单子都查出来
        if(dynamicObject.getDynamicObject("perfworkflow")!=null){
            DynamicObjectCollection entryEntity= dynamicObject.getDynamicObject("perfworkflow").getDynamicObjectCollection("entryentity");
            // Only entries with isshow set are considered, so "previous node" means the previous
            // visible entry, not the previous stored row.
            List<DynamicObject> filterList=entryEntity.stream().filter(data->data.getBoolean("isshow")).collect(Collectors.toList());
            Long preNode=0l;
            for(int i=0;i<filterList.size();i++){
                DynamicObject obj=filterList.get(i);
                if(obj.getDynamicObject("node").getLong("id")==6l){
                    // preNode keeps 0 when no visible entry has node id 6, and the added condition
                    // then matches assessnode 0.
                    preNode=i > 0 ? filterList.get(i - 1).getDynamicObject("node").getLong("id") : 0l;
                    break;
                }
            }
            QFilter preqFilter= new QFilter("assessnode","=",preNode);
            preqFilter.and(new QFilter("nodestatus","=",  "30"));
            // The previous node's rows with nodestatus "30" are joined to the base filter with or,
            // mutating qFilter in place.
            qFilter.or(preqFilter);
            return qFilter;
        }
        return qFilter;
    }

    public static DynamicObject[] mergeArrays(DynamicObject[] array1, DynamicObject[] array2) {
        // The result holds array1's elements first, then array2's, in their original order.
        DynamicObject[] result = new DynamicObject[array1.length + array2.length];
        System.arraycopy(array1, 0, result, 0, array1.length);
        System.arraycopy(array2, 0, result, array1.length, array2.length);
        return result;
    }

    /**
     * 获取 节点名称+提示（人数）
     */
    public static String getNodeShowText(String name,int count){
        // The count is formatted into a localized "（%s）" pattern and appended; for example, name
        // "A" and count 3 give "A（3）".
        String countFormat=ResManager.loadKDString("（%s）", "CalibActivityUtils_0", "opmc-epa-formplugin");
        String formatCountMsg = String.format(countFormat, count);
        return name + formatCountMsg;
    }

    /**
     * 获取节点处理人
     */
    public static Map<Object, DynamicObject> getDealUserMap(List<CalibrationFlowNodeBo> nodeList) {
        // Collects the user ids of every node, skipping null nodes and null id lists; duplicate
        // ids are kept in the array passed to the loader.
        List<Long> handlers = new ArrayList<>(10);
        for (CalibrationFlowNodeBo nodeBo : nodeList) {
            if (nodeBo == null) {
                continue;
            }
            List<Long> userIdList = nodeBo.getUserIdList();
            if (userIdList != null) {
                handlers.addAll(userIdList);
            }
        }
        // Loads bos_user records through the platform cache, keyed by user id.
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache(handlers.toArray(), "bos_user");
        return userMap;
    }
    /**
     * 获取所有进校准中的考核活动
     */
    public static DynamicObject[] getAllActivity(){
        // Matches activities whose time plan includes activity 6 and whose activitystatus is "30".
        QFilter qfilter=new QFilter("timeplanentry.activity","=",6l);
        qfilter.and(new QFilter("activitystatus","=","30"));
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
        // Without all-organization permission, results are limited to activities whose scheme
        // organization is one the current user may access.
        if (!result.hasAllOrgPerm()) {
            QFilter qFilter = new QFilter("scheme.org", "in", result.getHasPermOrgs());
            qfilter.and(qFilter);
        }
        return new AssessActivityEntityService().query(new QFilter[] { qfilter });
    }


    public static Long getCalibPreNode(Long activityId){
        // Uses the same visible-entry search as getCalibActEvaObjFilter but returns only the node
        // id, or 0 when there is no workflow or no visible entry for node 6.
        DynamicObject dynamicObject=new AssessActivityApplicationService().queryOne(activityId);
        Long preNode=0l;
        //在校准节点显示本次活动前所有在流入中的单据，所以需要找到本次校准活动的前一个节点把前一个节点流入中的单子都查出来
        if(dynamicObject.getDynamicObject("perfworkflow")!=null){
            DynamicObjectCollection entryEntity= dynamicObject.getDynamicObject("perfworkflow").getDynamicObjectCollection("entryentity");
            List<DynamicObject> filterList=entryEntity.stream().filter(data->data.getBoolean("isshow")).collect(Collectors.toList());
            for(int i=0;i<filterList.size();i++){
                DynamicObject obj=filterList.get(i);
                if(obj.getDynamicObject("node").getLong("id")==6l){
                    preNode=i > 0 ? filterList.get(i - 1).getDynamicObject("node").getLong("id") : 0l;
                    return preNode;
                }
            }
            return preNode;
        }
        return preNode;
    }
}
