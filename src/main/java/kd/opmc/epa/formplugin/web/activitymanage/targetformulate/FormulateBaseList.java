/*
 * Base list plugin for target formulation lists opened beneath an activity's execution view. It
 * positions the grid and shows or hides the baritemap6 button according to the EPA_ISENABLE_COOP
 * parameter. It also limits the assessment group filters to groups within the objectscope custom
 * parameter. Once the grandparent view is gone, it cancels operations and asks the user to close
 * and reopen.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;

/**
 * 目标制定抽象列表
 */
public class FormulateBaseList extends QueryListPlugin {

    /**
     * Operation key exempt from the stale-parent check in beforeDoOperation.
     */
    private static final String NOTHING_CLOSE = "donothing_close";
    /**
     * 列表加载前处理
     *
     * @param evt
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        //grid控件设置位置
        BosListUtil.setGripMargin(this.getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //按参数EPA_ISENABLE_COOP控制按钮是否可见
        PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
        String isenableCoop = perfParamConfAppService.getPerfCustomerParamConfig("EPA_ISENABLE_COOP"); // 参数为1启用
        // The button is hidden only when the parameter holds something other than "1", and an
        // empty or missing value leaves it visible. For example, "0" hides it, while "1" or an
        // empty value shows it.
        if (!HRStringUtils.isEmpty(isenableCoop) && !isenableCoop.equals("1")){
            this.getView().setVisible(Boolean.FALSE, "baritemap6");
        } else {
            this.getView().setVisible(Boolean.TRUE, "baritemap6");
        }
    }

    /**
     * 过滤主界面F7预处理方法
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // 考核小组需要根据当前的考核对象范围过滤
        if ("epa_actevalobj.assgroup.name".equals(fieldName) || "epa_actevalobj.assgroup.id".equals(fieldName)) {
            // 过滤考核小组
            List<QFilter> qFilters = args.getQfilters();
            // The scope id comes from the objectscope custom parameter, the same source
            // buildComboItems uses, so the F7 and the dropdown offer the same groups.
            Long scopeId = (Long) this.getView().getFormShowParameter().getCustomParam("objectscope");
            AssessGroupApplicationService ASSESS_GROUP_APPLICATION_SERVICE = new AssessGroupApplicationService();
            DynamicObject[] groups = ASSESS_GROUP_APPLICATION_SERVICE.queryListByScopeId(false, scopeId);
            List<Object> ids = Arrays.stream(groups).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // The F7 is restricted to the primary keys of the scope's groups, added alongside any
            // filters already on the event.
            qFilters.add(new QFilter("id", "in", ids));
        }
    }

    /**
     * 初始化过滤条件，考核小组改为下拉框，下拉框内是当前范围内的考核小组
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 构造考核小组下拉项
        List<ComboItem> combos = this.buildComboItems();
        // Each filter column is cast to its concrete type so its combo items can be replaced.
        List<SchemeFilterColumn> schemeFilterCols = args.getSchemeFilterColumns()
                .stream()
                .map(filterFilterCol -> (SchemeFilterColumn) filterFilterCol)
                .collect(Collectors.toList());
        for (SchemeFilterColumn schemeFilterColumn : schemeFilterCols) {
            String fieldName = schemeFilterColumn.getFieldName();
            // Only the group name column becomes a dropdown. The F7 restriction above also covers
            // the id field.
            if (HRStringUtils.equals(fieldName, "epa_actevalobj.assgroup.name")) {
                schemeFilterColumn.setComboItems(combos);
            }
        }

        List<CommonFilterColumn> commonFilterCols = args.getCommonFilterColumns()
                .stream()
                .map(commonFilterCol -> (CommonFilterColumn) commonFilterCol)
                .collect(Collectors.toList());
        for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
            String fieldName = commonFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "epa_actevalobj.assgroup.name")) {
                commonFilterColumn.setComboItems(combos);
            }
        }
    }

    /**
     * 构造下拉框的值，展示当前范围内的考核小组
     */
    private List<ComboItem> buildComboItems() {
        List<ComboItem> combos = new ArrayList<>(10);
        Long scopeId = (Long) this.getView().getFormShowParameter().getCustomParam("objectscope");
        AssessGroupApplicationService ASSESS_GROUP_APPLICATION_SERVICE = new AssessGroupApplicationService();
        DynamicObject[] groups = ASSESS_GROUP_APPLICATION_SERVICE.queryListByScopeId(false, scopeId);
        // Null entries are skipped. Each combo item uses the group's primary key as both id and
        // value, and its name as the caption.
        for (DynamicObject group : groups) {
            if (group != null) {
                ComboItem item = new ComboItem();
                item.setId(String.valueOf(group.getPkValue()));
                item.setCaption(new LocaleString(group.getString("name")));
                item.setValue(String.valueOf(group.getPkValue()));
                combos.add(item);
            }
        }
        return combos;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // The donothing_close operation returns before the check, so it still runs after the
        // grandparent view has gone.
        if (HRStringUtils.equals(NOTHING_CLOSE, operateKey)){
            return;
        }

        // 上级页面已关闭时取消操作，弹窗提示关闭页面并重新打开
        if (this.getView().getParentView().getParentView() == null){
            args.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。", "FormulateBaseList_0", "opmc-epa-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
        }
    }

    /**
     * Gives subclasses the same grandparent test used in beforeDoOperation: true when the
     * grandparent view is null.
     */
    protected boolean isCloseParentView() {
        IFormView parentView = this.getView().getParentView().getParentView();
        return parentView == null;
    }


}
