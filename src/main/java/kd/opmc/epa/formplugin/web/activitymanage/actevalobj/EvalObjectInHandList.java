/*
 * Runs the list of assessment objects in the current activity, excluding those who have exited.
 * setFilter fixes the list to this activity and to non-exited rows. A custom data provider
 * rewrites the node status code of each fetched row into its display text. The same provider
 * translates incoming filters back into stored values: passessnode filters become assessnode.id
 * lists, and nodestatus filters typed as Chinese display text become lists of codes. The
 * search-click handler does the same passessnode translation, and the filter panel takes its
 * default assessstaus from the parent view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.utils.ShowConfigTipsUtils;

/**
 *
 * @Desc: 评估对象列表（排除已退出）
 */
public class EvalObjectInHandList extends EvalObjBaseList {

    /**
     * The conditions added here are appended after the base class filters, so the list can never
     * show another activity's rows or exited objects.
     */
    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);

        // 1. 获取当前活动id
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");

        // 2. 获取现有过滤条件
        List<QFilter> qFilters = evt.getQFilters();
        // 3. 添加固定过滤条件：未退出且属于当前活动
        QFilter qFilter = new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
        // and() combines both conditions into one filter, so a row must satisfy both.
        qFilter.and(new QFilter("activity", "=", activityId));

        qFilters.add(qFilter);

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The anonymous provider converts values in both directions. getData turns stored codes
        // into display text, and getQFilters turns user filters on those fields back into stored
        // values.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty())
                    return rows;
                for (DynamicObject row : rows) {
                    Long nodeId = row.getLong("assessnode.id");
                    String nodestatus = row.getString("nodestatus");

                    // 跳过空的节点状态
                    if (HRStringUtils.isEmpty(nodestatus)) {
                        continue;
                    }

                    // 将节点状态值替换为显示名称
                    AssessNodeStatusEnum statusEnum = AssessNodeStatusEnum.getEnumByIdAndStatus(nodeId, nodestatus);
                    if (statusEnum != null) {
                        String statusName = statusEnum.getText();
                        row.set("nodestatus", statusName);
                    }
                }
                return rows;
            }

            @Override
            public List<QFilter> getQFilters() {
                List<QFilter> qFilterList = super.getQFilters();
                boolean isset = false;
                AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
                for (int i = 0; i < qFilterList.size(); i++) {
                    QFilter qFilter = qFilterList.get(i);
                    String property = qFilter.getProperty();
                    // A passessnode condition is removed and replaced by assessnode.id in the
                    // node.id values of the queried rows. A single Long value is wrapped in a
                    // one-element list first. For example, a value of 7 becomes [7].
                    if (property.contains("passessnode")) {
                        // i-- keeps the loop on the element that slid into the freed slot.
                        qFilterList.remove(i);
                        i--;
                        DynamicObject[] passessNodeDyn = null;
                        if (qFilter.getValue() instanceof Long) {
                            List<Long> passnodelist = new ArrayList<>();
                            passnodelist.add(((Long) qFilter.getValue()));
                            passessNodeDyn = assessActivityApplicationService.queryNode(passnodelist);
                        } else {
                            passessNodeDyn = assessActivityApplicationService.queryNode((List<Long>) qFilter.getValue());
                        }
                        // The replacement goes to the end of the list and is visited later. Its
                        // property assessnode.id does not contain "passessnode", so it is not
                        // rewritten again.
                        qFilterList.add(new QFilter("assessnode.id", "in", Arrays.stream(passessNodeDyn).map(data -> data.getLong("node.id")).collect(Collectors.toList())));
                    }
                    // getNests(true) lists the conditions combined into this filter, so status
                    // text entered in a nested condition is also found.
                    List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                    // 检查主过滤条件的属性名或者嵌套条件中
                    if ((property.contains("nodestatus") || !nests.isEmpty()) && !isset) {
                        if (qFilter.getValue() != null && property.contains("nodestatus")) {
                            // "%" is removed so that the text of a like-style value can be matched
                            // against status names.
                            String nodeName = qFilter.getValue().toString().replace("%", "");
                            // Only values containing CJK ideographs in the range U+4E00 to U+9FFF
                            // are treated as display names. Values without such characters, for
                            // example plain codes, are left unchanged.
                            String regex = "[\\u4E00-\\u9FFF]+";
                            Pattern pattern = Pattern.compile(regex);
                            Matcher matcher = pattern.matcher(nodeName);
                            List nodeIds;
                            if (matcher.find()) {
                                qFilterList.remove(i);
                                i--;
                                nodeIds = AssessNodeStatusEnum.getNodeIdByName(nodeName, qFilter);
                                qFilterList.add(new QFilter("nodestatus", "in", nodeIds));
                                isset = Boolean.TRUE;
                            }
                        }

                        // 遍历嵌套过滤条件
                        for (int j = 0; j < nests.size(); j++) {
                            QFilter.QFilterNest nest = nests.get(j);
                            QFilter filter = nest.getFilter();
                            // 检查嵌套条件的属性名
                            if (filter.getValue() != null && filter.getProperty().contains("nodestatus") && !isset) {
                                String nodeName = filter.getValue().toString().replace("%", "");
                                String regex = "[\\u4E00-\\u9FFF]+";
                                Pattern pattern = Pattern.compile(regex);
                                Matcher matcher = pattern.matcher(nodeName);
                                List nodeIds;
                                if (matcher.find()) {
                                    nodeIds = AssessNodeStatusEnum.getNodeIdByName(nodeName, filter);
                                    filter = new QFilter("nodestatus", "in", nodeIds);
                                    // The nested condition is removed and its code-list
                                    // replacement is ANDed onto the outer filter.
                                    nest.remove(); // 移除原有的嵌套过滤条件
                                    qFilter.and(filter); // 添加新的过滤条件
                                    isset = Boolean.TRUE;
                                }

                            }
                        }
                    }
                }

                return qFilterList;
            }
        });

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columns = args.getListColumns();
        for (IListColumn listColumn : columns) {
            // The data entity passed to the tooltip helper is read from the model for each column.
            DynamicObject dy = getModel().getDataEntity();
            if (HRStringUtils.equals("assessnode.name", listColumn.getListFieldKey())
                    && listColumn instanceof ListColumn) {
                ShowConfigTipsUtils.showListColumnTips((ListColumn) listColumn, "assessnode", "epa_actevalobj", dy);
            } else if (HRStringUtils.equals("nodestatus", listColumn.getListFieldKey())
                    && listColumn instanceof ListColumn) {
                ShowConfigTipsUtils.showListColumnTips((ListColumn) listColumn, "nodestatus", "epa_actevalobj", dy);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // 退出考核
        if ("assessexit".equals(operateKey)) {
            getView().getParentView().invokeOperation("refreshjoinedtab");
            getView().sendFormAction(getView().getParentView());
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<QFilter> list = args.getFilterParameter().getQFilters();
        // A new list is built, so every filter keeps its position and only the passessnode entries
        // are replaced.
        List<QFilter> newQFlist = new ArrayList<>();
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        for (QFilter qFilter : list) {
            String property = qFilter.getProperty();
            if (property.contains("passessnode")) {
                DynamicObject[] passessNodeDyn = null;
                if (qFilter.getValue() instanceof Long) {
                    List<Long> passnodelist = new ArrayList<>();
                    passnodelist.add((Long) qFilter.getValue());
                    passessNodeDyn = assessActivityApplicationService.queryNode(passnodelist);
                } else {
                    passessNodeDyn = assessActivityApplicationService.queryNode((List<Long>) qFilter.getValue());
                }
                // Same translation as in the data provider: the pass-node ids become an
                // assessnode.id in-list of the queried node.id values.
                newQFlist.add(new QFilter("assessnode.id", "in", Arrays.stream(passessNodeDyn).map(data -> data.getLong("node.id")).collect(Collectors.toList())));
            } else {
                newQFlist.add(qFilter);
            }
        }
        args.getFilterParameter().setQFilters(newQFlist);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<CommonFilterColumn> commonFilterCols = args.getCommonFilterColumns().stream().map((commonFilterCol) -> (CommonFilterColumn) commonFilterCol).collect(Collectors.toList());
        for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
            String fieldName = commonFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "assessstaus")) {
                commonFilterColumn.getComboItems();
                // The default for the assessstaus filter comes from the parent view's
                // "assessstaus" custom parameter, and it may be null.
                String assessstaus = (String) getView().getParentView().getFormShowParameter().getCustomParam("assessstaus");
                commonFilterColumn.setDefaultValue(assessstaus);
            }
        }
    }
}
