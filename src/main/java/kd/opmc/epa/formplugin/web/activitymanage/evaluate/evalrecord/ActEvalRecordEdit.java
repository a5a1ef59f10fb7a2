/*
 * Shows a read-only evaluation record for one evaluated object. After data binding it either
 * closes at once, when the object never went through the evaluation flow, or fills the page.
 * Filling the page means the activity and person labels, one embedded view-mode result form per
 * assessment area that has data, the overall score and level, and one card per processed workflow
 * record. The assessment form's id, numaccuracy and scaletype are stored in the page cache during
 * afterBindData, because tabSelected later passes them to the modification-detail tab. Tab pages
 * load their child forms only when selected, and the evaldetailview operation opens the summary
 * record page as a modal dialog.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 评估记录编辑页面。
 */
public class ActEvalRecordEdit extends HRDataBaseEdit implements TabSelectListener {
    /**
     * Used only in showSumAreaView, to log which summary configuration decided the summary panels'
     * visibility.
     */
    private static final Log LOG = LogFactory.getLog(ActEvalRecordEdit.class);

    /**
     * Every operation passes through here, but only the evaldetailview key acts: it opens
     * epa_sumarearecord_dv for this record's activity and assessment form.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Compared with HRStringUtils.equals, so a null operate key simply matches nothing.
        String operateKey = args.getOperateKey();
        // 查看当前评估信息
        if (HRStringUtils.equals(operateKey, "evaldetailview")) {
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            // 获取当前评估模型
            APP_SERVICE.queryExecuteScheme(getModel().getDataEntity().getLong("activity.executescheme.id"));
            // 打开综合汇总模型评估界面
            BaseShowParameter showParameter = new BaseShowParameter();
            // The modal page gets no primary key; it finds its data only through the assessformId
            // and activityId custom parameters set below.
            showParameter.setFormId("epa_sumarearecord_dv");
            // 传递参数
            showParameter.setCustomParam("assessformId", getModel().getDataEntity().getLong("activity.assessform.id"));
            showParameter.setCustomParam("activityId", getModel().getDataEntity().getLong("activity.id"));

            // 设置弹出类型--是弹出页面还是在此页面显示：inlayout还是Modal
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * The order of steps matters: the page-cache writes must come before the user can switch to
     * tabpageap1, and each later helper reads values set on the model or view by the platform's
     * data binding.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 手动转入和免参与评估的对象没有评估记录，直接提示并关闭本界面
        String evalFinishType = (String) getModel().getValue("evalfinishtype");
        // Both finish types mean the object skipped the workflow, so no evaluation record exists
        // to display.
        if (HRStringUtils.equals(EvalfinishtypeEnum.HANDWORK_INPUT.getType(), evalFinishType)
                || HRStringUtils.equals(EvalfinishtypeEnum.NOPART_EVAL.getType(), evalFinishType)) {
            // The tip is raised on the parent view because this view is about to close;
            // sendFormAction then pushes the parent's queued actions so the tip still reaches the
            // client.
            this.getView().getParentView()
                    .showTipNotification(ResManager.loadKDString("当前评估对象未参与评估流程，没有评估记录。",
                            "ActEvalRecordEdit_0", "opmc-epa-formplugin"));
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        } else {

            // 获取当前评估形式
            Long assessFormId = getModel().getDataEntity().getLong("activity.assessform.id");
            // Stored as text in the page cache so tabSelected can forward it to
            // epa_complete_evalmodinfo without querying the model again.
            this.getPageCache().put("assessform.id", String.valueOf(assessFormId));

            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            // This assessment form object is the one source for the area layout, precision,
            // rounding type, score system and summary configuration used by all the helpers below.
            DynamicObject assessformDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);
            this.getPageCache().put("numaccuracy", assessformDy.getString("numaccuracy"));
            this.getPageCache().put("scaletype", assessformDy.getString("scaletype"));
            // 获取当前评估方案
            DynamicObject executeScheme = APP_SERVICE
                    .queryExecuteScheme(getModel().getDataEntity().getLong("activity.executescheme.id"));
            // 活动信息设置
            setActivityInfo(executeScheme, assessformDy);
            setPersonInfo();
            showEvaluationView(assessformDy);
            // 显示流程进度信息
            showProcessInfoView();
            // 隐藏allowexceedap面板
            showAllowexceed(assessformDy);
            // 修改明细记录
            showUpdateDetail();
            //设置标题
            this.getView().setFormTitle(
                    new LocaleString(ResManager.loadKDString("“{0}”的评估记录详情页", "ActEvalRecordEdit_1",
                            "opmc-epa-formplugin", getModel().getDataEntity().getString("person.name"))));
        }
    }


    /**
     * Hides the modification-detail tab (tabpageap1) unless at least one score record exists for
     * this object at an evaluation-process node. Only ids are queried because only the existence
     * of a record matters.
     */
    private void showUpdateDetail() {
        Long evalObjId = getModel().getDataEntity().getLong("id");

        QFilter qFilter = new QFilter("actevalobj", "=", evalObjId);
        // NodeTabMapEnum.EVAL_PROCESS supplies the node ids; an "in" filter matches a record at
        // any one of them.
        QFilter nodeFilter = new QFilter("assessnode", "in", NodeTabMapEnum.EVAL_PROCESS.getNodeId());

        ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE = new ObjsetScoreRecordDomainService();
        DynamicObject[] objSetScoreRecords = OBJSET_SCORERECORD_ENTITY_SERVICE.query("id",
                new QFilter[] { qFilter, nodeFilter });
        // A null result and an empty array are treated alike, so the tab is hidden in either case.
        if (null == objSetScoreRecords || objSetScoreRecords.length <= 0) {
            this.getView().setVisible(Boolean.FALSE, "tabpageap1");
        }
    }

    /**
     * 隐藏allowexceedap面板
     * 
     * @param assessformDy
     */
    private void showAllowexceed(DynamicObject assessformDy) {
        // The panel is always hidden, whatever the assessment form holds.
        this.getView().setVisible(Boolean.FALSE, "allowexceedap");
    }

    /**
     * 设置流程显示界面。
     * 
     */
    private void showProcessInfoView() {
        // The tabap control must exist; making tabpageap active makes the process tab the default
        // view.
        Tab tab = this.getControl("tabap");
        // 默认打开审批流详情tab页
        tab.activeTab("tabpageap");
    }

    /**
     * 设置当前被评对象的信息。
     * 
     */
    private void setPersonInfo() {
        DynamicObject evalObj = this.getView().getModel().getDataEntity();
        Image headSculpture = this.getView().getControl("headsculpture");
        // The stored head-sculpture value is turned into a full image URL by HRImageUrlUtil before
        // it is given to the Image control.
        headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("person.headsculpture")));
        // 姓名
        setLabelText("name", evalObj.getString("perffile.name"));
        // 工号
        setLabelText("number", evalObj.getString("person.number"));
        // 所属行政组织
        String adminorgName = evalObj.getString("empposrel.adminorg.name");
        // When the object has no administrative organisation, the label and its separator line are
        // hidden together so that no empty row is left.
        if (adminorgName != null) {
            setLabelText("adminorg", adminorgName);
        } else {
            this.getView().setVisible(Boolean.FALSE, "adminorg", "adminorgline");
        }
        // 岗位
        String positonName = evalObj.getString("empposrel.position.name");
        // Handled the same way as the organisation: when there is no position, both the label and
        // positionline are hidden.
        if (positonName != null) {
            setLabelText("position", positonName);
        } else {
            this.getView().setVisible(Boolean.FALSE, "position", "positionline");
        }
    }

    /**
     * 展示评估界面。
     * 
     * @param assessformDy
     *            评估形式
     */
    private void showEvaluationView(DynamicObject assessformDy) {
        // 显示分区评估界面
        showAreaEvaluationView(assessformDy);
        // 显示综合汇总评估界面
        showSumAreaView(assessformDy);
    }

    /**
     * 活动信息设置。
     * 
     * @param executeSchemeDy
     *            评估模型
     * @param assessformDy
     *            评估形式
     */
    private void setActivityInfo(DynamicObject executeSchemeDy, DynamicObject assessformDy) {

        // Assumes the activity reference is filled; the scheme and form objects come already
        // loaded from afterBindData.
        DynamicObject activityDy = this.getModel().getDataEntity().getDynamicObject("activity");

        // 活动名称
        setLabelText("activitynamelab", activityDy.getString("name"));
        // 周期
        setLabelText("periodlab", activityDy.getString("period"));
        // 评估范围
        setLabelText("assessscopelab", executeSchemeDy.getString("assessscope.name"));
        // 积分制
        setLabelText("scoresystemlab", assessformDy.getString("scoresystem.name"));
        // 评分计算方式
        setLabelText("scorecalcwaylab",
                ScoreCalcWayEnum.getScoreCalcWay(assessformDy.getString("scorecalcway")).getText());
    }

    /**
     * 展示评估界面,无有效实例数据则隐藏分区评估界面。
     * 
     * @param assessformDy
     *            评估形式
     */
    private void showAreaEvaluationView(DynamicObject assessformDy) {
        // 被评对象评估分区实例单据体
        DynamicObjectCollection areaEntry = this.getModel().getEntryEntity("areaentry");

        // 使用Stream API将集合转换为Map
        Map<Long, DynamicObject> areaInsMap = areaEntry.stream().collect(
                Collectors.toMap(areaIns -> areaIns.getLong("areaconf"), // 键：areaconf字段的值
                        Function.identity() // 值：DynamicObject本身
                ));

        // The root container is a single non-wrapping column. One placeholder panel per shown area
        // is appended to it, and it is pushed to the client once, after the loop.
        FlexPanelAp assTableFlex = new HRFlexPanelAp.Builder("asstableap").setDirection("column")
                // 设置副轴对齐：水平方向对齐方式
                .setAlignItems("stretch")
                // 设置主轴对齐：垂直方向对齐方式
                .setJustifyContent("flex-start").setWrap(false).setGrow(0).setShrink(0).build();
        // 评估形式单据体
        DynamicObjectCollection areaConfEntry = assessformDy.getDynamicObjectCollection("areaconfentry");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // 遍历评估形式
        for (int i = 0; i < areaConfEntry.size(); i++) {
            DynamicObject areaConf = areaConfEntry.get(i);
            // 判断当前评估分区是否显示
            DynamicObject areaReg = areaConf.getDynamicObject("areareg");
            Long areaRegId = (Long) areaReg.getLong("id");
            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
            Long areaInstanceId = null;
            // Custom areas are shown only if a latest custom record exists for this object and
            // area config. Built-in areas take their instance id from the matching areaentry row
            // and are skipped when that instance has no indicators.
            if (areaRegEnum == AreaRegEnum.CUSTOM_AREA) {
                // 自定义评估分区
                DynamicObject customAreaEval = APP_SERVICE.queryLastCustomAreaRecordByObj(
                        (Long) this.getModel().getDataEntity().getPkValue(), areaConf.getLong("areaconf"));
                if (ObjectUtils.isEmpty(customAreaEval)) {
                    continue;
                }
                areaInstanceId = (Long) customAreaEval.getPkValue();
            } else {
                // 内置评估分区
                DynamicObject areaIns = areaInsMap.get(areaConf.getLong("areaconf"));
                areaInstanceId = areaIns.getLong("areains");
                DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaInstanceId, areaRegEnum);
                if (indicatorDys == null || indicatorDys.length == 0) {
                    continue;
                }

            }
            // The placeholder is added to the container before showForm is called, because the
            // child form is targeted at this key.
            String assTableItem = "asstableap" + i;
            // 添加显示占位符
            FlexPanelAp tableItemAp = new HRFlexPanelAp.Builder(assTableItem).setShrink(0).setGrow(0)
                    .setBackColor("#ffffff").build();
            assTableFlex.getItems().add(tableItemAp);
            // Each area type has its own result page; it opens in view mode inside the
            // placeholder, with the instance id as its primary key.
            String formId = areaRegEnum.getEvalResultPageId();
            BaseShowParameter showParameter = new BaseShowParameter();
            // 主键
            showParameter.setPkId(areaInstanceId);
            // 表单标识
            showParameter.setFormId(formId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(assTableItem);
            // The close callback uses the child's form id as its action id, so each area type's
            // close can be told apart.
            showParameter.setCloseCallBack(new CloseCallBack(this, formId));
            // 传递参数
            showParameter.setCustomParam("confid", areaConf.getLong("areaconf"));
            // 传递评估形式参数，用于计算评估表格最高最低分
            setAssessFormParamInfo(assessformDy, showParameter);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);

        }


        // Replaces the asstableap control's layout with every placeholder collected in the loop,
        // so the area forms shown above have containers to render into.
        this.getView().updateControlMetadata(assTableFlex.getKey(), assTableFlex.createControl());
    }

    /**
     * 设置Label的文本内容。
     * 简化获取Label控件和设置文本的重复代码。
     * 
     * @param label
     *            Label控件的标识符
     * @param text
     *            要设置的文本内容
     */
    private void setLabelText(String label, String text) {
        // The key must belong to a Label control on this form; the text goes to the client as set,
        // including null.
        Label activityNameLab = this.getControl(label);
        activityNameLab.setText(text);
    }

    /**
     * 展示综合汇总评估界面。
     * 
     * @param assessformDy
     *            评估形式
     */
    private void showSumAreaView(DynamicObject assessformDy) {
        // Loads the summary configuration that the assessment form's sumconf field points to; its
        // isshowinflow flag controls the whole summary section.
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // 综合汇总分区配置实例
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessformDy.getLong("sumconf"));
        boolean isShowInFlow = sumConf.getBoolean("isshowinflow");

        LOG.info("showSumAreaView info : {}", "formId:" + assessformDy.getPkValue() + " | sumConfId:"
                + sumConf.getPkValue() + " | isShowInFlow:" + isShowInFlow);
        // Both summary panels take the flag's value, and when it is false nothing else is queried
        // or filled.
        this.getView().setVisible(isShowInFlow, "sumareaflex", "topsumareaap");
        if (!isShowInFlow) {
            return;
        }
        // 查询综合汇总评估记录
        DynamicObject[] sumAreaEvalRecords = APP_SERVICE
                .querySumAreaEvalRecord(this.getModel().getDataEntity().getLong("id"));

        // 整体评估
        setSopAndOle(assessformDy, sumConf);

        showSumAreaEvalRecordView(assessformDy, sumAreaEvalRecords, sumConf);

        // A non-empty description becomes a hover tip to the right of the summary name label,
        // titled with the area's custom name.
        String desc = sumConf.getString("description");
        if (HRStringUtils.isNotEmpty(desc)) {
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setTitle(new LocaleString(sumConf.getString("areacustname")));
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setContent(new LocaleString(desc));
            tips.setIconClassName("kdfont kdfont-gengduo2");
            tips.setPlace("right");
            props.put("tips", tips);
            this.getView().updateControlMetadata("sumareanamelab", props);
        }
    }

    /**
     * 设置整体评估。
     * 
     * @param ruleDy
     *            评估规则
     * @param sumConf
     *            综合汇总配置
     */
    private void setSopAndOle(DynamicObject ruleDy, DynamicObject sumConf) {
        // numaccuracy is the number of decimal places and scaletype selects the rounding mode
        // passed to setScale. For example, if the mode is BigDecimal.ROUND_HALF_UP and the
        // accuracy is 2, a stored score of 87.456 shows as 87.46.
        int numAccuracy = ruleDy.getInt("numaccuracy");
        int roundingMode = ScalaTypeEnum.get(ruleDy.getString("scaletype")).getType();
        // 设置分数
        BigDecimal sop = this.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.SOP.getCode())
                .setScale(numAccuracy, roundingMode);
        setLabelText("topsoplabel", sop.toPlainString());
        setLabelText("bottomsoplabel", sop.toPlainString());
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // 获取绩效等级项
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule((Long) ruleDy.getPkValue());
        // 设置绩效等级
        String lop = this.getModel().getDataEntity().getString(AssessScoreAbbrEnum.LOP.getCode());
        ComboItem comboItem = perfLevelItems.stream()
                .filter(item -> HRStringUtils.equals(lop, item.getValue())).findAny().orElse(null);
        String lopStr = comboItem == null ? "" : comboItem.getCaption().getLocaleValue();
        setLabelText("toploplabel", lopStr);
        setLabelText("bottomloplabel", lopStr);
        // 判断是否显示绩效分数和绩效等级
        DynamicObjectCollection filedEntry = sumConf.getDynamicObjectCollection("entryentity");
        // The summary configuration rows are looked up by field number; a missing row counts as
        // not shown.
        DynamicObject oseFiledInfo = filedEntry.stream().filter(
                filedInfo -> HRStringUtils.equals("ose",
                        filedInfo.getDynamicObject("areafield").getString("number")))
                .findFirst().orElse(null);
        boolean isExistOse = oseFiledInfo != null && oseFiledInfo.getBoolean("isshow");
        DynamicObject oleFiledInfo = filedEntry.stream().filter(
                filedInfo -> HRStringUtils.equals("ole",
                        filedInfo.getDynamicObject("areafield").getString("number")))
                .findFirst().orElse(null);
        // The level is shown only when its field is configured as shown and a caption was found,
        // so a level code with no matching item never appears.
        boolean isExistOLe = (oleFiledInfo != null && oleFiledInfo.getBoolean("isshow"))
                && HRStringUtils.isNotEmpty(lopStr);
        this.getView().setVisible(isExistOse, "bottomsopflex", "topsoplabel");
        this.getView().setVisible(isExistOLe, "bottomlopflex", "toploplabel");
        // The separator between score and level appears only when both are visible.
        this.getView().setVisible(isExistOse && isExistOLe, "oseline");
    }

    /**
     * 设置综合汇总评估记录。
     * 
     * @param ruleDy
     *            评估规则
     * @param sumAreaEvalRecords
     *            综合汇总评估记录
     * @param sumConf
     *            综合汇总配置
     */
    private void showSumAreaEvalRecordView(DynamicObject ruleDy, DynamicObject[] sumAreaEvalRecords,
            DynamicObject sumConf) {
        // 筛选出已处理的记录
        List<DynamicObject> recordList = Arrays.stream(sumAreaEvalRecords).filter(
                record -> StringUtils.equals(record.getString("flowrutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode()))
                .collect(Collectors.toList());

        // The rows are kept only if their workflow task status is PROCESSED, so pending or other
        // tasks never produce a card.
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();

        // 获取当前评估形式
        Long assessFormId = getModel().getDataEntity().getLong("activity.assessform.id");

        // This form object is queried again only to get the activity_id needed for the per-node
        // overall lookup below.
        DynamicObject assessformDy = APP_SERVICE.queryAssessForm(assessFormId);
        // 初始化评估记录数据
        DynamicObjectCollection sumRecordEntry = EvalResultViewUtils.initRecordEntryData(this.getView(), ruleDy,
                recordList);

        // When no entry rows are built, the record panels stay visible only if processed records
        // existed; with no processed records, they are hidden.
        if (ObjectUtils.isEmpty(sumRecordEntry)) {
            this.getView().setVisible(!ObjectUtils.isEmpty(recordList), "recordopap", "sumarearecordap");
            return;
        }
        CardEntry sumRecordCard = this.getControl("sumrecordentry");

        DynamicObjectCollection filedEntry = sumConf.getDynamicObjectCollection("entryentity");
        // 判断是否存在相同的工作流节点，有相同的只显示一个
        Map<Long, Boolean> nodeIdMap = sumRecordEntry.stream().collect(Collectors
                .toMap(recordRow -> recordRow.getLong("flowrunode.id"), recordRow -> Boolean.TRUE, (oldValue, newValue) -> oldValue));
        ActEvalObjOverallDomainService actEvalObjOverallDomainService = new ActEvalObjOverallDomainService();
        Map<String, Object> oseMapDetail = new HashMap<>(16);
        for (int i = 0; i < sumRecordEntry.size(); i++) {
            Long nodeId = sumRecordEntry.get(i).getLong("flowrunode.id");
            // The first card of each node shows the node information and marks the node as seen;
            // later cards for that node hide it. For nodes A, A, B, card 1 hides nodeinfoap and
            // cards 0 and 2 show it.
            if (nodeIdMap.get(nodeId)) {
                nodeIdMap.put(nodeId, Boolean.FALSE);
            } else {
                sumRecordCard.setChildVisible(false, i, "nodeinfoap");
            }
            // The evaluation-detail heading appears on the first card only.
            sumRecordCard.setChildVisible(i == 0, i, "evaldetaillab");
            // 先隐藏评估字段和跨节点标签
            sumRecordCard.setChildVisible(false, i, "oseap", "oleap", "evalap", "iscrosslab");
            // 节点权重为空时隐藏
            EvalResultViewUtils.hideFieldIfNull(sumRecordCard, sumRecordEntry, i, "nodeweight");
        }
        // Each configured summary field is handled for every card. The panel key is the field
        // number plus "ap" (for example, ole gives oleap), so the field numbers must match the
        // card panel keys.
        for (DynamicObject filedInfo : filedEntry) {
            DynamicObject filed = filedInfo.getDynamicObject("areafield");
            String filedKey = filed.getString("number");
            boolean isShow = filedInfo.getBoolean("isshow");
            int size = sumRecordEntry.size();
            for (int i = 0; i < size; i++) {
                // 是否是跨节点
                boolean isCross = sumRecordEntry.get(i).getBoolean("flowrunode.iscrossnode");
                Long nodeId = sumRecordEntry.get(i).getLong("flowrunode.id");

                // The overall-display settings are looked up by the row's workflow node and the
                // activity; an empty result leaves the ose panel hidden.
                oseMapDetail = actEvalObjOverallDomainService.querySumMapByRunnode(nodeId, assessformDy.getLong("activity_id"));
                if (isCross) {
                    sumRecordCard.setChildVisible(Boolean.FALSE, i, "evalinfoap");
                    sumRecordCard.setChildVisible(Boolean.TRUE, i, "iscrosslab");
                } else {
                    if (HRStringUtils.equals(filedKey, "ose")) {
                        // 只有配置时显示
                        if (oseMapDetail.size() > 0) {
                            // The ose value is expected to be a map that holds a fielddisplayitem
                            // Boolean; the score is shown only when both that item and the
                            // configured isshow flag are true.
                            Map<String, Boolean> oseMap = (Map<String, Boolean>) oseMapDetail.get("ose");
                            Boolean oseDisplayItem = oseMap.get("fielddisplayitem");
                            sumRecordCard.setChildVisible(isShow && oseDisplayItem, i, filedKey + "ap");
                        }
                    } else {
                        sumRecordCard.setChildVisible(isShow && Boolean.TRUE, i, filedKey + "ap");
                    }
                    // 绩效等级和评估判断为null时隐藏
                    if (isShow && (HRStringUtils.equals(filedKey, "ole")
                            || HRStringUtils.equals(filedKey, "eval"))) {
                        // For shown ole and eval fields, the panel is hidden again on any card
                        // where the value is null.
                        EvalResultViewUtils.hideFieldIfNull(sumRecordCard, sumRecordEntry, i, filedKey);
                    }
                }
            }
            // The caption label uses the key field number plus "lab". The custom name wins when it
            // is non-empty, otherwise the field's own name is used, and a full-width colon is
            // appended; if there is no such label, nothing is done.
            Label filedNameLab = this.getView().getControl(filedKey + "lab");
            if (filedNameLab != null) {
                String fieldCustName = filedInfo.getString("fieldcustname");
                String fieldName = StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName;
                filedNameLab.setText(fieldName + "：");
            }
        }

    }

    /**
     * 设置评估表单的一些属性
     * 
     * @param assessFormDy
     *            评估表单
     * @param showParameter
     *            弹窗参数
     */
    private void setAssessFormParamInfo(DynamicObject assessFormDy, BaseShowParameter showParameter) {
        // These rule settings are passed to each area result page, which uses them to compute its
        // highest and lowest scores. The score system reference must be filled, because its id is
        // read directly.
        showParameter.setCustomParam("ruleid", assessFormDy.getLong("id"));
        showParameter.setCustomParam("scorecalcway", assessFormDy.getString("scorecalcway"));
        showParameter.setCustomParam("evalway", assessFormDy.getString("evalway"));
        showParameter.setCustomParam("numaccuracy", assessFormDy.getString("numaccuracy"));
        showParameter.setCustomParam("scoresystem", assessFormDy.getDynamicObject("scoresystem").getLong("id"));
        showParameter.setCustomParam("scaletype", assessFormDy.getString("scaletype"));
        showParameter.setCustomParam("issupcalcsum", assessFormDy.getBoolean("issupcalcsum"));
        showParameter.setCustomParam("consistentwitharea", assessFormDy.getBoolean("consistentwitharea"));
    }

    /**
     * 注册监听器，当页面上的控件有事件触发时就会执行注册时指定的事件，如：点击、回车事件。
     * 
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Registering here is what makes tabSelected run when tabs in tabap are switched.
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap");
        // 监听tab标签切换事件
        tab.addTabSelectListener(this);
    }


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Only tabpageap and tabpageap1 react; each tab loads its child form into itself as a
        // container when it is selected.
        String tabKey = tabSelectEvent.getTabKey();
        if (HRStringUtils.equals("tabpageap", tabKey)) {
            // 打开流程详情页
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_evaluatingprocessnode");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("tabpageap");
            // The process page gets the workflow instance id from evalflowins, so that reference
            // must be filled on this object.
            parameter.setCustomParam("FLOW_RU_ID",
                    this.getModel().getDataEntity().getDynamicObject("evalflowins").getPkValue());
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        } else if (HRStringUtils.equals("tabpageap1", tabKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_complete_evalmodinfo");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("tabpageap1");
            parameter.setCustomParam("epa_actevalobj", this.getModel().getDataEntity().getLong("id"));
            // These three values were cached in afterBindData; if it returned early, the page
            // closed before any tab could be chosen.
            parameter.setCustomParam("assessform.id", this.getPageCache().get("assessform.id"));
            parameter.setCustomParam("numaccuracy", this.getPageCache().get("numaccuracy"));
            parameter.setCustomParam("scaletype", this.getPageCache().get("scaletype"));
            // 标识从评估记录页面调用
            parameter.setCustomParam("isEval", "1");
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }

    }

}
