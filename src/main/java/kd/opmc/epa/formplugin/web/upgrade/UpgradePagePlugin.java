/*
 * Runs a two-step upgrade of dynamic permission data, scheme upgrade first and activity upgrade
 * second, and shows each step's update records in a grid on its own tab. Both grids are filled
 * from the update-record entity, rebuilt when the form is created, when a tab is switched to, and
 * after the refresh operations. Clicking a row whose status is not "1" opens that record's log
 * form as a modal dialog. Before each upgrade runs, guards read the flag record with id 1000000,
 * pending activities and a per-tenant cache entry, and cancel repeated or out-of-order runs. Once
 * an upgrade operation runs, its background task is dispatched.
 */
package kd.opmc.epa.formplugin.web.upgrade;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.DynPermUpdateRecordEntityService;
import kd.opmc.epa.business.task.AtivityPermUpdateTask;
import kd.opmc.epa.business.task.DynPermMigrateTask;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * @Description 升级页
 */
public class UpgradePagePlugin extends HRDynamicFormBasePlugin implements TabSelectListener, RowClickEventListener {

    private static final Log LOG = LogFactory.getLog(UpgradePagePlugin.class);

    /**
     * Status text the code treats as finished: rows with it ignore clicks, and a flag record with
     * it blocks another scheme upgrade.
     */
    private static final String UPGRADE_SUCCESS_FLAG = "1";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Without these listeners tab switches and row clicks never reach tabSelected and
        // entryRowClick; the keys must match the form's controls.
        Tab tabAp = (Tab) getView().getControl("tabap");
        tabAp.addTabSelectListener(this);

        EntryGrid schemeEntryEntity = (EntryGrid) getControl("schemeentryentity");
        schemeEntryEntity.addRowClickListener(this);

        EntryGrid activityEntryEntity = (EntryGrid) getControl("activityentryentity");
        activityEntryEntity.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only the scheme grid is filled at start; the activity grid stays empty until its tab is
        // selected or it is refreshed.
        super.afterCreateNewData(e);
        // 展示方案页签升级日志
        initSchemeUpdateData();
    }

    /**
     * @Description 点击tab切换时，展示对应的升级日志
     * @param event
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        String tabKey = event.getTabKey();
        if ("schemetab".equals(tabKey)) {
            initSchemeUpdateData();
        } else if ("activitytab".equals(tabKey)) {
            initActivityUpdateData();
        }
    }

    /**
     * @Description 初始化活动升级数据
     */
    private void initActivityUpdateData() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The grid is cleared first so that repeated calls from tab switches or refreshes rebuild
        // it rather than appending duplicate rows.
        model.deleteEntryData("activityentryentity");

        // Activity records are those with no scheme (0) and a non-zero activity. Rows sort by
        // status text ascending, then newest modification first.
        QFilter[] qFilters = new QFilter[] {
                new QFilter("scheme", "=", 0L), new QFilter("activity", "!=", 0L) };
        DynPermUpdateRecordEntityService dynPermUpdateRecordEntityService = new DynPermUpdateRecordEntityService();
        DynamicObject[] activityUpdateDynObjArr = dynPermUpdateRecordEntityService.query("activity,status", qFilters,
                "status asc, modifytime desc");

        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("activity");
        tableValueSetter.addField("activityupgraderesult");
        tableValueSetter.addField("activityupdaterecord");
        for (DynamicObject activityUpdateDynObj : activityUpdateDynObjArr) {
            // The record's own id goes into the last column so a row click can find which log to
            // open.
            tableValueSetter.addRow(new Object[] { activityUpdateDynObj.getLong("activity.id"),
                    activityUpdateDynObj.getString("status"), activityUpdateDynObj.getLong("id") });
        }
        // All rows are created in one batch, in the same order as the three fields added above.
        model.batchCreateNewEntryRow("activityentryentity", tableValueSetter);
    }

    /**
     * @Description 初始化方案升级数据
     */
    private void initSchemeUpdateData() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("schemeentryentity");

        // 1、 查询所有升级计划
        QFilter[] qFilters = new QFilter[] { new QFilter("id", "!=", 1000000L),
                new QFilter("activity", "=", 0L) };
        DynPermUpdateRecordEntityService dynPermUpdateRecordEntityService = new DynPermUpdateRecordEntityService();
        DynamicObject[] schemeUpdateDynObjArr = dynPermUpdateRecordEntityService.query("name,number,status", qFilters,
                "status asc, modifytime desc");

        // 2、 渲染到方案升级反馈页签
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("schemenumber");
        tableValueSetter.addField("schemename");
        tableValueSetter.addField("schemeupgraderesult");
        tableValueSetter.addField("schemeupdaterecord");
        for (DynamicObject schemeUpdateDynObj : schemeUpdateDynObjArr) {
            tableValueSetter.addRow(new Object[] { schemeUpdateDynObj.getString("number"),
                    schemeUpdateDynObj.getString("name"), schemeUpdateDynObj.getString("status"),
                    schemeUpdateDynObj.getLong("id") });
        }
        model.batchCreateNewEntryRow("schemeentryentity", tableValueSetter);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        int rowIndex = evt.getRow();
        // A row index of -1 means no real row was clicked, so nothing opens.
        if (rowIndex == -1) {
            return;
        }

        DynamicObject updateDateDynObj;
        String resultColumn;
        long updateRecordId;
        // 方案升级反馈、活动升级反馈，兼容处理
        if ("schemeentryentity".equals(entryKey)) {
            updateDateDynObj = (DynamicObject) this.getModel().getEntryRowEntity("schemeentryentity", rowIndex);
            resultColumn = updateDateDynObj.getString("schemeupgraderesult");
            if (UPGRADE_SUCCESS_FLAG.equals(resultColumn)) {
                return;
            }
            // The id is read through the reference column with ".id" and becomes the log form's
            // "recordId" parameter.
            updateRecordId = updateDateDynObj.getLong("schemeupdaterecord.id");
        } else {
            updateDateDynObj = (DynamicObject) this.getModel().getEntryRowEntity("activityentryentity", rowIndex);
            resultColumn = updateDateDynObj.getString("activityupgraderesult");
            if (UPGRADE_SUCCESS_FLAG.equals(resultColumn)) {
                return;
            }
            updateRecordId = updateDateDynObj.getLong("activityupdaterecord.id");
        }

        // 打开对应的升级日志单据
        FormShowParameter formShowParameter = new FormShowParameter();
        // The log form gets only the record id; it must load the record itself.
        formShowParameter.setFormId("epa_activityupdateinfo");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("recordId", updateRecordId);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // 防重操作 活动升级
        if ("activityupgrade".equals(operateKey)) {

            // 1、校验方案是否已升级完成
            QFilter qFilter = new QFilter("status", "!=", "1");
            // Guard 1 cancels only when the flag record exists with a status other than "1". If
            // the flag record is missing this check passes, because isExists is false.
            qFilter.and(new QFilter("id", "=", 1000000L));
            DynPermUpdateRecordEntityService dynPermUpdateRecordEntityService = new DynPermUpdateRecordEntityService();
            if (dynPermUpdateRecordEntityService.isExists(qFilter)) {
                args.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先升级考核计划。", "UpgradePagePlugin_0", "opmc-epa-formplugin", new Object[0]));
                return;
            }

            // 2、若升级完成后，校验是否存在待升级的活动
            QFilter activityFilter = new QFilter("dynamicpermission", "=", 0L);
            AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
            // Guard 2 cancels when no activity still has dynamicpermission 0, since there is then
            // nothing left to upgrade.
            if (!assessActivityEntityService.isExists(activityFilter)) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("业务升级已完成，不支持重复操作。", "UpgradePagePlugin_1",
                        "opmc-epa-formplugin", new Object[0]));
                return;
            }

            // 缓存标记为实施部署中时，取消操作并提示前往“系统升级管理”升级功能
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("customRegion"));
            // The key is built per tenant, so one tenant's mark does not affect another.
            String key = "isUpdateActivity" + RequestContext.get().getTenantId();
            try {
                // Only the exact value "1" cancels; a missing key or any other value lets the
                // operation go on.
                if ("1".equals(cache.get(key))) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString(
                        "功能实施部署中，请前往“目标绩效云>个人绩效考核>基础配置>系统升级管理”升级功能，数据升级完成后，提示将不再出现。如无“升级功能”权限，请联系系统管理员。",
                        "UpgradePagePlugin_2", "opmc-epa-formplugin", new Object[0]));
                }
            } catch (Exception e) {
                // 异常不阻断后续流程
                String errorMsg = "cache error, read error: " + e.getMessage();
                // A cache read failure is only logged, and the operation proceeds as if no mark
                // were set.
                LOG.error(errorMsg, e);
            }

        }

        // 防重操作 方案升级
        if ("schemeupgrade".equals(operateKey)) {
            // 1、判断升级结果
            DynamicObject flagLogObj = BusinessDataServiceHelper.loadSingle("epa_dynpermupdaterecord",
                    new QFilter[] { new QFilter("id", "=", 1000000L) });
            // 1-1、若数据不存在，新增
            if (flagLogObj == null) {
                // Flag states: missing means the record is created and saved with id 1000000 and
                // the run proceeds; "1" means cancel; any other non-empty status is reset to empty
                // and the run proceeds; null or empty counts as in progress and is cancelled. The
                // new record has no status, so a second click before the task writes a status hits
                // the in-progress branch.
                flagLogObj = BusinessDataServiceHelper.newDynamicObject("epa_dynpermupdaterecord");
                flagLogObj.set("id", 1000000L);
                SaveServiceHelper.save(new DynamicObject[] { flagLogObj });
            } else if (UPGRADE_SUCCESS_FLAG.equals(flagLogObj.getString("status"))) {
                // 如果已经完成升级
                this.getView().showTipNotification(
                        ResManager.loadKDString("已完成升级，请勿重复操作。", "UpgradePagePlugin_3", "opmc-epa-formplugin", new Object[0]));
                // Cancelling here stops the operation, so the scheme migration task is not
                // dispatched again.
                args.setCancel(true);
            } else if (flagLogObj.getString("status") != null && !"".equals(flagLogObj.getString("status"))) {
                // status 为非成功的其他值时，重置状态
                flagLogObj.set("status", "");
                // The reset both lets this run go on and marks it as in progress for later clicks
                // until the task writes a new status.
                SaveServiceHelper.save(new DynamicObject[] { flagLogObj });
            } else {
                this.getView()
                .showTipNotification(ResManager.loadKDString("升级中，请勿重复操作。", "UpgradePagePlugin_4", "opmc-epa-formplugin", new Object[0]));
                // An empty status is read as a run already going, so this click is cancelled.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("activityupgrade".equals(operateKey)) {
            // 分发活动权限升级任务
            Map<String, Object> params = new HashMap<>(16);
            // The parameter map is passed empty. The last argument is the same key closedCallBack
            // checks to redraw the activity grid.
            ActivityDispatchUtils.dispatch(this, params, AtivityPermUpdateTask.class.getName(),
                    ResManager.loadKDString("升级活动", "UpgradePagePlugin_5", "opmc-epa-formplugin", new Object[0]), true,
                    "activityupgrade");
        }
        if ("schemeupgrade".equals(operateKey)) {
            // 分发方案权限迁移任务
            Map<String, Object> params = new HashMap<>(16);
            // The scheme upgrade dispatches the migration task, whose key matches the scheme
            // branch in closedCallBack.
            ActivityDispatchUtils.dispatch(this, params, DynPermMigrateTask.class.getName(),
                    ResManager.loadKDString("权限迁移", "UpgradePagePlugin_6", "opmc-epa-formplugin", new Object[0]), true,
                    "schemeupgrade");
        }
        // The refresh operations re-query the records and rebuild the grid, which picks up status
        // changes written by the background tasks.
        if ("refreshscheme".equals(operateKey)) {
            // 重新渲染表单数据
            initSchemeUpdateData();
        }
        if ("refreshactivity".equals(operateKey)) {
            // 重新渲染表单数据
            initActivityUpdateData();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // 活动升级反馈
        if ("activityupgrade".equals(actionId)) {
            // updateView only redraws the grid from the current model and does not re-query, so
            // rows show new statuses only after a refresh or tab switch.
            this.getView().updateView("activityentryentity");
        }
        // 方案升级反馈
        if ("schemeupgrade".equals(actionId)) {
            this.getView().updateView("schemeentryentity");
        }
    }

}
