/*
 * Base list plugin shared by the evaluation-object lists. It narrows the rows to the node,
 * activity and evaluation flow passed as custom parameters of the form show parameter, and keeps
 * only rows whose node and node status are the evaluating ones. The assessment-group filter is
 * limited to the groups of the current activity. That activity is fetched by id when the filter
 * panel is built, to fill the combo items, and again each time a group F7 opens, to add an id-in
 * filter, so both need the "activity" parameter. Operations are blocked while the grandparent view
 * is gone, and the closeView confirm closes the parent. A refresh here also refreshes the parent.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;

/**
 * Abstract base for EvalObjCrossList and EvalObjList. Those subclasses add the push operation and
 * call super.afterDoOperation, so the refresh forwarding below also applies to them.
 */
public abstract class EvalObjBaseList extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent event) {

        // 过滤条件：节点定义
        final Long nodeId = (Long) this.getView().getFormShowParameter().getCustomParam("nodeId");
        // Each custom parameter is cast directly to Long, so the opener must pass Long values; any
        // other type throws ClassCastException here.
        QFilter nodeFilter = new QFilter("evalflowins.currentnode.flownodedef", "=", nodeId);

        // 过滤条件：活动ID
        final Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        QFilter activityFilter = new QFilter("activity", "=", activityId);

        // 过滤条件：评估流程
        final Long evalFlowId = (Long) this.getView().getFormShowParameter().getCustomParam("evalflow");
        QFilter evalFlowFilter = new QFilter("evalflow", "=", evalFlowId);

        // 过滤条件：节点与节点状态为评估中
        QFilter evalNodeFilter = new QFilter("assessnode", "=", AssessNodeStatusEnum.EVALUATING.getNodeId());
        // Both conditions use the same EVALUATING constant, so a row is listed only when its node
        // is the evaluating node and that node is still in the evaluating status.
        QFilter evalStatusFilter = new QFilter("nodestatus", "=", AssessNodeStatusEnum.EVALUATING.getStatus());

        // 将过滤条件添加到列表中
        event.getQFilters().add(nodeFilter);
        event.getQFilters().add(activityFilter);
        event.getQFilters().add(evalFlowFilter);
        event.getQFilters().add(evalNodeFilter);
        event.getQFilters().add(evalStatusFilter);
        super.setFilter(event);

        // 按“最后修改时间”降序，同时修改时间的再按“考核行政组织”降序，最后按“考核人员组”升序。
        event.setOrderBy("modifytime desc,affiliateadminorg desc,assgroup asc");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BosListUtil.setGripMargin(this.getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only refresh is forwarded. The parent runs its own refresh, and sendFormAction sends the
        // parent's queued actions out with this view's response so that the parent refresh reaches
        // the client.
        if ("refresh".equals(operateKey)) {
            // 执行的是刷新操作，同时刷新父页面，并将动作发送到父页面
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        // 方案中的字段标识、过滤面板中的字段标识
        if (HRStringUtils.equals("assgroup.name", fieldName) ||
            "assgroup.id".equals(fieldName)) {

            // 获取基础过滤条件，之后添加到集合中。
            List<QFilter> qFilters = args.getQfilters();

            // 根据当前活动ID，查询出来活动。
            final Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
            final DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);

            // 获取到关联考核人员组信息的Dy
            DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
            // 获取到对程序有用的信息。
            final List<Long> ids = assgroupentry.stream().map(dy -> dy.getDynamicObject("assgroup").getLong("id")).collect(Collectors.toList());
            // For example, an activity whose group entries hold groups 11 and 12 adds id in (11,
            // 12) to the F7 query, so only those groups can be picked. An activity with no entries
            // gives an empty in-list.
            final QFilter groupQFilter = new QFilter("id", "in", ids);
            qFilters.add(groupQFilter);
        }
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
        // The combo list is built once, with one activity query, and the same list instance is
        // given to every matching column. Only assgroup.name gets items here; assgroup.id is
        // limited through the F7 filter instead.
        final List<ComboItem> groupCombos = this.buildAssGroupComboItems();

        // 过滤方案
        final List<SchemeFilterColumn> schemeFilterCols = args.getSchemeFilterColumns()
            .stream()
            .map(filterFilterCol -> (SchemeFilterColumn) filterFilterCol)
            .collect(Collectors.toList());

        for (SchemeFilterColumn schemeFilterColumn : schemeFilterCols) {
            String fieldName = schemeFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "assgroup.name")) {
                schemeFilterColumn.setComboItems(groupCombos);
            }
        }

        // 普通过滤条件
        final List<CommonFilterColumn> commonFilterCols = args.getCommonFilterColumns()
            .stream()
            .map(commonFilterCol -> (CommonFilterColumn) commonFilterCol)
            .collect(Collectors.toList());

        for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
            String fieldName = commonFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "assgroup.name")) {
                commonFilterColumn.setComboItems(groupCombos);
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 当父页面的父视图为空时，阻止操作
        if (this.getView().getParentView().getParentView() == null) {
            // 阻止操作，并提示
            args.setCancel(true);
            this.getView().showConfirm(
                    ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。", "EvalObjBaseList_0", "opmc-epa-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("closeView", this));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();

        // 确认框：关闭页面
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = event.getResult();
            // Only a Yes result acts; any other result leaves the page open. The parent view is
            // closed rather than this one, and sendFormAction sends that close out with this
            // view's response.
            if (MessageBoxResult.Yes == result) {
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    /**
     * 构建ComboItem集合
     *
     * @return 返回ComboItem集合
     */
    private List<ComboItem> buildAssGroupComboItems() {
        // Each non-null group on the activity's assgroupentry rows becomes one item. Its id and
        // value are both the group's primary key as a string, and its caption is the group name.
        // For example, group 11 named G1 gives id "11", value "11" and caption G1.
        List<ComboItem> combos = new ArrayList<>(10);

        // 根据当前活动ID，查询出来活动。
        final Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
        final DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);

        // 获取到关联考核人员组信息的Dy
        DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
        // 获取到对程序有用的信息。
        final DynamicObject[] groups = assgroupentry.stream().map(dy -> dy.getDynamicObject("assgroup")).toArray(DynamicObject[]::new);
        for (DynamicObject group : groups) {
            // Entry rows without a group are skipped. Duplicates are kept, so a group that appears
            // on two rows yields two items.
            if (group != null) {
                ComboItem item = new ComboItem();
                item.setId(String.valueOf(group.getPkValue()));
                // 为了显示正确，需要转换LocalString对象。
                item.setCaption(new LocaleString(group.getString("name")));
                item.setValue(String.valueOf(group.getPkValue()));
                combos.add(item);
            }
        }

        // 返回ComboItem集合
        return combos;
    }

    // 通用设置固定列
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        final List<String> fixedColumnList = Arrays.asList(
                "fseq",
                "person.headsculpture",
                "perffile.name",
                "perffile.number",
                "person.name",
                "person.number",
                "perffile.billno"
        );
        // A key that is not a column of the current list returns null and is skipped. This lets
        // one key list serve every subclass layout; each column that is present is pinned.
        fixedColumnList.forEach(column -> {
            if (null != args.getListColumn(column)) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }
}
