/*
 * Base list plugin for interview process lists that limits the assessment-group filters to the
 * groups of the scope passed in as the "objectscope" custom param. The scope's groups are fetched
 * through AssessGroupApplicationService in two places. When the filter container is built, they
 * fill the combo items of the group-name column. When a group picker opens from the filter, they
 * become an id "in" filter. Before any operation other than "donothing_close", the plugin checks
 * that the grandparent view still exists; if it is gone, the operation is cancelled and the user
 * is asked to reopen the page.
 */
package kd.opmc.epa.formplugin.web.interview.process;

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

public class InterViewBaseList extends QueryListPlugin {


    /**
     * Operation key that beforeDoOperation lets through without the grandparent check.
     */
    private final static String NOTHING_CLOSE = "donothing_close";


    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        BosListUtil.setGripMargin(getView());
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Both the name and the id variants of the group field are restricted in the same way.
        if ("epa_actevalobj.assgroup.name".equals(fieldName) || "epa_actevalobj.assgroup.id".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            // The scope is looked up again on each picker open, so the filter always follows the
            // current custom param.
            Long scopeId = (Long) (this.getView().getFormShowParameter().getCustomParam("objectscope"));
            AssessGroupApplicationService assessGroupApplicationService = new AssessGroupApplicationService();
            DynamicObject[] groups = assessGroupApplicationService.queryListByScopeId(false, scopeId);
            // Every returned group's primary key goes into an id "in" filter, so the picker offers
            // only groups of this scope.
            List<Object> ids = Arrays.stream(groups).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qFilters.add(new QFilter("id", "in", ids));
        }

    }

    /**
     * 初始化过滤器
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<ComboItem> combos = buildComboItems();
        // The double cast through Object lets the mapped stream be stored as a typed list of
        // scheme columns.
        List<SchemeFilterColumn> scehmes = (List<SchemeFilterColumn>)(Object) args.getSchemeFilterColumns().stream().map(SchemeFilterColumn.class::cast)
                .collect(Collectors.toList());
        for (SchemeFilterColumn schemeFilterColumn : scehmes) {
            String fieldName = schemeFilterColumn.getFieldName();
            // Only the group-name column receives combo items; the same list, built once per init,
            // is shared by scheme and common columns.
            if(HRStringUtils.equals(fieldName,"epa_actevalobj.assgroup.name")){
                schemeFilterColumn.setComboItems(combos);
            }
        }
        List<CommonFilterColumn> commons = (List<CommonFilterColumn>)(Object) args.getCommonFilterColumns().stream().map(CommonFilterColumn.class::cast)
                .collect(Collectors.toList());
        for (CommonFilterColumn commonFilterColumn : commons) {
            String fieldName = commonFilterColumn.getFieldName();
            if(HRStringUtils.equals(fieldName,"epa_actevalobj.assgroup.name")){
                commonFilterColumn.setComboItems(combos);
            }
        }

    }

    /**
     * 初始化方案中过滤栏中：被评估人所在组 的值
     */
    private List<ComboItem> buildComboItems() {
        List<ComboItem> combos = new ArrayList<>(10); 
        Long scopeId = (Long) (this.getView().getFormShowParameter().getCustomParam("objectscope"));
        AssessGroupApplicationService assessGroupApplicationService = new AssessGroupApplicationService();
        DynamicObject[] groups = assessGroupApplicationService.queryListByScopeId(false, scopeId);
        for (DynamicObject group : groups) {
           // Null groups are skipped. Each item uses the primary key string as both id and value
           // and the group name as its caption.
           if(group != null){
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
        if(HRStringUtils.equals(NOTHING_CLOSE,operateKey)){
            return;
        }
        // A missing grandparent view cancels the operation and shows an OK/Cancel confirm, with
        // this plugin registered as listener under the callback id "closeView".
        if(getView().getParentView().getParentView() == null){
            args.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("“面谈活动>执行过程管理”中的数据发生了变化，请重新打开页面。", "InterViewBaseList_0", "opmc-epa-formplugin"),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
        }

    }

    /**
     * Applies the same grandparent test as beforeDoOperation and returns true when no grandparent
     * view exists.
     */
    protected boolean isCloseParentView(){
        IFormView parentView = getView().getParentView().getParentView();
        return parentView == null;

    }
}
