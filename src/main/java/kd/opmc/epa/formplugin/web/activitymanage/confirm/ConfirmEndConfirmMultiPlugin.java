/*
 * Runs a batch "end confirmation" form for performance results. On creation it loads the
 * evaluation objects whose ids arrive in the "actevalobj" show parameter and keeps only those in
 * terminate status, one entry row each. Editing a row's score recalculates its level through a
 * level map kept in the page cache, and picking a level writes its sequence back into the row. The
 * confirm operation checks every row, updates the objects, builds score records and passes them to
 * ListUtils.doEndConfirm before closing. Objects rejected at load can be exported as an Excel
 * failure report from the labelap3 label.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 结果确认-结束确认
 */
public class ConfirmEndConfirmMultiPlugin extends AbstractBasePlugIn implements ClickListener, IConfirmCallBack, BeforeF7SelectListener {
    /**
     * Only written to when the Excel export fails.
     */
    private static final Log log = LogFactory.getLog(ConfirmEndConfirmMultiPlugin.class);

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // labelap3 is the label whose click starts the failure export in click().
        this.addClickListeners(new String[]{"labelap3"});
        BasedataEdit flopid = this.getControl("flopid");
        // Lets beforeF7Select limit the level lookup to the levels of the current row's actual
        // level.
        flopid.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        LocaleString forTitle = ResManager.getLocaleString(ResManager.loadKDString("结束确认绩效结果", "ConfirmEndConfirmMultiPlugin_0", "opmc-epa-formplugin"), "ConfirmEndConfirmMultiPlugin_0",
                "opmc-epa-formplugin");
        IFormView view = this.getView();
        view.setFormTitle(forTitle);
        // 获取活动Id
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        //缓存 绩效等级Id和等级序列-等级Id 的map
        Map<Long, Map<String, String>> perfLevelIdLevelSeqLevelIdMap = ScoreAndLevelUtils.getPerfLevelIdLevelSeqLevelNameMap(activityId, "seq", "id");
        // The map is stored as JSON so that scoreFieldChangeHandle can read it on later events.
        // The outer key is a performance level id, and the inner map goes from level sequence to
        // level id, both as strings.
        view.getPageCache().put("perfLevelIdLevelSeqLevelIdMap", JSON.toJSONString(perfLevelIdLevelSeqLevelIdMap));

        // 评分配置
        ScoreAndLevelUtils.cacheScoreConfig(this.getView(), activityId);

        // Rows are bulk-built between beginInit and endInit. The view is then refreshed and the
        // model marked unchanged, so the load itself does not count as a user edit.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // Clears existing rows so the entry holds only the rows from this load.
        model.deleteEntryData("entryentity");
        // The column order declared here must match the value order passed to addRow below.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("actevalobj");
        vs.addField("fsop");
        vs.addField("flop");
        vs.addField("flopid");
        vs.addField("sumperflevel");
        //要操作的绩效考核方案评估对象
        JSONArray actevalObjIds = (JSONArray) view.getFormShowParameter().getCustomParam("actevalobj");
        // 查询考核对象
        ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        // The full result is kept alongside the filtered list so that the two sizes can later give
        // the number of rejected objects.
        DynamicObject[] evalObjs = evaluationObjectDomainService.queryEvalObjWithScoreById(actevalObjIds.toJavaList(Long.class));
        // 过滤出节点状态为:终止的考核对象
        List<DynamicObject> evalObjList = Arrays.stream(evalObjs).filter(evalObj -> HRStringUtils.equals(AssessNodeStatusEnum.TERMINATE.getStatus(),
                evalObj.getString("nodestatus"))).collect(Collectors.toList());
        //整体绩效等级是否为空，默认true
        boolean sumperflevelIsNull = true;
        // flopId is resolved only when the object has an actual level and that level's map
        // contains the object's flop sequence; otherwise the level-id column stays null. Example:
        // actual level 100 with map {"1":"501","2":"502"} and flop "2" gives flopId 502.
        for (DynamicObject evalObj : evalObjList) {
            Long flopId = null;
            //实际绩效等级Id
            long actPerfLevelId = evalObj.getLong("cfloplevel.id");
            // A level id of 0 means the object has no actual performance level.
            if (actPerfLevelId != 0){
                //如果整体绩效等级有值，设置sumperflevelIsNull为false
                sumperflevelIsNull = false;
                //获取该实际绩效等级 对应的 等级序列-等级Id
                Map<String, String> levelSeqIdMap = perfLevelIdLevelSeqLevelIdMap.get(actPerfLevelId);
                if (!HRMapUtils.isEmpty(levelSeqIdMap)){
                    //对应的等级有值
                    if (levelSeqIdMap.containsKey(evalObj.getString("flop"))){
                        flopId = Long.valueOf(levelSeqIdMap.get(evalObj.getString("flop")));
                    }
                }
            }
            // The score column is left null when cfsopisnull is set, instead of showing the stored
            // fsop. The actual level id goes into sumperflevel, which mustInputValidate later uses
            // to decide whether a level is required.
            vs.addRow(new Object[]{evalObj.getLong("id"),
                    (evalObj.getBoolean("cfsopisnull")) ? null : evalObj.getBigDecimal("fsop"),
                    evalObj.getString("flop"),
                    flopId,
                    actPerfLevelId});
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        view.updateView("entryentity");
        this.getModel().setDataChanged(false);

        // Also true when no terminated object was loaded, so an empty entry hides the level column
        // too.
        if (sumperflevelIsNull){
            //获取不到任何“整体绩效等级”字段，不显示该字段
            this.getView().setVisible(Boolean.FALSE, new String[]{"flopid"});
        }
        // Example: 5 ids are passed and 3 are terminated, so the panel stays visible and labelap1
        // shows 2.
        if (evalObjs.length == evalObjList.size()) {
            // 如果相等，表示传过来的评估对象都可结束确认
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
        } else {
            // 如果不相等，表示传过来的评估对象部分不可结束确认，将未成功的个数显示到标签中
            Label labelap1 = this.getControl("labelap1");
            labelap1.setText(String.valueOf(evalObjs.length - evalObjList.size()));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control source = (Control) evt.getSource();
        // Only the labelap3 label triggers the export; other click sources get only the superclass
        // handling.
        if (HRStringUtils.equals("labelap3", source.getKey())) {
            this.exportExcel();
        }
    }

    /**
     * 导出Excel
     */
    private void exportExcel() {
        // The file name carries a timestamp with second precision, so exports made in different
        // seconds get distinct names.
        String excelName = ResManager.loadKDString("引出列表_确认失败详情_{0}", "ConfirmEndConfirmMultiPlugin_1", "opmc-epa-formplugin", HRDateTimeUtils.format(new Date(),
                "yyyyMMddHHmmss"));

        List<HRExportHeadObject> headDataList = this.getExportHead();
        List<Map<String,Object>> exportDataList = this.getExportData();
        String exportUrl = null;
        try {
            // An IOException is logged and not rethrown, which leaves exportUrl null, so no
            // download is pushed.
            exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
        } catch (IOException e) {
            log.error(e);
        }
        if (!HRStringUtils.isEmpty(exportUrl)) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            // Sends a download action with the generated file URL to the client.
            clientViewProxy.addAction("download", exportUrl);
        }
    }

    /**
     * 获取导出表头信息
     * @return 导出表头信息
     */
    private List<HRExportHeadObject> getExportHead() {
        List<HRExportHeadObject> headDataList = new ArrayList<>();
        // These head keys must equal the map keys filled per row in getExportData, or the columns
        // come out empty.
        headDataList.add(new HRExportHeadObject("operateKey", ResManager.loadKDString("操作信息", "ConfirmEndConfirmMultiPlugin_2", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("isSuccess", ResManager.loadKDString("状态", "ConfirmEndConfirmMultiPlugin_3", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("return_str", ResManager.loadKDString("处理结果", "ConfirmEndConfirmMultiPlugin_4", "opmc-epa-formplugin")));
        return headDataList;
    }

    /**
     * 获取导出数据
     * @return 导出数据
     */
    private List<Map<String, Object>> getExportData() {
        List<Map<String, Object>> exportDataList = new ArrayList<>(10);

        // Re-queries from the show parameter rather than the entry, because rejected objects never
        // got rows. The filter below is the exact inverse of the one in afterCreateNewData, so
        // every object not loaded appears once in the report.
        JSONArray actevalObjIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        // 查询考核对象
        ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evalObjs = evaluationObjectDomainService.queryEvalObjWithScoreById(actevalObjIds.toJavaList(Long.class));
        // 过滤出节点状态为非:终止的考核对象
        List<DynamicObject> evalObjList = Arrays.stream(evalObjs).filter(evalObj -> !HRStringUtils.equals(AssessNodeStatusEnum.TERMINATE.getStatus(),
                evalObj.getString("nodestatus"))).collect(Collectors.toList());
        for (DynamicObject evalObj : evalObjList) {
            Map<String, Object> row = new HashMap<>(16);
            row.put("operateKey", ResManager.loadKDString("结束确认", "ConfirmEndConfirmMultiPlugin_5", "opmc-epa-formplugin"));
            row.put("isSuccess", ResManager.loadKDString("失败", "ConfirmEndConfirmMultiPlugin_6", "opmc-epa-formplugin"));
            String name =  evalObj.getString("perffile.name");
            String number =  evalObj.getString("perffile.billno");
            String errorMsg = null;
            // Confirmed objects get the "already confirmed" text. Every other status reaching this
            // point gets the "only terminated" text, since terminated objects were filtered out
            // above.
            if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))){
                errorMsg = ResManager.loadKDString("已结束确认","ConfirmEndConfirmMultiPlugin_7", "opmc-epa-formplugin");
            }else if (!AssessNodeStatusEnum.TERMINATE.getStatus().equals(evalObj.get("nodestatus"))){
                errorMsg = ResManager.loadKDString("仅支持结束确认状态为“已终止”结果确认。","ConfirmEndConfirmMultiPlugin_8", "opmc-epa-formplugin");
            }
            // Builds each result line as "name（billno）：reason".
            errorMsg = MessageFormat.format("{0}（{1}）：{2}", name,number,errorMsg);
            row.put("return_str",errorMsg);
            exportDataList.add(row);
        }
        return exportDataList;
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
         // Dispatches on the changed field: a score change recalculates the level, and a level
         // pick copies its sequence.
         String propertyName = e.getProperty().getName();
         if ("fsop".equals(propertyName)) {
             //评估分发生改变时
             this.scoreFieldChangeHandle(e);
         }else if ("flopid".equals(propertyName)){
             //选择的整体绩效等级
             DynamicObject floplevel = (DynamicObject) e.getChangeSet()[0].getNewValue();
             if (floplevel == null){
                 //为空，不做任何处理
                 return;
             }
             // Keeps flop in step with the chosen level on the same row. Clearing the level
             // returns earlier and leaves flop as it was.
             this.getModel().setValue("flop", floplevel.getString("levelseq"), e.getChangeSet()[0].getRowIndex());
         }
    }

    private void scoreFieldChangeHandle(PropertyChangedArgs e) {
        // A cleared score returns early, leaving the row's level untouched.
        BigDecimal newScore =  (BigDecimal)e.getChangeSet()[0].getNewValue();
        if (newScore==null){
            //value为null，不做处理
            return;
        }
        String maxscore = (String)this.getPageCache().get("maxscore");
        String minscore = (String)this.getPageCache().get("minscore");
        // When the page cache holds no limit, the PerformSummaryConstants defaults are used for
        // that bound.
        BigDecimal maxscoreBig = StringUtils.isEmpty(maxscore) ? PerformSummaryConstants.MAX_SCORE_BIG : new BigDecimal(maxscore);
        BigDecimal minscoreBig = StringUtils.isEmpty(minscore) ? PerformSummaryConstants.MIN_SCORE_BIG : new BigDecimal(minscore);
        //修改的行号
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        //获取评估对象
        DynamicObject actEvalObj = (DynamicObject) this.getModel().getValue("actevalobj", rowIndex);
        //获取评估对象的评分来源
        String cfSopSource = actEvalObj.getString("cfsopsource");

        if(HRStringUtils.equalsIgnoreCase(cfSopSource,AssessScoreAbbrEnum.MPSOP.getCode()) || HRStringUtils.equalsIgnoreCase(cfSopSource,AssessScoreAbbrEnum.CSOP.getCode())){
            //放开评分限制
            maxscoreBig = PerformSummaryConstants.MAX_SCORE_BIG;
            minscoreBig = PerformSummaryConstants.MIN_SCORE_BIG;
        }

        //范围内的分值，根据计分制反算实际绩效等级对应ID
        if (newScore.compareTo(minscoreBig)>=0 && newScore.compareTo(maxscoreBig)<=0){
            //实际绩效等级Id
            long actPerfLevelId = actEvalObj.getLong("cfloplevel.id");
            //评分系统Id
            long actScoreSystemId = actEvalObj.getLong("cfsopscoresystem.id");
            //实际绩效等级和评分系统 都有值，才开始计算
            if (actPerfLevelId!=0 && actScoreSystemId!=0){
                //反算出 绩效等级序列
                String levelSeq = ScoreAndLevelUtils.calculateLevel(actScoreSystemId, actPerfLevelId, newScore);
                //从pageCache中获得"绩效等级Id-绩效等级序列-绩效等级Id"的map
                String perfLevelIdLevelSeqLevelIdMapStr = this.getView().getPageCache().get("perfLevelIdLevelSeqLevelIdMap");
                //将map字符串转为对象
                Map<Long, Map<String, String>> perfLevelIdLevelSeqLevelIdMap = JSON.parseObject(perfLevelIdLevelSeqLevelIdMapStr, Map.class);

                //获取该实际绩效等级Id对应的 绩效等级序列-绩效等级Id
                Map<String, String> levelSeqIdMap = perfLevelIdLevelSeqLevelIdMap.get(actPerfLevelId);
                // With no map for the actual level, flopid is left unchanged. If the calculated
                // sequence is not in the map, get returns null and flopid is set to null.
                if (levelSeqIdMap!=null){
                    //获取绩效等级序列对应的 等级Id
                    String flopId = levelSeqIdMap.get(levelSeq);
                    this.getModel().setValue("flopid", flopId , rowIndex);
                }
            }
        }else{
            //超出范围，清空分值
            this.getModel().setValue("fsop", null);
            //验证范围不正确,正确范围在最大最小值之间
            this.getView().showErrorNotification(ResManager.loadKDString("已超出评估表评分限制范围：{0}~{1}。", "ConfirmEndConfirmMultiPlugin_9",
                    "opmc-epa-formplugin",
                    minscoreBig.stripTrailingZeros().toPlainString(),
                    maxscoreBig.stripTrailingZeros().toPlainString()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //权限校验
        String resultMsg = ListUtils.permCheck();
        // An empty message means the permission check passed; otherwise the operation is cancelled
        // and the message shown.
        if (!HRStringUtils.isEmpty(resultMsg)) {
            this.getView().showErrorNotification(resultMsg);
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only the confirm operation runs the end-confirm flow, but the changed flag is reset
        // after every operation.
        if ("confirm".equals(operateKey)) {
            // 结束确认处理
            this.endConfirmHandle();
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * 结束确认处理
     */
    private void endConfirmHandle() {
        List<Long> evalObjIdList = new ArrayList<>(10);
        // Reads the rows from the model's data entity, so the scores and levels the user edited
        // are used.
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            long actevalobjId = entry.getDynamicObject("actevalobj").getLong("id");
            evalObjIdList.add(actevalobjId);
        }
        // 查询考核对象
        ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        // Objects are queried again and indexed by id so that each row can find its own object.
        DynamicObject[] evalObjs = evaluationObjectDomainService.queryEvalObjWithScoreById(evalObjIdList);
        Map<Long, DynamicObject> evalObjIdMap = new HashMap<>(16);
        for (DynamicObject evalObj : evalObjs) {
            evalObjIdMap.put(evalObj.getLong("id"), evalObj);
        }

        DynamicObjectCollection evalObjCollection = new DynamicObjectCollection();
        DynamicObjectCollection setScoreRecordCollection = new DynamicObjectCollection();
        StringBuilder errorMsg = new StringBuilder();
        // A failing row is skipped but the loop continues, so every row's error is collected. Rows
        // are numbered from 1 in the message.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = (DynamicObject) entryEntity.get(i);
            long actevalobjId = entry.getDynamicObject("actevalobj").getLong("id");
            BigDecimal fsop = entry.getBigDecimal("fsop");
            String flop = entry.getString("flop");
            DynamicObject sumperflevel = entry.getDynamicObject("sumperflevel");
            String entryErrorMsg = this.mustInputValidate(fsop, flop, sumperflevel);
            if (!HRStringUtils.isEmpty(entryErrorMsg)) {
                //校验不通过
                errorMsg.append(ResManager.loadKDString("请输入第“{0}”行的“{1}”。", "ConfirmEndConfirmMultiPlugin_10", "opmc-epa-formplugin", String.valueOf(i + 1), entryErrorMsg));
                errorMsg.append("\r\n");
                continue;
            }
            Object reason = entry.get("reason");
            DynamicObject evalObj = evalObjIdMap.get(actevalobjId);
            //更新评估对象信息
            ListUtils.updateEvalObj(evalObj, fsop, flop, AssessNodeStatusEnum.END_CONFIRM);
            //生成评分记录
            ObjsetScoreRecordDomainService objsetScoreRecordDomainService = new ObjsetScoreRecordDomainService();
            // The score record is generated with the CONFIRMING node id, while the object itself
            // is updated with END_CONFIRM.
            DynamicObject objsetScoreRecord = objsetScoreRecordDomainService.generateObjsetScoreRecord(evalObj, fsop, flop, reason, AssessNodeStatusEnum.CONFIRMING.getNodeId());
            evalObjCollection.add(evalObj);
            setScoreRecordCollection.add(objsetScoreRecord);
        }
        // Any invalid row stops the whole batch before doEndConfirm, and all row errors are shown
        // in one notification, one line each.
        if (!HRStringUtils.isEmpty(errorMsg.toString())) {
            this.getView().showErrorNotification(errorMsg.toString());
            return;
        }
        //结束确认处理
        ListUtils.doEndConfirm(this.getView(), evalObjCollection, setScoreRecordCollection);

        this.getModel().setDataChanged(false);
        // The form closes only after doEndConfirm has run for a fully valid batch.
        this.getView().close();
    }

    protected String mustInputValidate(BigDecimal fsop, String flop, DynamicObject sumperflevel) {
        // Returns an empty string when the row passes. Otherwise it returns the missing field
        // labels joined by "、"; for example, a missing required score together with a missing
        // level gives both labels. A row whose sumperflevel is null never requires a level.
        StringBuilder errorMsg = new StringBuilder();

        // The score is required only when the fsop field metadata marks it as mustInput.
        boolean fsopIsMustInput = ((DecimalProp) this.getModel().getDataEntityType().getAllFields().get("fsop")).isMustInput();
        //如果该字段是开启必填的 且 输入值为空
        if (fsop == null && fsopIsMustInput) {
            errorMsg.append(ResManager.loadKDString("“综合绩效确认得分”", "ConfirmEndConfirmMultiPlugin_11", "opmc-epa-formplugin"));
        }
        //如果存在“综合绩效确认等级”字段 且 flop(整体绩效等级)字段值为空
        if (sumperflevel != null && HRStringUtils.isEmpty(flop)) {
            // 如果不为空，说明上述判断成立，说明第一个必填项没有输入。为了拼接显示错误，如果不为空，添加一个顿号
            if (errorMsg.length() != 0) {
                errorMsg.append("、");
            }
            errorMsg.append(ResManager.loadKDString("“综合绩效确认等级”", "ConfirmEndConfirmMultiPlugin_12", "opmc-epa-formplugin"));
        }
        return errorMsg.toString();
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Close handling is passed to ListUtils with this plugin as the callback and the flag
        // false.
        ListUtils.beforeClosed(e, this.getView(), this, false);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer closes the form; any other answer keeps it open with edits intact.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    //F7下拉框点击前处理
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Control source = (Control) beforeF7SelectEvent.getSource();
        if ("flopid".equals(source.getKey())){
            //整体绩效等级控件
            IEntryOperate entryOperate = (IEntryOperate)this.getView().getModel();
            //获取当前行号
            int row = entryOperate.getEntryCurrentRowIndex("entryentity");
            //获取该行的评估对象
            DynamicObject actevalobj = entryOperate.getEntryRowEntity("entryentity", row).getDynamicObject("actevalobj");
            //获取被考核人实际绩效等级Id
            Long cfPerfLevelId = actevalobj.getLong("cfloplevel.id");
            //只过滤出该绩效等级Id的等级信息
            QFilter filter = new QFilter("perflevel","=", cfPerfLevelId);
            // Limits the choices to levels whose perflevel equals the current row's actual level.
            // When the row has no actual level, the filter value is 0.
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        }
    }
}
