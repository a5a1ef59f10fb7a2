/*
 * Applies the stored permissions to an instance view of a custom area after data binding. The task
 * id comes from the parent view's show parameters, and "confid" comes from this view.
 * ActEvalObjDetailApplicationService supplies both the area-level permission and a per-field
 * permission map. Those results set the visibility of "conentpanel" and of each configured field.
 * Errors are logged and rethrown, and binding caching is switched off in the finally block.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;

/**
 * @Description 自定义区域编辑实例界面（实例页面）
 */
public class EvalCustomAreaInsEdit extends HRDataBaseEdit {
    private static final Log LOGGER = LogFactory.getLog(EvalCustomAreaInsEdit.class);
    /**
     * @see HRDataBaseEdit#afterBindData(EventObject)
     */
    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);

            // This view must be opened from a parent view that carries a "taskId" show parameter.
            FormShowParameter parentParameter = getView().getParentView().getFormShowParameter();
            Long taskId = (Long)parentParameter.getCustomParam("taskId");
            Long confId = (Long)getView().getFormShowParameter().getCustomParam("confid");
            //自定义区域权限
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            // The returned map is keyed by area field number, and each value is a map of Boolean
            // flags.
            Map<String,Object> custAreaPermMap = APP_SERVICE.queryCustomAreaPerm(taskId, confId);

            AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
            DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confId);
            // 区域权限
            ContentAreaEntry contentAreaEntry = APP_SERVICE.queryAreaPerm(taskId, confId);
            // Without an area permission entry, the panel keeps its current visibility.
            if(null !=contentAreaEntry){
                getView().setVisible(contentAreaEntry.getAreaDisplay(),"conentpanel");
            }
            // The configuration's rows decide which field numbers are looked up in the permission
            // map.
            if(conf!=null){
                //区域卡片所有字段的配置
                DynamicObjectCollection confFieldCols = conf.getDynamicObjectCollection("entryentity");
                //控制字段显示
                for(int i=0;i< confFieldCols.size();i++){
                    DynamicObject fieldObj = confFieldCols.get(i);
                    //自定义字段编码
                    String fieldNum = fieldObj.getString("areafield.number");

                    Map<String,Boolean> fieldMap = (Map<String,Boolean>)custAreaPermMap.get(fieldNum);
                    // Fields with no permission entry keep whatever visibility they already had.
                    if(fieldMap!=null){
                        // The "fielddisplayitem" flag alone decides whether the field is shown.
                        Boolean fielddisplayitem = fieldMap.get("fielddisplayitem");
                        getView().setVisible(fielddisplayitem,fieldNum);
                    }
                }
            }
        }catch (Exception exception){
            LOGGER.error(exception.getMessage(),exception);
            throw exception;
        }finally {
            //关闭缓存
            ObjEvaluationUtils.cacheBindingData(getView(),false);
        }
    }
}
