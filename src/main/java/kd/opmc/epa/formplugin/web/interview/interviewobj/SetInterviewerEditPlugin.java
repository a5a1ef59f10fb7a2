/*
 * Drives a dialog for choosing new handlers for one or more selected evaluation objects. On
 * binding it shows how many objects were selected and, when exactly one object id was passed in,
 * pre-fills the "evaluaties" multi-basedata field with that object's current evaluators. A click
 * on "evaluaties" is redirected to the "depempf7" picker. After a pick there, the chosen entries
 * are mapped to user ids, validated, and written back into "evaluaties" as user records. On the
 * "confirm" operation the handler ids and the originally selected ids go back to the parent view
 * and the dialog closes; every picker and the confirm step first pass the InterViewObjUtils
 * permission check.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;

public class SetInterviewerEditPlugin extends HRDataBaseEdit implements AfterF7SelectListener, BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        // Both fields are hooked here and the shared listeners tell them apart by key.
        // "evaluaties" gets only the before-listener because its picks are always made through
        // depempf7.
        BasedataEdit evalF7=this.getView().getControl("evaluaties");
        // 本步骤的处理人  f7
        BasedataEdit depempF7 = this.getView().getControl("depempf7");
        depempF7.addAfterF7SelectListener(this);
        depempF7.addBeforeF7SelectListener(this);
        evalF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object count=getView().getFormShowParameter().getCustomParam("count");
        Label label = (Label) this.getControl("countlabel");
        String countText=ResManager.loadKDString("已选择{0}条数据，请选择新的处理人：","SetInterviewerEditPlugin_2",
                "opmc-epa-formplugin",count);
        label.setText(countText);
        Object customParam= this.getView().getFormShowParameter().getCustomParam("evaluaties");
        // The custom param is serialized to JSON and parsed back so that whatever list type
        // arrives yields a List of Long ids.
        List<Long> evalIds=JSONObject.parseArray(JSONObject.toJSONString(customParam),Long.class);
        // Pre-filling happens only for exactly one selected object; with several ids the field
        // starts empty.
        if (evalIds.size()==1){
            ActEvalObjManageApplicationService actEvalObjManageApplicationService=new ActEvalObjManageApplicationService( );
            List<DynamicObject> evalList= actEvalObjManageApplicationService.getEvaluatoies((Long) evalIds.get(0));
            if (CollectionUtils.isNotEmpty(evalList)){
                DynamicObjectCollection cols= this.getModel().getDataEntity().getDynamicObjectCollection("evaluaties");
                DynamicObjectCollection handerCols=new DynamicObjectCollection();
                evalList.forEach(eval->{
                    // Each row is built from the field's own entry type and gets both the
                    // referenced object and its "_id" key, so the model holds a complete
                    // reference.
                    DynamicObject handler=new DynamicObject(cols.getDynamicObjectType());
                    handler.set("fbasedataid",eval);
                    handler.set("fbasedataid_id",eval.getPkValue());
                    handerCols.add(handler);
                });
                this.getModel().setValue("evaluaties",handerCols);
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
            return;
        }
        String fieldKey= ((Control)evt.getSource()).getKey();
        if ("depempf7".equals(fieldKey)){
            DynamicObjectCollection depemps= this.getModel().getDataEntity().getDynamicObjectCollection("depempf7");
            // Caps the pick at 100 entries. For example, 101 picks show a tip, clear "evaluaties"
            // and skip every lookup.
            if (depemps.size()>100){
                this.getView().showTipNotification(ResManager.loadKDString("处理人个数最多为100，请重新选择。","SetInterviewerEditPlugin_0",
                        "opmc-epa-formplugin"));
                this.getModel().setValue("evaluaties",null);
                return;
            }
            // Collects the id of the basedata object referenced by each picked row.
            List<Long> depempIds= (List<Long>) depemps.stream().map(dy ->(dy.getDynamicObject("fbasedataid")).getLong("id")).collect(Collectors.toList());
            ActEvalObjManageApplicationService actEvalObjManageApplicationService=new ActEvalObjManageApplicationService( );
            List<Long> userIds=actEvalObjManageApplicationService.getUserIdsByDepempIds(depempIds);
            List<FlowCommonResultBo> flowCommonResultBos=actEvalObjManageApplicationService.verifyUserIsValid(userIds);
            for (FlowCommonResultBo flowCommonResultBo:flowCommonResultBos){
                // The first result with code "-1" aborts the whole pick. Its message is shown and
                // the handler field is cleared, so no partial list is kept.
                if ("-1".equals(flowCommonResultBo.getCode())){
                    this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                    this.getModel().setValue("evaluaties",null);
                    return;
                }
            }
            // The list is accepted only when users were found and every user id got a validation
            // result. For example, 3 users with 2 results, or no users at all, clear the field and
            // show an error.
            if (CollectionUtils.isNotEmpty(userIds)&&userIds.size()==flowCommonResultBos.size()){
                DynamicObjectCollection cols= this.getModel().getDataEntity().getDynamicObjectCollection("evaluaties");
                DynamicObjectCollection handerCols=new DynamicObjectCollection();
                userIds.forEach(userId->{
                    DynamicObject handler=new DynamicObject(cols.getDynamicObjectType());
                    // Each handler is loaded as a "bos_user" record one at a time, so a full pick
                    // of 100 means 100 loads.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(userId,"bos_user");
                    handler.set("fbasedataid",dynamicObject);
                    handler.set("fbasedataid_id",userId);
                    handerCols.add(handler);
                });
                this.getModel().setValue("evaluaties",handerCols);
            }else{
                this.getView().showErrorNotification(ResManager.loadKDString("存在系统账号已失效的处理人，请重新选择。","SetInterviewerEditPlugin_1",
                        "opmc-epa-formplugin"));
                this.getModel().setValue("evaluaties",null);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
            return;
        }
        String operateKey= args.getOperateKey();
        if ("confirm".equals(operateKey)){
            // Handler ids are read from the current "evaluaties" rows, so the pre-filled
            // evaluators are returned too if the user never picked.
            DynamicObjectCollection cols= this.getModel().getDataEntity().getDynamicObjectCollection("evaluaties");
            FormShowParameter formShowParameter= this.getView().getFormShowParameter();
            Object selectedRow=formShowParameter.getCustomParam("evaluaties");
            // Here the param's string form is parsed as a JSON array of Long, rather than
            // re-serialized as in beforeBindData.
            List<Long> selectIds=JSONArray.parseArray(selectedRow.toString(),Long.class);
            List<Long> evals= (List<Long>) cols.stream().map(dy ->(dy.getDynamicObject("fbasedataid")).getLong("id")).collect(Collectors.toList());
            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("handlers", evals);
            returnData.put("selectIds", selectIds);
            // The parent receives a map holding "handlers" and "selectIds"; the view closes right
            // after returning the data.
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // A failed permission check cancels the picker for both fields.
        if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
            evt.setCancel(true);
            return;
        }
        if ("evaluaties".equals(fieldKey)){
            // The "evaluaties" picker itself is never opened. Clearing depempf7 before opening its
            // picker means afterF7Select always rebuilds the handler list from a fresh pick.
            evt.setCancel(true);
            this.getModel().setValue("depempf7",null);
            BasedataEdit control=this.getView().getControl("depempf7");
            control.click();
        }else if ("depempf7".equals(fieldKey)){
            FormShowParameter formShowParameter= evt.getFormShowParameter();
            // Sets "showeffect" to "0" on the depempf7 picker's show parameter before it opens.
            formShowParameter.setCustomParam("showeffect","0");
        }
    }
}
