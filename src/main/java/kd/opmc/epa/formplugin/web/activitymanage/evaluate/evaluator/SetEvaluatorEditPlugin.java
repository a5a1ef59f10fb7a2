/*
 * Runs a dialog that assigns evaluators. Before binding, it copies the "count" parameter and, when
 * exactly one evaluation object id is passed in, fills the multi-select "evaluaties" field with
 * that object's current evaluators. A click on "evaluaties" is sent to the "depempf7" picker
 * instead. After a pick there, the chosen department employees are mapped to user ids, checked,
 * and written into "evaluaties". On "confirm", a permission check runs first; after the operation,
 * the evaluator ids go back to the parent view and the dialog closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluator;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;

public class SetEvaluatorEditPlugin extends HRDataBaseEdit implements AfterF7SelectListener, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // "evaluaties" only needs a before-select listener because every selection on it is
        // cancelled and rerouted, while "depempf7" also needs the after-select hook that turns its
        // result into evaluators.
        BasedataEdit evalF7 = this.getView().getControl("evaluaties");
        BasedataEdit depempF7 = this.getView().getControl("depempf7");

        depempF7.addBeforeF7SelectListener(this);
        depempF7.addAfterF7SelectListener(this);

        evalF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Object count = this.getView().getFormShowParameter().getCustomParam("count");
        this.getModel().setValue("count", count);

        Object customParam = this.getView().getFormShowParameter().getCustomParam("evaluaties");
        // Serializing the custom parameter and parsing it back gives a List of Long, whatever
        // numeric form the ids arrived in.
        List<Long> evalIds = JSONObject.parseArray(JSONObject.toJSONString(customParam), Long.class);

        // Existing evaluators are only preloaded when a single evaluation object is being edited
        if (1 == evalIds.size()) {
            ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
            List<DynamicObject> evalList = actEvalObjManageApplicationService.getEvaluatoies(evalIds.get(0));

            if (CollectionUtils.isNotEmpty(evalList)) {
                DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("evaluaties");
                // Rows go into a fresh collection so that setValue replaces the field's whole
                // value. Each row is built with the field's own row type, with "fbasedataid"
                // holding the object and "fbasedataid_id" its primary key.
                DynamicObjectCollection handerCols = new DynamicObjectCollection();

                evalList.forEach(eval -> {
                    DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                    hander.set("fbasedataid", eval);
                    hander.set("fbasedataid_id", eval.getPkValue());
                    handerCols.add(hander);
                });

                this.getModel().setValue("evaluaties", handerCols);
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast so its operation key can be read and the check limited to "confirm".
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("confirm".equals(operateKey)) {
            boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
            if (!actPerm) {
                // Cancelling here stops the confirm operation when the activity permission check
                // fails.
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("confirm".equals(operateKey)) {
            DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("evaluaties");
            // Each evaluator row must hold a loaded "fbasedataid" object, because its "id" is read
            // directly.
            List<Long> evals = cols.stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            // The parent receives a plain List of Long user ids, in the field's row order.
            this.getView().returnDataToParent(evals);
            this.getView().close();
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        String fieldKey = ((Control) evt.getSource()).getKey();
        if ("depempf7".equals(fieldKey)) {
            DynamicObjectCollection depemps = this.getModel().getDataEntity().getDynamicObjectCollection("depempf7");
            // More than 100 selected rows, for example 101, shows a tip and clears "evaluaties";
            // the picker's own selection is left as it is.
            if (depemps.size() > 100) {
                this.getView().showTipNotification(ResManager.loadKDString("评估人个数最多为100，请重新选择。", "SetEvaluatorEditPlugin_0", "opmc-epa-formplugin",
                        new Object[0]));
                this.getModel().setValue("evaluaties", null);
            } else {
                // Map the selected department employees to their system users and validate those accounts
                List<Long> depempIds =
                        depemps.stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                List<Long> userIds = actEvalObjManageApplicationService.getUserIdsByDepempIds(depempIds);
                List<FlowCommonResultBo> flowCommonResultBos = actEvalObjManageApplicationService.verifyUserIsValid(userIds);
                // The first result with code "-1" stops processing: its message is shown and
                // "evaluaties" is cleared, so an invalid account never ends up in the list.
                for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                    if ("-1".equals(flowCommonResultBo.getCode())) {
                        this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                        this.getModel().setValue("evaluaties", null);
                        return;
                    }
                }
                // One result is required per user id. If the service returns fewer, for example 2
                // results for 3 users, an error is shown and "evaluaties" keeps its previous
                // value. An empty user list takes the same path.
                if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                    DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("evaluaties");
                    DynamicObjectCollection handerCols = new DynamicObjectCollection();

                    userIds.forEach(eval -> {
                        DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                        // Each user is loaded with a separate call, so every selected evaluator
                        // costs one query.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(eval, "bos_user");
                        hander.set("fbasedataid", dynamicObject);
                        hander.set("fbasedataid_id", eval);
                        handerCols.add(hander);
                    });

                    this.getModel().setValue("evaluaties", handerCols);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。",
                            "SetEvaluatorEditPlugin_1", "opmc-epa-formplugin",
                            new Object[0]));
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The property name identifies which field opened the picker.
        String fieldKey = evt.getProperty().getName();
        if ("evaluaties".equals(fieldKey)) {
            // Evaluators are picked through the department employee F7 instead
            evt.setCancel(true);
            // Clearing "depempf7" makes the picker open empty, so afterF7Select sees only the new
            // selection. That selection then replaces the evaluators completely.
            this.getModel().setValue("depempf7", null);
            BasedataEdit control = this.getView().getControl("depempf7");
            control.click();
        } else if ("depempf7".equals(fieldKey)) {
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // "showeffect" is set to "0" as a custom parameter on the picker form each time
            // "depempf7" opens.
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }
}
