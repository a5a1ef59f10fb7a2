/*
 * Static helpers shared by the result-confirmation list and the record list of assessment
 * evaluation objects. List plugins call the filter, column and data-provider hooks while a list is
 * built; these rely on score settings that ScoreAndLevelUtils caches in the view's page cache.
 * Batch start-confirm validates each object, updates and saves the ones that pass through
 * saveEvaluationObject, then submits them to workflow or sends messages. It does this in batches
 * of 200 on a shared three-thread pool and collects failures in a concurrent map, which
 * batchResponseHandle turns into a notification or a result dialog. The permission helpers build a
 * map of hidden areas, hidden fields per area and score visibility, which callers read back either
 * directly or from the form's "permMap" JSON custom parameter.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.perfcalibration.CalibTypeEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.info.mp.MpInfoHelper;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Every member is static; the only shared state is the logger, the thread pool used by
 * splitBatchHandle and the process-permission service helper.
 */
@SdkDeprecated
public class ListUtils {

    /**
     * Private so the class cannot be instantiated; all behaviour is reached through static calls.
     */
    private ListUtils() {

    }

    private static final Log log = LogFactory.getLog(ListUtils.class);

    /**
     * Drops the scheme filter columns for "activity.mpsopcategory" and "sop" unless
     * isYearMpAndEvalMpAndMpGenWay is true for the list's activity, so those filters appear only
     * when the related list columns are also kept.
     */
    public static void filterContainerInit(IFormView view, FilterContainerInitArgs args) {
        // The "activity" custom parameter is unboxed to long once a matching column is found, so
        // it must be present whenever such a column exists.
        Long activityId = (Long)view.getFormShowParameter().getCustomParam("activity");

        List<FilterColumn> schemeFilterCols = args.getSchemeFilterColumns();

        // An explicit iterator is used so columns can be removed while walking the list without a
        // ConcurrentModificationException.
        Iterator<FilterColumn> iterator = schemeFilterCols.iterator();
        while (iterator.hasNext()){
            // Every scheme filter column is cast to SchemeFilterColumn; a column of another type
            // would throw ClassCastException here.
            SchemeFilterColumn schemeFilterColumn = (SchemeFilterColumn)iterator.next();
            String fieldName = schemeFilterColumn.getFieldName();
            if(!HRStringUtils.equals(fieldName,"activity.mpsopcategory") && !HRStringUtils.equals(fieldName,"sop")) {
                continue;
            }
            // The activity query and page-cache check run again for each matching column, so both
            // matching columns cost two lookups.
            if(!isYearMpAndEvalMpAndMpGenWay(activityId,view)) {
                iterator.remove();
            }
        }
    }

    /**
     * 确认单、记录单列表筛选特殊处理:
     *  1、将确认单上面的确认状态转换成记录单上面的流程状态
     *  2、将流程状态的中文名转换成实际转换的值
     *
     * @param view      视图
     * @param qFilters  过滤条件
     * @param lopKey    未使用
     */
    public static void specialFilterHandle(IFormView view, List<QFilter> qFilters,String lopKey) {
        // First pass: rename confirm-status filters and drop every "is not null" filter. Removal
        // happens here so the second loop only sees filters that survive.
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            String property = qFilter.getProperty();
            // The list filters on "confirmstatus", but the data holds the value in "nodestatus".
            // Renaming the property also lets the second loop recognise the filter and translate
            // its values.
            if (StringUtils.equals("confirmstatus", property)) {
                qFilter.__setProperty("nodestatus");
            }

            String cp = qFilter.getCP();
            // Any filter whose comparison operator is exactly "is not null" is removed, whatever
            // its property.
            if (StringUtils.equals("is not null",cp)){
                iterator.remove();
            }
        }
        // Second pass: every remaining filter gets its value reset to its original value.
        // Node-status filters first have their display texts replaced with status codes.
        for (QFilter qFilter : qFilters) {
            String property = qFilter.getProperty();
            Object originValue = qFilter.getOriginValue();
            if (StringUtils.equals("nodestatus", property)) {
                // The map is rebuilt for each node-status filter and covers four statuses, from
                // text to code. Example: an original value equal to CONFIRMING's text becomes
                // CONFIRMING.getStatus(); texts outside these four pass through unchanged.
                Map<String, String> assessNodeStatusMap = new HashMap<>(16);
                assessNodeStatusMap.put(AssessNodeStatusEnum.CONFIRMING.getText(),AssessNodeStatusEnum.CONFIRMING.getStatus());
                assessNodeStatusMap.put(AssessNodeStatusEnum.TO_BE_APPEAL.getText(),AssessNodeStatusEnum.TO_BE_APPEAL.getStatus());
                assessNodeStatusMap.put(AssessNodeStatusEnum.APPEALING.getText(),AssessNodeStatusEnum.APPEALING.getStatus());
                assessNodeStatusMap.put(AssessNodeStatusEnum.TERMINATE.getText(), AssessNodeStatusEnum.TERMINATE.getStatus());
                originValue = getFilterRealValue(assessNodeStatusMap, originValue);
            }
            // This runs for every filter, not only node-status ones, so each filter's value is set
            // back to whatever getOriginValue returns.
            qFilter.__setValue(originValue);
        }
    }

    /**
     * Translates a single String, or each element of a List, through the map. Values with no
     * non-empty mapping are kept as they are. Other value types, an empty map or an empty list
     * return the input unchanged. Example: ["X", CONFIRMING text] becomes ["X", CONFIRMING code].
     */
    private static Object getFilterRealValue(Map<String, String> map, Object originValue) {
        Object result = originValue;
        if (!HRMapUtils.isEmpty(map)) {
            if (originValue instanceof String) {
                String value = (String)originValue;
                String realValue = map.get(value);
                if (HRStringUtils.isNotEmpty(realValue)) {
                    result = realValue;
                }
            } else if (originValue instanceof List) {
                // Raw cast: the list is assumed to hold Strings; a non-String element throws
                // ClassCastException inside the loop.
                List<String> valueList = (List)originValue;
                if (CollectionUtils.isNotEmpty(valueList)) {
                    // A new list is built, so the caller's original list object is never modified;
                    // order and size are preserved.
                    List<String> realList = new ArrayList(10);
                    for (String value : valueList) {
                        String realValue = (String)map.get(value);
                        if (HRStringUtils.isNotEmpty(realValue)) {
                            realList.add(realValue);
                        } else {
                            realList.add(value);
                        }
                    }
                    result = realList;
                }
            }
        }
        return result;
    }

    /**
     * 列表绩效等级格式处理
     *
     * @param args      参数
     * @param view      视图
     * @param lopKey    绩效等级key
     * @param lopPerfLevelKey    绩效等级实际值key
     * @param sopKey    绿底分key
     */
    public static void listGradeFormatHandle(BeforeCreateListDataProviderArgs args, IFormView view, String lopKey, String lopPerfLevelKey, String sopKey,String sopIsNullKey){

        // The "activity" parameter is cast to primitive long, so it must be present. The level
        // maps below are built once here and captured by the data provider, so every page of rows
        // reuses them. cacheScoreConfig also fills the "isContainEval" and "isContainMp"
        // page-cache entries that isYearMpAndEvalMpAndMpGenWay reads.
        long activityId = (long)view.getFormShowParameter().getCustomParam("activity");

        // 获取该考核活动所有等级与等级序号、等级名称映射关系   eg: {考核活动1-等级id1：{seq:1,levelname:A}，考核活动1-等级id2：{seq:2,levelname:B}，考核活动1-等级id3：{seq:3,levelname:C}，考核活动2-等级id3：{seq:1,levelname:A1}，考核活动2-等级id3：{seq:2,levelname:B1}，依次类推...}
        Map<Long, Map<String, String>> perfLevelIdLevelSeqLevelNameMap = ScoreAndLevelUtils.getPerfLevelIdLevelSeqLevelNameMap(activityId, "seq", "levelname");
        // 绩效等级列缓存、评估等级列缓存
        ScoreAndLevelUtils.cacheScoreConfig(view, activityId);
        // This map may be null; the row loop checks for that before translating the evaluation
        // level.
        Map<String, String> assessFormLevelMap = ScoreAndLevelUtils.getAssessFormLevelMap(activityId,"seq","levelname");
        // Replaces the list's data provider. getData post-processes each fetched page, and
        // getListFields adds the extra fields that getData reads so they are selected from
        // storage.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                // The extra fields added in getListFields are already present on these rows, which
                // is why the flags and the "sop" and "lop" values can be read below.
                DynamicObjectCollection rows = super.getData(start, limit);
                if (!rows.isEmpty()) {
                    for (DynamicObject row : rows) {

                        // 处理绩效等级
                        String lop = row.getString(lopKey);
                        long perfLevelId = row.getLong(lopPerfLevelKey);
                        // The performance level is rewritten only when the row has a level text
                        // and the level id from lopPerfLevelKey is known for this activity;
                        // otherwise the stored value is shown.
                        if (HRStringUtils.isNotEmpty(lop) && perfLevelIdLevelSeqLevelNameMap.containsKey(perfLevelId)) {
                            // The inner map is looked up by the row's current lop value. If that
                            // key is missing, the cell is set to null rather than left unchanged.
                            row.set(lopKey, perfLevelIdLevelSeqLevelNameMap.get(perfLevelId).get(lop));
                        }

                        // 处理绿底分
                        boolean sopIsNull = row.getBoolean(sopIsNullKey);
                        // The is-null flag separates "no score" from a stored number. When the
                        // flag is true the cell is set to null, so the list shows nothing instead
                        // of the stored value.
                        if (sopIsNull) {
                            row.set(sopKey, null);
                        }

                        // 处理评估等级
                        String evalLop = row.getString("lop");
                        // A missing key in the evaluation-level map also yields null, which blanks
                        // the "lop" cell.
                        if (HRStringUtils.isNotEmpty(evalLop) && assessFormLevelMap != null) {
                            row.set("lop", assessFormLevelMap.get(evalLop));
                        }

                        // 非当期、校准导入且未基于评估结果调整、或校准新增的单据，清空原绿底分
                        if(!row.getBoolean("iscurperiod") || calibImportNotContainEval(row) || row.getBoolean("iscalibadd")){
                            // This always clears the fixed "sop" field, not sopKey. Example: a
                            // current-period row with the manual-calibration calibtype and an
                            // evalfinishtype other than FINISHED_UPDATE_EVAL is cleared; so is any
                            // non-current-period or calibration-added row.
                            row.set("sop",null);
                        }
                    }
                }
                return rows;
            }

            @Override
            public List<ListField> getListFields() {
                // Fields are appended to the list that super returns. Without them the default
                // list query would not load these values, and the reads in getData would find
                // nothing.
                List<ListField> listFields = super.getListFields();
                // 默认情况的列表加载获取不到这些字段，需手动补充
                ListField listField = new ListField("sop");
                listField.setFieldName("sop");
                listFields.add(listField);

                ListField listField1 = new ListField("lop");
                listField1.setFieldName("lop");
                listFields.add(listField1);

                // The is-null flag field uses the caller's key, matching the
                // getBoolean(sopIsNullKey) read in getData.
                ListField listField2 = new ListField(sopIsNullKey);
                listField2.setFieldName(sopIsNullKey);
                listFields.add(listField2);

                ListField listField3 = new ListField("iscurperiod");
                listField3.setFieldName("iscurperiod");
                listFields.add(listField3);

                ListField listField4 = new ListField("iscalibadd");
                listField4.setFieldName("iscalibadd");
                listFields.add(listField4);

                // "calibtype" and "evalfinishtype" are loaded only so that
                // calibImportNotContainEval can evaluate each row.
                ListField listField5 = new ListField("calibtype");
                listField5.setFieldName("calibtype");
                listFields.add(listField5);

                ListField listField6 = new ListField("evalfinishtype");
                listField6.setFieldName("evalfinishtype");
                listFields.add(listField6);
                
                return listFields;
            }
        });
    }

    /**
     * 实体或者表单展示格式处理
     *
     * @param args      参数
     * @param view      视图
     * @param sopKey    绿底分key
     */
    public static void decimalDisplayeFormatHandle(BeforeCreateListColumnsArgs args, IFormView view, String sopKey) {

        // The decimal-place count is read as a string from the page cache. When it is absent or
        // empty, both score columns keep their default display format.
        String numAccuracy = (String)view.getPageCache().get("numAccuracy");
        if (HRStringUtils.isNotEmpty(numAccuracy)) {
            // A non-numeric cached value throws NumberFormatException here.
            int numAccuracyInt = Integer.parseInt(numAccuracy);
            // Builds a pattern with one "#" before the point and one per decimal place. Example: 2
            // gives "#.##", 0 gives "#" with no decimal point, and a negative count also gives
            // "#".
            StringBuilder displayFormatStr = new StringBuilder("#");
            for (int i = 0; i < numAccuracyInt; i++) {
                if (i == 0) {
                    displayFormatStr.append(".");
                }
                displayFormatStr.append("#");
            }
            // 设置"绿底分"列表列表格式
            DecimalListColumn listColumn = (DecimalListColumn)args.getListColumn(sopKey);
            // The column was cast to DecimalListColumn just above, so the key must name a decimal
            // column; a missing column is skipped.
            if (listColumn!=null){
                listColumn.setDisplayFormatString(displayFormatStr.toString());
            }
            // 设置"原绿底分"列表列表格式
            DecimalListColumn sopListColumn = (DecimalListColumn)args.getListColumn("sop");
            // The same pattern is also applied to the fixed "sop" column, so both score columns
            // show the same precision.
            if (sopListColumn != null) {
                sopListColumn.setDisplayFormatString(displayFormatStr.toString());
            }
        }
    }

    /**
     * 周期类型处理，因不同的单据对应列表显示配置是同一个，需要根据一些是否字段做处理
     *
     * @param args
     * @param view
     */
    public static void cycleTypeHandle(BeforeCreateListColumnsArgs args, IFormView view) {
        // The activity id is unboxed when passed on, so the "activity" parameter must be present.
        Long activityId = (Long)view.getFormShowParameter().getCustomParam("activity");

        // 需要删除的列key
        Set<String> needDeleteColumnSet = new HashSet<>(16);

        // 若为年中周期，且评估绩效、生成绿底分方式为二选一清空，不隐藏三列：原绿底分、原绩效等级、绿底分来源
        if (!isYearMpAndEvalMpAndMpGenWay(activityId, view)) {

            // When the condition is false, the "sop", "lop" and "activity.mpsopcategory" columns
            // are collected for removal. When it is true the set stays empty and every column is
            // kept.
            IListColumn sopListColumn = args.getListColumn("sop");
            if (sopListColumn != null) {
                needDeleteColumnSet.add(sopListColumn.getListFieldKey());
            }

            IListColumn lopListColumn = args.getListColumn("lop");
            if (lopListColumn != null) {
                needDeleteColumnSet.add(lopListColumn.getListFieldKey());
            }

            IListColumn listColumn = args.getListColumn("activity.mpsopcategory");
            if (listColumn != null) {
                needDeleteColumnSet.add(listColumn.getListFieldKey());
            }
        }

        // Columns are compared by list field key, the same key collected above. Removal goes
        // through the iterator to avoid a ConcurrentModificationException.
        List<IListColumn> listColumns = args.getListColumns();
        Iterator<IListColumn> iterator = listColumns.iterator();
        while (iterator.hasNext()) {
            IListColumn next = iterator.next();
            if (needDeleteColumnSet.contains(next.getListFieldKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * 是否为年中周期，且生成绿底分方式为二选一且清空
     *
     * @param activityId 考核活动id
     * @param view       视图
     * @return boolean
     */
    public static boolean isYearMpAndEvalMpAndMpGenWay(long activityId, IFormView view) {

        // A new service is created and the activity is queried on every call; nothing here caches
        // the activity row.
        AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = new AssessActivityEntityService();
        // The result needs all of the following: the activity row exists, both cache flags equal
        // "true", MpInfoHelper.isYearMp is true, and mpgenway equals "1". Example: flags
        // "true"/"true", a year activity and mpgenway "2" gives false.
        DynamicObject activityDyn = ACTIVITY_ENTITY_SERVICE.queryOne("mpsopcategory,isgenextmpsop,isneedmpgenway,mpgenway", activityId);

        String isContainEval = (String)view.getPageCache().get("isContainEval");
        String isContainMp = (String)view.getPageCache().get("isContainMp");
        // Only "isContainEval" decides whether the cache is filled. After cacheScoreConfig both
        // flags are read again, so an empty first read does not cause a false result.
        if (HRStringUtils.isEmpty(isContainEval)) {
            ScoreAndLevelUtils.cacheScoreConfig(view, activityId);
            isContainEval = (String)view.getPageCache().get("isContainEval");
            isContainMp = (String)view.getPageCache().get("isContainMp");
        }

        // 是年中周期，既评核绩效也生成绩效，二选一清空
        return activityDyn != null && HRStringUtils.equals(isContainEval,"true") && HRStringUtils.equals(isContainMp,"true") && MpInfoHelper.isYearMp(activityDyn) && "1".equals(activityDyn.getString("mpgenway"));
    }

    /**   流程相关    **/
    // 启动确认操作等待人站内信模板
    private static final Long EPA_CONFIRM_START = 1802961363883146240L;
    /**
     * Form id of the modal dialog that showConfirmTplForm opens for multi-row results.
     */
    private static final String EPA_CONFIRMTPL = "epa_confirmtpl";

    /**
     * 是否有配置流程
     *
     * @return boolean
     */
    public static boolean isWorkFlow() {
        // True when at least one enabled process definition exists for "epa_actevalobj_confirm".
        // The lookup runs on every call, which is why the batch start queries it once and reuses
        // the value.
        List<Map<String, Object>> enabledProcDefByEntityNumberList = WorkflowServiceHelper.getEnabledProcDefByEntityNumber("epa_actevalobj_confirm");
        return !ObjectUtils.isEmpty(enabledProcDefByEntityNumberList);
    }

    /**
     * 执行确认单列表启动确认操作
     *
     * @param evalObj
     * @param isWorkFlow
     * @return
     */
    public static OperationResult doStartConfirm(DynamicObject evalObj, boolean isWorkFlow, Long userId) {

        // 1、若配置工作流，则走工作流提交而不走单据状态逻辑
        if (isWorkFlow) {
            // With workflow, the object is submitted through a local "submit" operation and that
            // operation's result is returned as is.
            log.info("工作流启动-----------");
            OperationServiceImpl operationService = new OperationServiceImpl();
            // Only the object's "id" is sent; the submit operation loads its own data for that id.
            return operationService.localInvokeOperation("submit", "epa_actevalobj_confirm", new Object[]{evalObj.getLong("id")}, OperateOption.create());
        }

        // 2、没有配置工作流，则按单据状态逻辑处理（结果确认->启动）
        log.info("无工作流，发送消息启动-----------");

        // 点击列表上的启动按钮,需要发送消息通知被评估人可进行结果确认
        sendMessageWithUrl(EPA_CONFIRM_START, evalObj, Collections.singletonList(userId), ResManager.loadKDString("结果确认-启动","ListUtils_0", "opmc-epa-formplugin", new Object[0]));

        // Without workflow, one message is sent to the given user id, and a new OperationResult is
        // returned without any check of the send.
        return new OperationResult();

    }

    /**
     * 确认单列表执行批量启动
     *
     * @param
     * @return
     */
    public static Map<Long, String> doStartConfirm(DynamicObject[] evaluationObjects, Function<DynamicObject, String> validateFunction,Consumer<DynamicObject> updateEvalObjConsumer) {
        // A ConcurrentHashMap is needed because, when there are more than 200 objects, several
        // pool threads write failures into this map at the same time. Keys are evaluation object
        // ids and values are messages.
        Map<Long, String> errorMap = new ConcurrentHashMap<>(16);
        // Null or empty input returns the empty map at once, before workflow or user lookups.
        if (ObjectUtils.isEmpty(evaluationObjects)) {
            return errorMap;
        }

        // Queried once, so every batch uses the same workflow decision.
        boolean isWorkFlow = isWorkFlow();

        // 2、非工作流提交的，校验员工的系统账号是否停用，若停用，错误信息返回
        Map<Long, Long> personIdUserIdMap = new HashMap<>(16);
        Map<Long, Boolean> userEnableMap = new HashMap<>(16);
        // User lookups are needed only when messages will be sent. With workflow, both maps stay
        // empty and the per-object account check is skipped.
        if (!isWorkFlow) {
            List<Long> personIdList = new ArrayList<>(10);
            for (DynamicObject evalObj : evaluationObjects) {
                personIdList.add(evalObj.getLong("person.id"));
            }
            // 3、获取BOS用户
            personIdUserIdMap = getBosUserIdsByPersonIds(personIdList);

            // 4、根据用户id批量查询启停用状态
            userEnableMap = batchQueryUserIsEnable(new ArrayList<>(personIdUserIdMap.values()));
        }

        // Effectively final copies, because the lambda cannot capture the variables that were
        // reassigned above.
        Map<Long, Long> finalPersonIdUserIdMap = personIdUserIdMap;
        Map<Long, Boolean> finalUserEnableMap = userEnableMap;
        // Objects are split into batches of 200. Example: 450 objects give batches of 200, 200 and
        // 50 on the pool; 200 or fewer run inline on the calling thread.
        splitBatchHandle(Arrays.asList(evaluationObjects),200, (subList) -> {
            //5、批量按照单列执行相关动作
            List<DynamicObject> passValidateEvalObjList = new ArrayList<>(10);

            // *****开始执行相关启动前更新动作，并记录结论******
            DynamicObject[] evalObjs = subList.toArray(new DynamicObject[0]);
            // Each object is validated, then either recorded as failed or updated in memory and
            // queued for saving.
            for (DynamicObject evalObj : evalObjs) {
                long evaObjId = evalObj.getLong("id");
                // 3、校验是否满足启动条件
                String failedMes = validateFunction.apply(evalObj);
                // 4、非工作流提交的，校验员工的系统账号是否停用，若停用，异常信息追加
                if (!isWorkFlow) {
                    // The person id is mapped to a user id through the map built before batching;
                    // a person without a user gives null.
                    Long userId = finalPersonIdUserIdMap.get(evalObj.getLong("person.id"));
                    // Anything other than an explicit TRUE for the user, including no entry at
                    // all, appends the disabled-account message.
                    if (!Boolean.TRUE.equals(finalUserEnableMap.get(userId))) {
                        String userNotExistMsg = ResManager.loadKDString("员工的系统账号已禁用。","ListUtils_1", "opmc-epa-formplugin", new Object[0]);
                        failedMes += userNotExistMsg;
                    }
                }

                // 4、记录校验结论
                if (HRStringUtils.isNotEmpty(failedMes)) {
                    // A non-empty message marks the object as failed; it is neither updated, saved
                    // nor started.
                    errorMap.put(evaObjId, failedMes);
                } else {
                    // 5、校验通过-变更评估对象
                    updateEvalObjConsumer.accept(evalObj);
                    // Only objects that passed validation and were changed by the consumer go on
                    // to save and start.
                    passValidateEvalObjList.add(evalObj);
                }
            }

            // 6、批量保存
            DynamicObject[] passValidateEvalObjs = passValidateEvalObjList.toArray(new DynamicObject[0]);

            // 走到这个的都是单列的评估等级状态，直接将发起确认人写上当前用户
            long currentUserId = UserServiceHelper.getCurrentUserId();
            // Every object saved in this batch records the current user as the one who launched
            // confirmation.
            for (DynamicObject evalObj : passValidateEvalObjs) {
                if (evalObj != null) {
                    evalObj.set("reslauncher", currentUserId);
                }
            }

            // Objects are saved before confirmation starts. If the start step fails, the saved
            // changes remain and the objects are reported as failed with the start error.
            saveEvaluationObject(passValidateEvalObjs);


            // 7、单据启动确认
            OperationResult operationResult = doStartConfirmBatch(passValidateEvalObjs, isWorkFlow, finalPersonIdUserIdMap);
            // One operation covers the whole batch, so a failure is attributed to every object in
            // it.
            if (!operationResult.isSuccess()) {
                String errMsg = getOperationResultErrorMes(operationResult);
                // 记录异常
                Arrays.stream(passValidateEvalObjs).forEach(evalObj ->{
                    // Every object that was started gets the same message taken from the operation
                    // result.
                    String s = errorMap.put(evalObj.getLong("id"), errMsg);
                });
            }
        }, (subList) -> {
            // 记录异常消息
            subList.stream().forEach(evalObj ->{
                // Runs when the batch handler throws. Every object in that batch, including ones
                // already saved or already recorded, gets the generic message, because put
                // replaces earlier values.
                String s = errorMap.put(evalObj.getLong("id"), ResManager.loadKDString("未知异常，请联系管理员。","ListUtils_2", "opmc-epa-formplugin", new Object[0]));
            });
        });

        // The map is returned only after splitBatchHandle has waited for all batches, unless that
        // wait was interrupted.
        return errorMap;
    }

    /**
     * With workflow, all objects go to one "submit" call. Otherwise one message is sent per
     * object, and personIdUserIdMap must map person ids to user ids.
     */
    public static OperationResult doStartConfirmBatch(DynamicObject[] evalObjs, boolean isWorkFlow, Map<Long, Long> personIdUserIdMap) {
        // 1、若配置工作流，则走工作流提交而不走单据状态逻辑
        if (isWorkFlow) {
            log.info("工作流启动-----------");
            OperationServiceImpl operationService = new OperationServiceImpl();
            List<Long> evalObjList = Arrays.stream(evalObjs).map(evalObj -> evalObj.getLong("id")).collect(Collectors.toList());
            // The ids are passed as one array, so a single OperationResult describes the whole
            // batch.
            return operationService.localInvokeOperation("submit", "epa_actevalobj_confirm", evalObjList.toArray(new Long[0]), OperateOption.create());
        }

        // 2、没有配置工作流，则按单据状态逻辑处理（结果确认->启动）
        log.info("无工作流，发送消息启动-----------");

        // 点击列表上的启动按钮,需要发送消息通知被评估人可进行结果确认
        for (DynamicObject evalObj : evalObjs) {
            // The user id comes from the person mapping built by the caller; with workflow that
            // map is empty, but this loop is not reached then.
            Long userId = personIdUserIdMap.get(evalObj.getLong("person.id"));
            // Objects whose person has no user get no message, and no error is recorded for them
            // here.
            if (userId == null) {
                continue;
            }
            sendMessageWithUrl(EPA_CONFIRM_START, evalObj, Collections.singletonList(userId), ResManager.loadKDString("结果确认-启动","ListUtils_0", "opmc-epa-formplugin", new Object[0]));
        }
        // A new OperationResult is returned without checking the individual message sends.
        return new OperationResult();
    }

    /**
     * 根据用户id查询用户是否启用
     *
     * @param userId 用户id
     * @return {@link Boolean}
     */
    public static boolean queryUserIsEnable(Long userId) {
        // A new FlowHandlerBatchDomainService is created per call, and the single-user check is
        // delegated to it.
        FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = new FlowHandlerBatchDomainService();
        return FLOW_HANDLER_DOMAIN_SERVICE.queryUserIsEnable(userId);
    }

    /**
     * 根据用户id集批处理查询用户是否启用
     *
     * @param userIds 用户标识
     * @return {@link Map}<{@link Long}, {@link Boolean}>
     */
    public static Map<Long,Boolean> batchQueryUserIsEnable(List<Long> userIds) {
        // Delegates the batch check; the returned map is keyed by user id, and doStartConfirm
        // reads it with Boolean.TRUE.equals.
        FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = new FlowHandlerBatchDomainService();
        return FLOW_HANDLER_DOMAIN_SERVICE.batchQueryUserIsEnable(userIds);
    }


    /**
     * 弹出表单发送消息(带跳转地址)
     *
     * @param templateId
     * @param evalObj
     * @param userIds
     * @param tag
     */
    public static void sendMessageWithUrl(Long templateId, DynamicObject evalObj, List<Long> userIds, String tag) {
        // Link parameters point the message at the confirm form for this object's id, so the
        // recipient can open that object from the message.
        Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(16);
        urlParams.put("formId", "epa_actevalobj_confirm");
        urlParams.put("pkId", String.valueOf(evalObj.getLong("id")));

        MsgSendDomainService msgSendDomainService = new MsgSendDomainService();
        // The template id, recipients, the object itself, the link parameters and the tag text are
        // all handed to the message service.
        msgSendDomainService.sendMessageWithUrl(templateId,userIds,evalObj,urlParams,tag);
    }

    /**
     * 根据人员id批量获取BOS用户id
     *
     * @param personIds
     * @return
     */
    public static Map<Long, Long> getBosUserIdsByPersonIds(List<Long> personIds) {

        // This map is returned empty when the HR service reports failure or returns no data.
        Map<Long, Long> personIduserIdMap = new HashMap<>(16);
        Map<String, List<Long>> idMaps = new HashMap<>(1);
        // The HR person service expects the person ids under the key "person".
        idMaps.put("person",personIds);
        // The service is called by app, service and method name; its reply is treated as a map
        // with "success" and "data" entries.
        Map<String, Object> userIdMaps =(Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo",
                new Object[] {idMaps});

        // Only an explicit FALSE stops here; a missing "success" entry falls through to the data
        // check.
        if (Boolean.FALSE.equals(userIdMaps.get("success"))) {
            return personIduserIdMap;
        }

        // "data" is keyed by person id, and each value is a map with a "user" entry.
        Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) userIdMaps.get("data");
        if (data == null) {
            return personIduserIdMap;
        }

        for (Map.Entry<Long, Map<String, Object>> entry : data.entrySet()) {
            Long personId = entry.getKey();
            // A person whose entry lacks "user" is still put into the result with a null user id.
            Long userId = (Long)entry.getValue().get("user");
            // 获取对应的BOS用户id
            personIduserIdMap.put(personId, userId);
        }
        return personIduserIdMap;
    }

    /**
     * 封装错误信息
     *
     * @param operationResult 操作结果
     * @return {@link String}
     */
    @SdkDeprecated
    public static String getOperationResultErrorMes(OperationResult operationResult) {
        // Returns "" for a successful result. Otherwise it returns either the operation's own
        // message or the text of the first validation error.
        String errMsg = "";
        if (!operationResult.isSuccess()) {
            ValidateResultCollection validateResult = operationResult.getValidateResult();
            // The operation message is used when the validate collection, its error list or its
            // message is empty.
            if (ObjectUtils.isEmpty(validateResult) || ObjectUtils.isEmpty(validateResult.getValidateErrors()) || ObjectUtils.isEmpty(validateResult.getMessage())) {
                errMsg = operationResult.getMessage();
            } else {
                // Only the first error of the first validation result is used; any other errors
                // are not included in the text.
                errMsg = ((OperateErrorInfo)((ValidateResult)validateResult.getValidateErrors().get(0)).getAllErrorInfo().get(0)).toString();
            }
        }
        return errMsg;
    }

    /**
     * 保存评估对象
     *
     * @param evaluationObjects
     */
    public static void saveEvaluationObject(DynamicObject[] evaluationObjects) {
        // Null or empty input saves nothing, neither objects nor activity records.
        if (ObjectUtils.isEmpty(evaluationObjects)) {
            return;
        }

        // 1、构建评估对象的绩效活动记录
        List<DynamicObject> activityRecordList = new ArrayList<>(10);
        for (DynamicObject evaluationObject : evaluationObjects) {
            // The activity record is built before the status changes below, so it keeps the node
            // status and node index the object had on entry.
            DynamicObject activityRecord = generateActivityRecord(evaluationObject);
            activityRecordList.add(activityRecord);
            String nodeStatus = evaluationObject.getString("nodestatus");

            // Both CONFIRMED and END_CONFIRM are saved as CONFIRMED; other statuses are saved
            // unchanged.
            if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(nodeStatus)
                    || AssessNodeStatusEnum.END_CONFIRM.getStatus().equals(nodeStatus)) {

                evaluationObject.set("nodestatus", AssessNodeStatusEnum.CONFIRMED.getStatus());
                // 若是最后节点，且为结束确认/已确认，则评估对象状态变更为已完成
                int nodeIndex = evaluationObject.getInt("nodeindex");
                // The activity's time plan entries must be loaded on the object, since their count
                // decides whether this is the last node.
                DynamicObjectCollection timeplanEntry = evaluationObject.getDynamicObjectCollection("activity.timeplanentry");
                // The node index is compared with the number of plan entries. Example: three
                // entries and nodeindex 3 means the last node, so the object completes; nodeindex
                // 2 stays CONFIRMED at that node.
                boolean isLastNode = timeplanEntry.size() == nodeIndex;
                if (isLastNode) {
                    evaluationObject.set("nodestatus", null);
                    evaluationObject.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                    evaluationObject.set("assessnode", null);
                    evaluationObject.set("nodeindex", null);
                    // The completion time is taken from modifytime, so modifytime must be set
                    // beforehand, as updateEvalObj does.
                    evaluationObject.set("completetime", evaluationObject.get("modifytime"));
                }
            }
        }

        // 2、保存评估对象
        ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
        // Objects are saved before records, and nothing here opens a transaction; doEndConfirm
        // wraps this call in one.
        EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObject(evaluationObjects);

        // 3、保存记录
        ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = new ActivityObjRecordEntityService();
        // One activity record is saved per object, in input order.
        ACTIVITY_RECORD_ENTITY.save(activityRecordList.toArray(new DynamicObject[0]));
    }

    /**
     * 构建活动记录
     *
     * @param evaluationObj
     * @return
     */
    private static DynamicObject generateActivityRecord(DynamicObject evaluationObj) {
        log.info(" ----------【构建评估对象的绩效活动记录】开始----------");
        ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = new ActivityObjRecordEntityService();
        // Builds a new, unsaved record that copies node, period, activity, organisation, confirmed
        // score and level, and audit fields from the object.
        DynamicObject activityRecord = ACTIVITY_RECORD_ENTITY.generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", evaluationObj.get("assessnode"));
        activityRecord.set("nodestatus", evaluationObj.get("nodestatus"));
        activityRecord.set("nodeindex", evaluationObj.get("nodeindex"));

        activityRecord.set("endtime", evaluationObj.get("modifytime"));
        // The start type is fixed to "20" for every record built here.
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));

        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        // The record's score, score-null flag and level come from the CFSOP code, "cfsopisnull"
        // and the CFLOP code on the object.
        activityRecord.set("ose", evaluationObj.get(AssessScoreAbbrEnum.CFSOP.getCode()));
        activityRecord.set("oseisnull", evaluationObj.get("cfsopisnull"));
        activityRecord.set("ole", evaluationObj.get(AssessScoreAbbrEnum.CFLOP.getCode()));

        // Creator, modifier and both timestamps come from the object's last modifier and modify
        // time, not from the clock.
        activityRecord.set("creator", evaluationObj.get("modifier"));
        activityRecord.set("createtime", evaluationObj.get("modifytime"));
        activityRecord.set("modifier", evaluationObj.get("modifier"));
        activityRecord.set("modifytime", evaluationObj.get("modifytime"));
        log.info(" ----------【构建评估对象的绩效活动记录】完成----------");
        return activityRecord;
    }

    /**
     * 批量操作后续动作
     *
     * @param validateMap
     * @param operationType
     * @param successTip
     */
    public static void batchResponseHandle(IFormView view, Map<Long, String> validateMap, String operationType, String successTip) {
        // 1、获取选中行id
        ListSelectedRowCollection selectedRows = ((IListView)view).getSelectedRows();
        // Primary keys are converted through toString and parsed, so a non-numeric key throws
        // NumberFormatException.
        Long[] evalObjectIds = Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(row -> Long.parseLong(row.toString()))
                .toArray(Long[]::new);

        // A null or empty map means every row succeeded: show the success tip and refresh the
        // list.
        if (validateMap == null || validateMap.isEmpty()) {
            // 2、提示消息
            view.showSuccessNotification(successTip);
            // 3、刷新列表
            view.invokeOperation("refresh");
        } else if (evalObjectIds.length == 1) {
            // With one selected row, its own message is shown directly; the list is not refreshed
            // on this path.
            view.showErrorNotification(validateMap.get(evalObjectIds[0]));
        } else {
            // 弹框展示消息
            showConfirmTplForm(view, validateMap, evalObjectIds, operationType);
        }
    }

    /**
     * 展示弹框
     *
     * @param view 视图
     * @param validateMap 错误信息
     * @param evalObjectIds 操作id
     * @param operationType 业务标识
     */
    private static void showConfirmTplForm(IFormView view, Map<Long, String> validateMap, Long[] evalObjectIds,String operationType) {
        // 2、构建弹出表单
        // 2.1、展示处理结果
        FormShowParameter showParameter = new FormShowParameter();
        // The result dialog is modal; it receives the counts and messages as custom parameters.
        showParameter.setFormId(EPA_CONFIRMTPL);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 2.2、构建展示数据
        Map<String, Object> resultMap = buiderResult(validateMap,evalObjectIds);
        // The dialog reads the result under "resultDate" and the business type under
        // "operationType", so these keys must match what it expects.
        showParameter.setCustomParam("resultDate", resultMap);
        showParameter.setCustomParam("operationType", operationType);

        view.showForm(showParameter);
    }

    /**
     * 构建弹框记录
     *
     * @param validateMap  操作记录
     * @param evalObjectIds 操作id
     * @return {@link Map}<{@link String}, {@link Object}>
     */
    private static Map<String, Object> buiderResult(Map<Long, String> validateMap, Long[] evalObjectIds) {
        // Result shape: {"data": {totalcount, sucesscount, failcount, id, failMessageMap}}.
        // Example: 5 selected rows and 2 failures give total 5, success 3 and fail 2, assuming
        // every failure key is one of the selected ids.
        Map<String, Object> resultMap = new HashMap<>(16);
        Map<String, Object> message = Maps.newHashMapWithExpectedSize(16);
        message.put("totalcount", evalObjectIds.length);
        message.put("sucesscount", evalObjectIds.length - validateMap.size());
        message.put("failcount", validateMap.size());
        message.put("id",evalObjectIds);
        message.put("failMessageMap", validateMap);
        resultMap.put("data", message);
        return resultMap;
    }

    /**
     * 获取评估对象集合
     *
     * @param selectedRows 选择行
     * @return {@link DynamicObject[]}
     */
    public static DynamicObject[] getEvaluationObjects(ListSelectedRowCollection selectedRows) {
        // 批量获取所有选中的评估对象
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(row -> Long.parseLong(row.toString()))
                .toArray(Long[]::new);

        // Selected primary keys are converted to Long and the full evaluation objects are loaded
        // by id in one query.
        ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
        return EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
    }

    /**
     * 获取评估对象集合-带评分
     *
     * @param selectedRows
     * @return
     */
    public static DynamicObject[] getEvalObjsWithScore(ListSelectedRowCollection selectedRows) {
        // 批量获取所有选中的评估对象
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(row -> Long.parseLong(row.toString()))
                .toArray(Long[]::new);

        // Same id conversion as getEvaluationObjects, but uses the domain query that also loads
        // score data.
        ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
        return EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjWithScoreById(Arrays.asList(evalObjectIdList));
    }

    /******* 查询动态权限相关信息 start ********/
    private static final HRBaseServiceHelper perService = new HRBaseServiceHelper("epa_processpermsetting");

    /**
     * "permMap" is the form custom parameter that holds the permission result. The other three
     * constants are the keys used both in the maps built here and in that JSON.
     */
    public static final String PERM_MAP = "permMap";
    public static final String NOT_SHOW_AREA_SET   = "notShowAreaSet";
    public static final String SHOW_AREA_NOT_SHOW_FIELDS_MAP   = "showAreaNotShowFieldsMap";
    public static final String SCORE_SHOW_MAP        = "scoreShowMap";

    /**
     * 根据人员id判断是否为主界面当前人（历史版本按照人员id查询人员对应权限，动态权限调整之后，授权关联用户，不再授权人员，
     * 保留接口异常加上判断，若是查询人员权限，不返回动态权限配置；若是用户权限，则返回动态权限配置。）
     *
     * @param personId 人员id
     * @param activityId 活动id
     * @param nodeId 节点id
     * @return {@link Map}<{@link String}, {@link Object}>
     */
    public static Map<String, Object> queryPermSettingByPersonId(Long personId, Long activityId, Long nodeId) {
        // For anyone other than the current user, the map is empty, so the Map-based getters below
        // return null for it.
        Map<String, Object> result = new HashMap<>(16);
        // 1、判断是否为当前人
        if (isCurrentUser(personId)){
            // Only the current user gets the permission configuration, resolved through the newer
            // dynamic-permission query.
            return queryPermSettingNew(activityId, nodeId);
        }
        return result;
    }

    /**
     * 当前用户是否与人员模型中的某个人员对应
     *
     * @param personId
     * @return
     */
    public static boolean isCurrentUser(Long personId) {
        // Maps the person to a user through the HR service; the user id may be null if no mapping
        // exists.
        boolean result = false;
        Map<Long, Long> personIdUserIdMap = getBosUserIdsByPersonIds(Collections.singletonList(personId));
        Long userId = personIdUserIdMap.get(personId);
        // The Long is unboxed and compared numerically with the current user id, so equal values
        // match even when they are different Long objects.
        if (userId != null && userId == (UserServiceHelper.getCurrentUserId())) {
            result = true;
        }
        return result;
    }

    /**
     * Reads the activity's dynamic-permission id, loads its configuration for this one node, and
     * fills the three result collections. All three keys are always present, even when the
     * activity or configuration is missing.
     */
    public static Map<String, Object> queryPermSettingNew(Long activityId, Long nodeId) {
        Map<String, Object> result = new HashMap<>(16);
        Set<Long> notShowAreaSet = new HashSet<>(16);
        Map<Long, Set<String>> showAreaNotShowFieldsMap = new HashMap<>(16);
        Map<String, String> scoreShowMap = new HashMap<>(16);

        AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = new AssessActivityEntityService();
        // Only the dynamic-permission reference is queried from the activity.
        DynamicObject activityDyn = ACTIVITY_ENTITY_SERVICE.queryOriginalOne("dynamicpermission.id", activityId);
        if (!ObjectUtils.isEmpty(activityDyn)) {
            long dynamicPermissionId = activityDyn.getLong("dynamicpermission.id");
            DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
            // The configuration is requested for this single node, so the entry maps below are
            // looked up by the same node id.
            DynamicPermissionConfigVO dynamicPermissionConfigVO = dynPermissionConfigService.getDynamicPermissions(dynamicPermissionId, Collections.singletonList(nodeId));
            if (!ObjectUtils.isEmpty(dynamicPermissionConfigVO)) {
                Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
                // When no content areas are configured for the node, the hidden-area set and the
                // field map stay empty.
                List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(nodeId);
                if (CollectionUtils.isNotEmpty(contentAreaEntries)) {
                    // The whole area-field table is loaded once per call, not per entry, to turn
                    // field ids into field numbers.
                    Map<Long,String> areaFieldIdNumberMap = queryIdNumberMap("epa_areafieldreg");
                    for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
                        Long areaPageId = contentAreaEntry.getAreapageId();
                        Long areaPageInsid = contentAreaEntry.getAreapageInsId();
                        boolean areaDisplayItem = contentAreaEntry.getAreaDisplay();
                        // A hidden area is recorded only when its instance id is present; a hidden
                        // area without an instance id falls into the branch for shown areas.
                        if (!areaDisplayItem && areaPageInsid != null) {
                            // 不显示区域
                            notShowAreaSet.add(areaPageInsid);

                        } else {
                            // 显示区域中不显示字段
                            List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
                            if (CollectionUtils.isNotEmpty(fieldEntries)) {
                                Set<String> notShowFieldSet = new HashSet<>(16);
                                for (ContentFieldEntry fieldEntry : fieldEntries) {
                                    Boolean fieldDisplay = fieldEntry.getFieldDisplay();
                                    // A field counts as hidden only when its flag is explicitly
                                    // false and its id resolves to a number; a null flag leaves
                                    // the field shown.
                                    if (fieldDisplay!=null && !fieldDisplay && areaFieldIdNumberMap.get(fieldEntry.getAreaFieldId())!=null) {
                                        notShowFieldSet.add(areaFieldIdNumberMap.get(fieldEntry.getAreaFieldId()));
                                    }
                                }
                                // key为区域实例id，value为字段number
                                showAreaNotShowFieldsMap.put(areaPageInsid, notShowFieldSet);
                                // 静态区域区域实例id就是区域id，也存入缓存，key为区域id
                                if (areaPageId == 5) {
                                    // areaPageId is a Long unboxed in these comparisons, so it
                                    // must be non-null for any area that has field entries.
                                    showAreaNotShowFieldsMap.put(areaPageId, notShowFieldSet);

                                } else if (areaPageId == 1) {
                                    showAreaNotShowFieldsMap.put(areaPageId, notShowFieldSet);
                                }

                            }
                        }
                    }
                }

                // Score visibility maps a score-content number to a show-area number; nodes
                // without scope entries leave the map empty.
                Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissionConfigVO.getScopeAreaEntriesMap();
                List<ScopeAreaEntry> scopeAreaEntries  = scopeAreaEntriesMap.get(nodeId);
                if (CollectionUtils.isNotEmpty(scopeAreaEntries)) {
                    Map<Long, String> scoreContentIdNumberMap = queryIdNumberMap("epa_scorecontent");
                    Map<Long, String> scoreShowAreaIdNumberMap = queryIdNumberMap("epa_scoreshowarea");
                    for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntries) {
                        Long scoreContentId  = scopeAreaEntry.getScoreContentId();
                        Long scoreShowAreaId = scopeAreaEntry.getScoreShowAreaId();
                        // Entries whose content or show-area id cannot be resolved are skipped. A
                        // repeated content number keeps the last show area.
                        if (scoreContentIdNumberMap.get(scoreContentId) != null && scoreShowAreaIdNumberMap.get(scoreShowAreaId) != null) {
                            scoreShowMap.put(scoreContentIdNumberMap.get(scoreContentId), scoreShowAreaIdNumberMap.get(scoreShowAreaId));
                        }
                    }
                }
            }
        }
        result.put(NOT_SHOW_AREA_SET, notShowAreaSet);
        result.put(SHOW_AREA_NOT_SHOW_FIELDS_MAP, showAreaNotShowFieldsMap);
        result.put(SCORE_SHOW_MAP, scoreShowMap);
        return result;
    }

    /**
     * Loads every row's id and number with no filter. A duplicate id would keep its last number,
     * and an empty table gives an empty map.
     */
    private static Map<Long, String> queryIdNumberMap(String entityNumber) {
        Map<Long,String> idNumberMap = new HashMap<>(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        DynamicObjectCollection dyCollection= serviceHelper.queryOriginalCollection("id, number", new QFilter[0]);
        for (DynamicObject dy : dyCollection) {
            idNumberMap.put(dy.getLong("id"), dy.getString("number"));
        }
        return idNumberMap;
    }

    /**
     * 查询动态权限中配置信息：
     * 1、notShowAreas 不显示区域
     * 2、showAreaNotShowFields显示某个区域中不显示字段
     * 3、showScores 显示评分信息
     *
     * @param activityId
     * @param nodeId
     * @return
     */
    public static Map<String, Object> queryPermSetting(Long activityId, Long nodeId) {
        // Builds the same three-part result from the activity's process-permission setting. Here
        // the entries are filtered by node id in code rather than by a service call.
        Map<String, Object> result = new HashMap<>(16);

        Set<Long> notShowAreaSet = new HashSet<>(16);
        Map<Long, Set<String>> showAreaNotShowFieldsMap = new HashMap<>(16);
        Map<String, String> scoreShowMap = new HashMap<>(16);

        AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = new AssessActivityEntityService();
        DynamicObject activityDyn = ACTIVITY_ENTITY_SERVICE.queryOne("processpermsetting.id", activityId);
        if (!ObjectUtils.isEmpty(activityDyn)) {

            long processPermSettingId = activityDyn.getLong("processpermsetting.id");
            QFilter idFilter = new QFilter("id", "=", processPermSettingId);
            String selectProps = "contentareaentry.id, contentareaentry.areapage, contentareaentry.areapageinsid, contentareaentry.areadisplayitem, contentareaentry.pflowdefnode," +
                    "contentareaentry.contentfieldentry,contentfieldentry.areafield, contentfieldentry.fielddisplayitem," +
                    "scopeareaentry.scorecontent, scopeareaentry.scoreshowarea,scopeareaentry.aflowdefnode";
            // One query loads both the content-area and the scope-area entries with the listed
            // properties.
            DynamicObject processPermSettingDyn = perService.queryOne(selectProps, new QFilter[]{idFilter});
            if (!ObjectUtils.isEmpty(processPermSettingDyn)) {
                DynamicObjectCollection contentAreaEntrys = processPermSettingDyn.getDynamicObjectCollection("contentareaentry");
                if (contentAreaEntrys != null && !contentAreaEntrys.isEmpty()) {
                    // nodeId is compared with equals on each entry, so it must be non-null;
                    // entries for other nodes are skipped.
                    for (DynamicObject contentAreaEntry : contentAreaEntrys) {
                        // 过滤掉不属于当前节点的内容区域、评分可见区域
                        if (!nodeId.equals(contentAreaEntry.getLong("pflowdefnode"))) {
                            continue;
                        }

                        // Each matching content-area entry must reference an area page, or this
                        // dereference throws NullPointerException.
                        long areaPageId = contentAreaEntry.getDynamicObject("areapage").getLong("id");
                        long areaPageInsid = contentAreaEntry.getLong("areapageinsid");
                        boolean areaDisplayItem = contentAreaEntry.getBoolean("areadisplayitem");
                        // Unlike queryPermSettingNew, the instance id is a primitive here, so a
                        // hidden area is always added to the set.
                        if (!areaDisplayItem) {
                            // 不显示区域
                            notShowAreaSet.add(areaPageInsid);
                        } else {
                            // 显示区域中不显示字段
                            DynamicObjectCollection contentFieldEntrys = contentAreaEntry.getDynamicObjectCollection("contentfieldentry");
                            if (contentFieldEntrys != null && !contentFieldEntrys.isEmpty()) {
                                Set<String> notShowFieldSet = new HashSet<>(16);
                                for (DynamicObject contentFieldEntry : contentFieldEntrys) {
                                    boolean fieldDisplayItem = contentFieldEntry.getBoolean("fielddisplayitem");
                                    if (!fieldDisplayItem) {
                                        // Each hidden field entry must reference an area field,
                                        // whose number is what callers compare against.
                                        notShowFieldSet.add(contentFieldEntry.getDynamicObject("areafield").getString("number"));
                                    }
                                }

                                // key为区域id，value为字段Number
                                showAreaNotShowFieldsMap.put(areaPageInsid, notShowFieldSet);
                                // 静态区域区域实例id就是区域id，也存入缓存
                                if (areaPageId == 5) {
                                    showAreaNotShowFieldsMap.put(areaPageId, notShowFieldSet);
                                }else if (areaPageId == 1) {
                                    showAreaNotShowFieldsMap.put(areaPageId, notShowFieldSet);
                                }

                            }
                        }
                    }
                }

                DynamicObjectCollection scopeAreaEntrys = processPermSettingDyn.getDynamicObjectCollection("scopeareaentry");
                if (scopeAreaEntrys != null && !scopeAreaEntrys.isEmpty()) {
                    for (DynamicObject scopeAreaEntry : scopeAreaEntrys) {
                        // 过滤掉不属于当前节点的评分可见区域
                        if (!nodeId.equals(scopeAreaEntry.getLong("aflowdefnode"))) {
                            continue;
                        }
                        // 判断评分可见
                        String scoreContent = scopeAreaEntry.getDynamicObject("scorecontent").getString("number");
                        // Both the score content and the show area must be set on matching
                        // entries; a repeated content number overwrites the earlier one.
                        String scoreShowArea = scopeAreaEntry.getDynamicObject("scoreshowarea").getString("number");
                        scoreShowMap.put(scoreContent, scoreShowArea);
                    }
                }
            }
        }

        result.put(NOT_SHOW_AREA_SET, notShowAreaSet);
        result.put(SHOW_AREA_NOT_SHOW_FIELDS_MAP, showAreaNotShowFieldsMap);
        result.put(SCORE_SHOW_MAP, scoreShowMap);
        return result;
    }

    /**
     * 获取不要显示的区域set集合
     *
     * @param view
     * @return
     */
    public static Set<Long> getNotShowAreaSet(IFormView view) {
        // Reads the hidden areas from the form's "permMap" parameter. Anything other than a
        // fastjson JSONObject holding a JSONArray gives an empty set.
        Set<Long> notShowAreaSet = new HashSet<>(16);
        Object permMap = view.getFormShowParameter().getCustomParam(PERM_MAP);
        if (permMap instanceof JSONObject) {
            Object notShowAreaSetJsonArray = ((JSONObject) permMap).get(NOT_SHOW_AREA_SET);
            if (notShowAreaSetJsonArray instanceof JSONArray) {
                // toJavaList converts the JSON numbers to Long so they can be compared with area
                // instance ids.
                notShowAreaSet = new HashSet<>(((JSONArray) notShowAreaSetJsonArray).toJavaList(Long.class));
            }
        }
        return notShowAreaSet;
    }

    /**
     * 根据区域id，获取不显示的字段集合
     *
     * @param view
     * @param areaPageInsId 区域实例id
     * @return
     */
    public static Set<String> getShowAreaNotShowFieldSet(IFormView view, Long areaPageInsId) {
        Set<String> showAreaNotShowFieldsSet = new HashSet<>(16);
        // A null area id returns the empty set without reading the parameter.
        if (areaPageInsId == null) {
            return showAreaNotShowFieldsSet;
        }
        Object permMap = view.getFormShowParameter().getCustomParam(PERM_MAP);
        if (permMap instanceof JSONObject) {
            Object showAreaNotShowFieldsMapJsonObject = ((JSONObject) permMap).get(SHOW_AREA_NOT_SHOW_FIELDS_MAP);
            if (showAreaNotShowFieldsMapJsonObject instanceof JSONObject) {
                // JSON object keys are strings, so the Long id is looked up through toString; for
                // example, id 5 reads key "5".
                Object showAreaNotShowFieldsJsonArray = ((JSONObject) showAreaNotShowFieldsMapJsonObject).get(areaPageInsId.toString());
                if (showAreaNotShowFieldsJsonArray instanceof JSONArray) {
                    showAreaNotShowFieldsSet = new HashSet<>(((JSONArray) showAreaNotShowFieldsJsonArray).toJavaList(String.class));
                }
            }
        }
        return showAreaNotShowFieldsSet;
    }

    /**
     * 获取评分可见控制数据
     *
     * @param view
     * @return
     */
    public static Map<String, String> getScoreShowMap(IFormView view) {
        Map<String, String> scoreShowMap = new HashMap<>(16);
        Object permMap = view.getFormShowParameter().getCustomParam(PERM_MAP);
        if (permMap instanceof JSONObject) {
            Object scoreShowMapJsonObject = ((JSONObject) permMap).get(SCORE_SHOW_MAP);
            if (scoreShowMapJsonObject instanceof JSONObject) {
                // The nested JSON object is converted to a raw Map; its values are used as strings
                // by callers.
                scoreShowMap = ((JSONObject) scoreShowMapJsonObject).toJavaObject(Map.class);
            }
        }
        return scoreShowMap;
    }

    /**
     * 根据区域id，获取不显示的字段集合
     *
     * @param permSettingMap   权限配置
     * @param areaPageInsid    区域id
     * @return
     */
    public static Set<String> getShowAreaNotShowFieldSet(Map<String, Object> permSettingMap, Long areaPageInsid) {
        // Unlike the view-based variant, this returns null for an area with no entry. It also
        // needs the map to contain this key, which the empty map for another person does not.
        Map<Long, Set<String>> showAreaNotShowFieldsMap = (Map<Long, Set<String>>)permSettingMap.get(SHOW_AREA_NOT_SHOW_FIELDS_MAP);
        return showAreaNotShowFieldsMap.get(areaPageInsid);
    }

    /**
     * 获取不要显示的区域set集合
     *
     * @param permSettingMap      权限配置
     * @return
     */
    public static Set<Long> getNotShowAreaSet(Map<String, Object> permSettingMap) {
        // Returns null for the empty map that queryPermSettingByPersonId gives for someone other
        // than the current user.
        return (Set<Long>)permSettingMap.get(NOT_SHOW_AREA_SET);
    }

    /**
     * 获取评分可见控制数据
     *
     * @param permSettingMap   权限配置
     * @return
     */
    public static Map<String, String> getScoreShowMap(Map<String, Object> permSettingMap) {
        return (Map<String, String>)permSettingMap.get(SCORE_SHOW_MAP);
    }

    /******* 查询动态权限相关信息 end ********/

    /**
     * 权限检查
     *
     * @return String 文本信息
     */
    public static String permCheck() {
        // Checks two permission items on "epa_activity" in app "epa" for the current user; the
        // item ids are passed exactly as given.
        long currUserId = RequestContext.get().getCurrUserId();
        boolean processManage = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "37LTQSOQE94P");
        boolean view = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "47150e89000000ac");
        // Both permissions are required; "" means the check passed, otherwise a localized message
        // is returned for display.
        if (processManage && view) {
            return "";
        }
        return ResManager.loadKDString("无“考核活动”的“查询”和“执行过程管理”权限，请联系管理员。","ListUtils_3", "opmc-epa-formplugin", new Object[0]);
    }

    /**
     * 列表超链接点击：点击业绩附件名称以只读方式打开确认单，点击操作列弹出确认记录。
     *
     * @param args arg
     * @param formView form视图
     */
    public static void billListHyperLinkClick(HyperLinkClickArgs args, IFormView formView) {
        // The permission check runs before any link handling. On failure the click is cancelled
        // and an error is shown.
        String resultMsg = permCheck();
        if (!HRStringUtils.isEmpty(resultMsg)) {
            formView.showErrorNotification(resultMsg);
            args.setCancel(true);
            return;
        }
        // A click on "perffile_name" opens the focused row's confirm form read-only in a new main
        // tab. Default link handling is cancelled.
        if (formView instanceof IListView && HRStringUtils.equals(args.getFieldName(),"perffile_name")) {
            args.setCancel(true);
            IListView listView = (IListView) formView;
            // The focused row's primary key is cast to Long, so the list's key type must be Long.
            Long actEvalObjId = (Long) listView.getFocusRowPkId();
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("epa_actevalobj_confirm");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setPkId(actEvalObjId);
            // The page id combines the list's page id, a fixed marker and the object id, so each
            // list and object pair gets its own page id.
            showParameter.setPageId(listView.getPageId() + "confirmlist" + actEvalObjId);
            formView.showForm(showParameter);
        }
        else if (formView instanceof IListView && HRStringUtils.equals(args.getFieldName(),"operation")) {
            // A click on "operation" opens the confirmation record form modally in view mode;
            // clicks on other fields are left to default handling.
            args.setCancel(true);
            IListView listView = (IListView) formView;
            Long actEvalObjId = (Long) listView.getFocusRowPkId();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_confirm_record");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            // The record form receives the object id under "actevalobj".
            showParameter.setCustomParam("actevalobj", actEvalObjId);
            showParameter.setPageId(listView.getPageId() + "confirmlistrecord" + actEvalObjId);
            formView.showForm(showParameter);
        }
    }

    /**
     * 评估对象变更-更新CFSOP、CFLOP、FSOP、FLOP
     *
     * @param evalObj
     * @param score
     * @param level
     * @param assessNodeStatusEnum
     */
    public static void updateEvalObj(DynamicObject evalObj, BigDecimal score, String level, AssessNodeStatusEnum assessNodeStatusEnum) {
        // Changes only the in-memory object: node status and node from the enum, score and level,
        // null flags, score source, file version and audit fields. Saving happens separately,
        // through saveEvaluationObject.
        log.info(" ----------【变更评估对象】CFSOP.getCode():{},CFLOP.getCode():{},NODESTATUS:{}----------", score, level, assessNodeStatusEnum.getStatus());

        evalObj.set("nodestatus", assessNodeStatusEnum.getStatus());
        evalObj.set("assessnode", assessNodeStatusEnum.getNodeId());

        // The same score and level are written to both the CFSOP/CFLOP and the FSOP/FLOP fields.
        evalObj.set(AssessScoreAbbrEnum.CFSOP.getCode(), score);
        evalObj.set(AssessScoreAbbrEnum.CFLOP.getCode(), level);
        evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), score);
        evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), level);
        // The null flags follow the score: a zero score sets them false, and only a null score
        // sets them true.
        if (score == null) {
            evalObj.set("cfsopisnull", true);
            evalObj.set("fsopisnull", true);
        } else {
            evalObj.set("cfsopisnull", false);
            evalObj.set("fsopisnull", false);
        }
        evalObj.set("fsopsource", AssessScoreAbbrEnum.CFSOP.getCode());
        // perffilev is copied from the referenced performance file's "sourcevid", so that
        // reference must be loaded on the object.
        evalObj.set("perffilev", evalObj.get("perffile.sourcevid"));
        long userId = UserServiceHelper.getCurrentUserId();
        evalObj.set("modifier", userId);
        // The modify time set here later becomes the completion time and the activity record's
        // timestamps in saveEvaluationObject.
        evalObj.set("modifytime", new Date());
    }

    /**
     * 执行结束结果确认
     *
     * @param formView 表单视图
     * @param evalObjCollection 评估对象集合
     * @param setScoreRecordCollection 统计分数集合
     */
    public static void doEndConfirm(IFormView formView, DynamicObjectCollection evalObjCollection, DynamicObjectCollection setScoreRecordCollection) {
        // 0、开启事物
        TXHandle txHandle = TX.required();
        // Both saves run under the transaction handle. Any exception marks it for rollback, and
        // finally always closes it.
        try {
            // 1、保存分数统计信息
            ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE = new ObjsetScoreRecordDomainService();
            // Score records are saved first, so a failure while saving objects also rolls them
            // back.
            OBJSET_SCORERECORD_ENTITY_SERVICE.save(setScoreRecordCollection);
            // 2、保存评估对象+绩效活动记录
            saveEvaluationObject(evalObjCollection.toArray(new DynamicObject[0]));
            // 3、关闭表单 && 刷新父页面
            IFormView parentView = formView.getParentView();
            // Success is reported on the parent view, which is then refreshed.
            parentView.showSuccessNotification(ResManager.loadKDString("已结束确认","ListUtils_4", "opmc-epa-formplugin", new Object[0]));
            parentView.invokeOperation("refresh");
            // Sends the actions queued on the parent view in this request, so its notification and
            // refresh take effect.
            formView.sendFormAction(parentView);

        } catch (KDBizException e) {
            log.error(e);
            // Business exceptions roll back and show their own message on the parent.
            txHandle.markRollback();
            IFormView parentView = formView.getParentView();
            parentView.showErrorNotification(e.getMessage());
            formView.sendFormAction(parentView);
        } catch (Exception e) {
            // Any other exception rolls back and shows a generic failure message instead of the
            // exception text.
            log.error(e);
            txHandle.markRollback();
            IFormView parentView = formView.getParentView();
            parentView.showErrorNotification(ResManager.loadKDString("结束确认失败","ListUtils_5", "opmc-epa-formplugin", new Object[0]));
            formView.sendFormAction(parentView);
        } finally {
            // Closed in every case, after commit or after rollback marking.
            txHandle.close();
        }
    }

    /**
     * 公共关闭事件处理
     *
     * @param e
     * @param view
     * @param confirmCallBack
     */
    public static void beforeClosed(BeforeClosedEvent e, IFormView view, IConfirmCallBack confirmCallBack,boolean isSingle){
        // Blocks closing only when the event asks for a change check and the model has unsaved
        // changes; otherwise the close proceeds untouched.
        IDataModel model = view.getModel();
        if (e.isCheckDataChange() && model.getDataChanged()) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", confirmCallBack);
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            // Cancel is labelled as returning to edit and Yes as exiting directly, on an OK/Cancel
            // box.
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑","ListUtils_6", "opmc-epa-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出","ListUtils_7", "opmc-epa-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，确定不保存直接退出？\\r\\n如果不保存，将丢失这些更改。","ListUtils_9", "opmc-epa-formplugin", new Object[0]);
            msg = StringUtils.isNotBlank(msg) ? msg.replace("\\r\\n", "\r\n") : msg;
            // 单个确认面板描述为空，面板会自动隐藏
            String changeDes = isSingle ? "" : model.getChangeDesc();
            // The answer comes back to confirmCallBack under the callback id "continue_close",
            // which must then perform the actual close.
            view.showConfirm(msg, changeDes, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            // Cancelling keeps the form open until the user answers the confirmation.
            e.setCancel(true);
        }
    }

    /**
     * 列表拆分，每批次按规定数量
     *
     * @param list              列表
     * @param splitSize                  拆分大小
     * @return {@link List}<{@link List}<{@link T}>>
     */
    private static <T> List<List<T>> splitList(List<T> list, int splitSize) {
        // Splits into consecutive chunks of splitSize, with the remainder last. Example: 450 items
        // and size 200 give 200, 200 and 50. Null or empty input gives an empty list.
        List<List<T>> lists = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(list)) {
            int listSize = list.size();
            int subListSize;
            // splitSize must be positive; with zero the position would never advance.
            for (int currentPosition = 0; currentPosition < listSize; currentPosition += subListSize) {
                int remaining = listSize - currentPosition;
                subListSize = remaining >= splitSize ? splitSize : remaining;
                List<T> subList = list.subList(currentPosition, currentPosition + subListSize);
                // 使用 new ArrayList<>(subList) 来创建一个新的列表，以避免对原始 list 的修改影响到子列表的内容
                lists.add(new ArrayList<T>(subList));
            }
        }
        return lists;
    }

    /**
     * One pool shared by every splitBatchHandle caller, so concurrent batch starts from different
     * users compete for the same threads.
     */
    private final static ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("ListUtils#&", 3, 3);

    /**
     * 拆分批处理
     *
     * @param list                       列表
     * @param splitSize                  拆分大小
     * @param bizHandler                 业务处理程序
     * @param exceptionHandler           异常处理程序
     */
    public static void splitBatchHandle(List<DynamicObject> list, int splitSize, Consumer<List<DynamicObject>> bizHandler, Consumer<List<DynamicObject>> exceptionHandler) {
        // Runs bizHandler on each chunk. A chunk whose handler throws is passed to
        // exceptionHandler instead, so one failing batch does not stop the others.
        List<List<DynamicObject>> lists = splitList(list, splitSize);
        int batchCount = lists.size();
        // 只分一个批次，不启用线程池执行
        if (batchCount == 1) {
            // A single chunk runs on the calling thread, and its exception handler also runs
            // there.
            try {
                bizHandler.accept(lists.get(0));
            } catch (Exception e) {
                log.error(e);
                exceptionHandler.accept(lists.get(0));
            }
        } else if (batchCount > 1) {
            // One latch count per batch lets the caller wait until every batch has finished.
            CountDownLatch countDownLatch = new CountDownLatch(batchCount);
            for (List<DynamicObject> subList : lists) {
                // Submissions are spaced 10 ms apart; three batches add about 30 ms before the
                // wait begins.
                try { Thread.sleep(10); } catch (InterruptedException e) { log.error(e); }
                // The caller's request context is passed with each task so the work runs under
                // that context on the pool thread.
                THREAD_POOL.execute(() -> {
                    try {
                        bizHandler.accept(subList);
                    } catch (Exception e) {
                        log.error(e);
                        exceptionHandler.accept(subList);
                    } finally {
                        // Counting down in finally means a batch that throws still releases the
                        // wait.
                        countDownLatch.countDown();
                    }
                }, RequestContext.get());
            }

            try {
                // Blocks until all batches finish. If interrupted, the error is logged and the
                // method returns without waiting for the rest.
                countDownLatch.await();
            } catch (InterruptedException e) {
                log.error(e);
            }
        }
    }

    /**
     * 根据用户ID 获取用户名和编号
     *
     * @param userIds 用户id集
     * @return {@link Map}<{@link Long}, {@link String}>
     */
    public static Map<Long, String> getUserIdNameNumberMapByID(List<Long> userIds) {
        // User ids not found in "bos_user" are absent from the result; duplicate ids in the input
        // yield one entry.
        Map<Long, String> result = new HashMap<>(16);
        HRBaseServiceHelper userServiceHelper = HRBaseServiceHelper.create("bos_user");
        QFilter idFilter = new QFilter("id", "in", userIds);
        DynamicObject[] userInfos = userServiceHelper.query("id,name,number",new QFilter[]{idFilter});
        for (DynamicObject userInfo : userInfos) {
            Long userId = userInfo.getLong("id");
            String userName = userInfo.getString("name");
            String userNumber = userInfo.getString("number");
            // Name and number are joined with no separator; for example, name "Lee" and number
            // "001" give "Lee001".
            result.put(userId, userName + userNumber);
        }
        return result;
    }

    /**
     * 校验是否为绩效校准结果导入的数据，且未选择基于评估结果调整
     *
     * @param evalObj 评估对象
     * @return boolean
     */
    public static boolean calibImportNotContainEval(DynamicObject evalObj){
        // True only when calibtype equals the ARITIFCIAL_CALIBRATION code and evalfinishtype
        // differs from FINISHED_UPDATE_EVAL; listGradeFormatHandle clears the row's original score
        // in that case.
        return HRStringUtils.equals(CalibTypeEnum.ARITIFCIAL_CALIBRATION.getCode(), evalObj.getString("calibtype"))
                && !HRStringUtils.equals(EvalfinishtypeEnum.FINISHED_UPDATE_EVAL.getType(), evalObj.getString("evalfinishtype"));
    }
}
