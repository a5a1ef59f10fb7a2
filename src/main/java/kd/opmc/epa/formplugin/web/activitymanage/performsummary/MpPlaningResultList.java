/*
 * Lists the calculation items taking part in a performance summary for one activity, read from the
 * "activity" custom parameter. setFilter limits rows to that activity, and the data provider is a
 * KSQL provider that replaces lop codes with level names. Before any operation, a page cache must
 * be found on the view two levels up. If it is missing, the operation is cancelled and a confirm
 * dialog offers to close the page, which confirmCallBack acts on. Deletion is blocked when any
 * selected item is marked as used, and a successful delete writes both an application log and an
 * operate log. Filter selectors for activity and performance file are narrowed to values that
 * occur among this activity's items.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.business.service.query.ksql.KsqlConfig;
import kd.hr.hbp.business.service.query.ksql.KsqlListDataProvider;
import kd.hr.hbp.business.servicehelper.EntityReleaseInfoService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;

/**
 * Base list plugin. MpImportResultList extends it, reusing its column, operation, log and selector
 * handling.
 */
public class MpPlaningResultList extends QueryListPlugin {


    @Override
    public void setFilter(SetFilterEvent event) {
        // 1.根据不同的入口处理设置filter参数

        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");

        // Only the activity is filtered here. The subclass adds a data-source restriction on top
        // of this.
        QFilter activityFilter = new QFilter("epa_actevalobj.activity.id", QCP.equals, activityId);
        event.getQFilters().add(activityFilter);
        event.setOrderBy("createtime desc");

    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Pins sequence, number and person columns so they stay in place when the list scrolls.
        // Names not present in the current column set are skipped.
        List<String> fixedColumnList = Arrays.asList("fseq", "number","calc_perffile.person.headsculpture","calc_perffile.name","calc_perffile.billno");
        fixedColumnList.forEach(column ->{
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });

    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);

        // The event source is assumed to be a column description. Only the sop column is
        // reformatted.
        String key = ((AbstractColumnDesc) evt.getSource()).getKey();
        if (HRStringUtils.equals("sop", key)) {
            DynamicObject rowData = evt.getRowData();
            if (rowData.getBigDecimal("sop") != null) {
                // Trailing zeros are removed for display. For example, 85.500 is shown as 85.5. A
                // null sop is shown as an empty value.
                evt.setFormatValue(rowData.getBigDecimal("sop").stripTrailingZeros());
            } else {
                evt.setFormatValue(null);
            }
        }
    }


    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // getParentViewPageCache shows the close-page confirm as a side effect when the view two
        // levels up is gone. Here the operation is simply cancelled.
        if (ObjectUtils.isEmpty(this.getParentViewPageCache())) {
            args.setCancel(true);
            return;
        }
        //标准单据的按钮截取
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("delete".equals(operateKey)) {
            // Each selected primary key is cast to Long, so these keys are expected to be long
            // ids.
            List<Long> selectedList = getSelectedRows().stream().map(selected -> (Long) selected.getPrimaryKeyValue()).collect(Collectors.toList());
            // If even one selected item has isused set to true, the whole delete is cancelled, not
            // just that item.
            QFilter qFilter = new QFilter("id", "in", selectedList).and("isused", QCP.equals, true);
            MpCalcItemEntityService mpCalcItemEntityService = new MpCalcItemEntityService();
            if (mpCalcItemEntityService.isExists(qFilter)) {
                this.getView().showErrorNotification(ResManager.loadKDString("不支持对已被“引用”的数据执行删除操作，请重新选择。", "MpPlaningResultList_0", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        switch (source.getOperateKey()) {
            case "delete":
                if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
                    break;
                }
                // On delete, two records are written: an AppLogInfo through the platform log
                // service, and an operate log against the list's bill form id.
                ILogService logService = ServiceFactory.getService(ILogService.class);
                final long orgId = RequestContext.get().getOrgId();
                AppLogInfo logInfo = buildLogInfo(ResManager.loadKDString("删除成功。", "MpPlaningResultList_1", "opmc-epa-formplugin", new Object[0]), ResManager.loadKDString("参与汇总的数据", "MpPlaningResultList_2", "opmc-epa-formplugin", new Object[0]), orgId);
                logService.addLog(logInfo);
                String entityId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
                OperateLogService.commonWriteLog("24E05ECYZ6K0", entityId, "delete",
                        new MultiLangEnumBridge("删除", "MpPlaningResultList_4", "opmc-epa-formplugin"),
                        new MultiLangEnumBridge("删除成功", "MpPlaningResultList_1", "opmc-epa-formplugin"), new String[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Builds an application log entry from the current request context. This covers the user,
     * client type and login IP, with the time taken as now. The business object is fixed to
     * "epa_mpcalcitemlist".
     */
    private AppLogInfo buildLogInfo(final String msg, final String opName, final Long orgId) {
        final AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        final String bizApppnumber = this.getView().getFormShowParameter().getAppId();
        // The form show parameter holds an app number. The log needs the app id, so the number is
        // resolved here.
        final String bizAppid = BizAppServiceHelp.getAppIdByAppNumber(bizApppnumber);
        logInfo.setBizAppID(bizAppid);
        logInfo.setBizObjID("epa_mpcalcitemlist");
        logInfo.setOrgID(orgId);
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    /**
     * If no release info is found for "epa_mpcalcitemquery", the method returns without setting a
     * provider. The list then keeps whatever provider it already had, and the lop mapping below is
     * not applied.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        DynamicObject entityReleaseInfo = EntityReleaseInfoService.getEntityReleaseInfoByName("epa_mpcalcitemquery");
        if(Objects.isNull(entityReleaseInfo)){
            return;
        }
        String ksqlQueryType = entityReleaseInfo.getString("ksqlquerytype");
        boolean ksqlUseUnion = entityReleaseInfo.getBoolean("ksqluseunion");
        String queryType = "FULLSQL";
        // A release setting of IDQUERY selects the "PKSQL" query type. Any other value, including
        // null, keeps "FULLSQL".
        if(HRStringUtils.equals(ksqlQueryType, "IDQUERY")){
            queryType = "PKSQL";
        }
        // A subclass or parent may supply its own KSQL config. When it supplies none, a default
        // KsqlConfig is used.
        KsqlConfig ksqlConfig =  this.setCustomKSqlConfig();
        if(ksqlConfig == null){
            ksqlConfig = new KsqlConfig();
        }

        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");

        final PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        // Unlike MpCalcItemList, names here are always taken from the whole activity, never from a
        // single evaluated object.
        Map<String, String> levelSeq2NameMap = PERF_SUM_RESULT_DOMAIN_SERVICE.getLevelSeq2NameMapByActivityId(activityId);

        args.setListDataProvider(new KsqlListDataProvider(this.getView(), ksqlConfig, queryType, ksqlUseUnion , true){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    // 统计项需要将编号替换成级次名称, 所以需要判断关联级次是否不为空
                    long perfLevelId = row.getLong("perfleve.id");
                    if (perfLevelId != 0L) {
                        String lopSeq = row.getString("lop");
                        if (HRStringUtils.isNotEmpty(lopSeq)) {
                            // For example, level 1001 with lop "3" looks up "1001_3". A missing
                            // key sets lop to null.
                            row.set("lop", levelSeq2NameMap.get(perfLevelId + "_" + lopSeq));
                        }
                    }
                }
                return rows;
            }


            @Override
            public QueryResult getQueryResult() {

                // Passes the parent's query result through unchanged.
                QueryResult ret =  super.getQueryResult();
                return ret;
            }
        });

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> qFilters = args.getQfilters();
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        MpCalcItemEntityService mpCalcItemEntityService = new MpCalcItemEntityService();
        //被考人
        if (fieldName.contains("pmdperson.name")) {
            qFilters.add(new QFilter("bussinessfield.number", "=", "105010_S"));
        //考核活动
        }else if("activity.number".equals(fieldName) || "activity.name".equals(fieldName)){
            // Only activities that appear among calculation items whose evaluated object belongs
            // to the current activity are offered. The HashSet removes duplicates when many items
            // share one activity.
            QFilter filter = new QFilter("evaobj.activity.id", QCP.equals, activityId);
            DynamicObject[] dyColl = mpCalcItemEntityService.query("activity.id", new QFilter[]{filter});
            Set<Long> activityIdSet = new HashSet<>(16);
            for (DynamicObject dynamicObject : dyColl) {
                DynamicObject activityDy = dynamicObject.getDynamicObject("activity");
                if(activityDy != null){
                    activityIdSet.add(activityDy.getLong("id"));
                }
            }
            if(CollectionUtils.isNotEmpty(activityIdSet)){
                qFilters.add(new QFilter("id", QCP.in, activityIdSet));
            }else {
                // When no ids are collected, an equality filter on id -1 replaces the IN filter.
                // This keeps the selector narrowed instead of adding no filter at all.
                qFilters.add(new QFilter("id", QCP.equals, -1L));
            }
            //绩效档案
        }else if(fieldName.contains("epa_actevalobj.perffile")){
            QFilter filter = new QFilter("evaobj.activity.id", QCP.equals, activityId);
            // Only evaobj.perffile.id is selected. The evaobj object read below therefore carries
            // just that field.
            DynamicObject[] dyColl = mpCalcItemEntityService.query("evaobj.perffile.id", new QFilter[]{filter});
            Set<Long> perffileIdSet = new HashSet<>(16);
            for (DynamicObject dynamicObject : dyColl) {
                DynamicObject evaObjDy = dynamicObject.getDynamicObject("evaobj");
                if(evaObjDy != null){
                    // Items with no evaluated object are skipped. The set collects distinct
                    // performance file ids, which are then used to filter the selector on id.
                    perffileIdSet.add(evaObjDy.getLong("perffile.id"));
                }
            }
            if(CollectionUtils.isNotEmpty(perffileIdSet)){
                qFilters.add(new QFilter("id", QCP.in, perffileIdSet));
            }else {
                qFilters.add(new QFilter("id", QCP.equals, -1L));
            }
        }

    }


    /**
     * 功能描述：获取计算结果入口的页面缓存
     */
    protected IPageCache getParentViewPageCache() {
        // The cache belongs to the view two levels up, the calculation-result entry. This assumes
        // the immediate parent view is present.
        IFormView parentView = this.getView().getParentView().getParentView();
        if (parentView == null) {
            // Shows an OK/Cancel confirm with callback id "closeView", which confirmCallBack
            // handles. Callers must treat the null return as a reason to stop.
            this.getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。", "MpPlaningResultList_3", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            return null;
        }
        return parentView.getPageCache();
    }


    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        if (HRStringUtils.equals(callBackId, "closeView")) {
            final MessageBoxResult result = messageBoxClosedEvent.getResult();
            // The parent view is closed only on a Yes result, and sendFormAction pushes that close
            // to the parent's client.
            if (MessageBoxResult.Yes == result) {
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

}
