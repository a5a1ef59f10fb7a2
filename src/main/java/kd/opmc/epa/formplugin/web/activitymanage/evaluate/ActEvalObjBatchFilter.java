/*
 * Drives a filter dialog for evaluation objects that is opened from a parent page. On new data it
 * picks default statuses: 20 and 30 normally, or, when the caller passes status "done" or the
 * parent page cache holds isShowAll "true", it limits the status combo to 40 and 80 and selects
 * both. After binding, it narrows the org, position and person pickers to ID lists passed as
 * custom parameters and hides the no-data label. After a successful operation it either resets the
 * fields, runs the parent's filter_cancel or filter_confirm operation and flushes the parent to
 * the client, or shows the no-data label.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class ActEvalObjBatchFilter extends HRDataBaseEdit {
    private static final String ADMINORG = "adminorg";
    private static final String POSITION = "position";
    private static final String PERSON = "person";
    private static final String EVALSTATUS = "evalstatus";
    private static final String PERSONID = "personId";
    private static final String NODATALABELAP = "nodatalabelap";
    //重置按钮
    private static final String RESET = "reset";
    //取消按钮
    private static final String CANCEL = "cancel";
    //过滤取消按钮
    private static final String FILTER_CANCEL = "filter_cancel";
    //过滤确定按钮
    private static final String FILTER_CONFIRM = "filter_confirm";
    private static final String NODATA = "nodata";



    @Override
    public void afterCreateNewData(EventObject e) {
        // Reads from the parent's page cache, so this dialog must always be opened with a parent
        // view.
        String isShowAll = this.getView().getParentView().getPageCache().get("isShowAll");
        // The status parameter is null when the caller omits it, which still takes the first
        // branch unless isShowAll is "true".
        if(!"done".equals(getPageResource()) && !HRStringUtils.equals(isShowAll,"true")){
            // A comma-separated value selects several combo items at once, here 20 and 30.
            this.getModel().setValue(EVALSTATUS, "20,30");
        }else {
            // The combo's items are replaced entirely, so only the two items built here can be
            // chosen.
            List<ComboItem> list=new ArrayList<>(2);
            ComboItem comboItem=new ComboItem();
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("已评估","ActEvalObjBatchFilter_0","opmc-epa-formplugin")));
            comboItem.setValue("40");
            list.add(comboItem);
            ComboItem comboItem2=new ComboItem();
            comboItem2.setCaption(new LocaleString(ResManager.loadKDString("已退回","ActEvalObjBatchFilter_1","opmc-epa-formplugin")));
            comboItem2.setValue("80");
            list.add(comboItem2);

            // The items are set before the value so that "40,80" matches items that exist.
            ComboEdit evalstatus=this.getControl(EVALSTATUS);
            evalstatus.setComboItems(list);
            this.getModel().setValue(EVALSTATUS, "40,80");
        }

    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 获取参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Each picker is narrowed only when its parameter is present; the value is cast unchecked
        // to List<Long>.
        if(!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("orgId"))){
            List<Long> orgIds = (List<Long>) formShowParameter.getCustomParam("orgId");
            BasedataEdit orgF = this.getControl(ADMINORG);
            // An "id in" filter limits the org picker to the IDs the caller passed.
            orgF.setQFilter(new QFilter("id", "in", orgIds));
        }
        if(!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("positionId"))){
            // 参数中有岗位 把岗位带过来 作为新加的过滤条件
            List<Long> positionIds = (List<Long>) formShowParameter.getCustomParam("positionId");
            BasedataEdit positionF = this.getControl(POSITION);
            positionF.setQFilter(new QFilter("id", "in", positionIds));
        }
        // 参数中有员工 把员工带过来 作为新加的过滤条件
        if(!HRObjectUtils.isEmpty(formShowParameter.getCustomParam(PERSONID))){
            List<Long> personIds = (List<Long>) formShowParameter.getCustomParam(PERSONID);
            BasedataEdit personF = this.getControl(PERSON);
            personF.setQFilter(new QFilter("id", "in", personIds));
        }

        // The no-data label starts hidden; only the nodata operation shows it.
        this.getView().setVisible(false, NODATALABELAP);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 判断操作是否成功
        if(HRObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()){
            return;
        }

        // 隐藏提示
        this.getView().setVisible(false, NODATALABELAP);

        // Reads the operation key from the source, which is cast to FormOperate.
        FormOperate opr = (FormOperate)args.getSource();
        //如果是重置按钮，赋值参数为参与评估状态的对象
        if(RESET.equals(opr.getOperateKey())){
            // 清空参数及过滤条件
            this.getModel().setValue(ADMINORG,null);
            this.getModel().setValue(POSITION , null);
            this.getModel().setValue(PERSON , null);
            // Reset restores the same defaults that afterCreateNewData chose.
            String isShowAll = this.getView().getParentView().getPageCache().get("isShowAll");
            boolean limited = "done".equals(getPageResource()) || HRStringUtils.equals(isShowAll,"true");
            this.getModel().setValue(EVALSTATUS , limited ? "40,80" : "20,30");
            this.getView().setVisible(false, NODATALABELAP);
        }
        if (CANCEL.equals(opr.getOperateKey())) {
            // The parent's operation runs first, then sendFormAction pushes the parent's resulting
            // changes to the client.
            this.getView().getParentView().invokeOperation(FILTER_CANCEL);
            this.getView().sendFormAction(this.getView().getParentView());
        }
        // Save here is mapped to the parent's filter_confirm operation.
        if (HRStringUtils.equals("save", opr.getOperateKey())) {
            this.getView().getParentView().invokeOperation(FILTER_CONFIRM);
            this.getView().sendFormAction(this.getView().getParentView());
        }
        if(HRStringUtils.equals(NODATA, opr.getOperateKey())){
            this.getView().setVisible(true, NODATALABELAP);
        }
    }
    private String getPageResource(){
        // The caller's "status" custom parameter, read as a String.
        return (String)this.getView().getFormShowParameter().getCustomParam("status");
    }
}
