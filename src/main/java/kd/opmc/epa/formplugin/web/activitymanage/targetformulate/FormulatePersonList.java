/*
 * Lists the fill-in persons at one node of an activity's formulation flow, one row per run role,
 * and marks each role name with that role's current status. setFilter narrows the rows using the
 * activity, flow, node definition and node position that the opening form passes as custom
 * parameters. For each page, beforePackageData loads the status of every row's role into
 * roleIdStatusMap, and packageData then reads that map once per role-name cell. beforePackageData
 * must therefore run for a page before its cells are packaged. The plugin also closes the parent
 * view when the user confirms the "closeView" prompt, and it pins the person and file columns in
 * place.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;

/**
 * 填写人列表表单
 */
public class FormulatePersonList extends FormulateBaseList {

    /**
     * Maps a row id, which is the run role id, to its rolestatus code. beforePackageData fills it
     * for each page and packageData reads it. Entries are only ever added or overwritten, never
     * removed, so the map grows as the user pages through the list.
     */
    private Map<Long, String> roleIdStatusMap = new HashMap<>(16);
    @Override
    public void setFilter(SetFilterEvent event) {
        // The casts require the opener to pass flownode, activity and formulateflow as Long and
        // nodeseq as Integer; any other type throws ClassCastException.
        Long nodeId = (Long)this.getView().getFormShowParameter().getCustomParam("flownode");
        QFilter nodeFilter = new QFilter("epa_actevalobj.formulateflowins.currentnode.flownodedef", "=", nodeId);
        Integer nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeseq");
        // The node definition filter alone would match every visit to that node. This filter also
        // keeps only the run node whose index equals nodeseq.
        QFilter nodeIndexFilter = new QFilter("pbs_flowrunode.index", "=", nodeIndex);
        //增加活动过滤
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
        QFilter activityFilter=new QFilter("activity","=",activityId);
        Long evalFlowId=(Long)this.getView().getFormShowParameter().getCustomParam("formulateflow");
        QFilter evalFlowFilter=new QFilter("epa_actevalobj.formulateflow","=",evalFlowId);
        event.getQFilters().add(nodeFilter);
        event.getQFilters().add(activityFilter);
        event.getQFilters().add(evalFlowFilter);
        event.getQFilters().add(nodeIndexFilter);
        event.setOrderBy("taskstatus desc");
    }
    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        DynamicObjectCollection pageData = dataEvent.getPageData();
        // The ids of the list rows are used directly as role ids in the role query below.
        List<Long> roleIds = pageData.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", roleIds);
        FlowRuRoleEntityService flowRuRoleEntityService = new FlowRuRoleEntityService();
        QFilter[] filters = new QFilter[]{qFilter};
        DynamicObject[] roleList = flowRuRoleEntityService.query("rolestatus", filters);
        // If no roles are found, the method returns and leaves the map as it was.
        if (ObjectUtils.isEmpty(roleList)){
            return;
        }
        for (DynamicObject role : roleList) {
            roleIdStatusMap.put(role.getLong("id"), role.getString("rolestatus"));
        }
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        DynamicObject rowData = evt.getRowData();
        AbstractColumnDesc source = (AbstractColumnDesc)evt.getSource();
        String fieldKey = source.getFieldKey();
        // Only the role name column is changed. For example, a name "Reviewer" whose status code
        // maps to text S is shown as "Reviewer（S）" with full-width parentheses.
        if (HRStringUtils.equals(fieldKey, "flowdefrole.rolename")) {
            String roleStatus = roleIdStatusMap.get(rowData.getLong("id"));
            FlowRuRoleStatusEnum rolestatus = FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(roleStatus);
            String value = evt.getFormatValue() + "（" + rolestatus.getText() + "）";
            evt.setFormatValue(new LocaleString(value));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = event.getResult();
            // Closing only when the answer is Yes means that No or a dismissed prompt leaves both
            // views open. sendFormAction sends the parent's queued close back in this view's
            // response.
            if (MessageBoxResult.Yes == result) {
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<String> fixedColumnList = Arrays.asList("epa_actevalobj.person.headsculpture",
            "epa_actevalobj.perffile.name", "epa_actevalobj.perffile.billno");
        fixedColumnList.forEach(column -> {
            // Columns that are absent from the list layout are skipped, so no null column is
            // dereferenced.
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }
}
