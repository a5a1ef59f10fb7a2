/*
 * Fills the read-only confirmation-result detail pages from the bound evaluation object. It sets
 * header labels for the activity and the person, embeds one child form per configured area of the
 * assessment form, and fills the summary area with performance scores and levels. Subclasses call
 * these protected methods from afterBindData, because every method reads the model's data entity;
 * the area and summary methods also take the assessment form record that the subclass has loaded.
 * Several methods hide the same summary controls under different rules and never make them visible
 * again, so a control hidden by one rule stays hidden. isShowApprovalRecord only returns a flag,
 * which the caller applies to the approval-record panel.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.info.mp.MpInfoHelper;

public class ConfirmEvalRecordBaseEdit extends HRDataBaseEdit {

    /**
     * Custom parameter key that showAreaEvaluationView sets to TRUE on every area form it embeds.
     */
    private static final String IS_FROM_CONFIRM = "isFromConfirm";

    /**
     * 人员信息设置
     */
    protected void setPersonInfo() {
        // Values are read through dotted reference paths on the bound entity, so this must run
        // after data binding; the stored head picture path is turned into a full URL before it is
        // set on the image.
        DynamicObject evalObj = this.getView().getModel().getDataEntity();

        // 人员信息
        Image headSculpture = this.getView().getControl("headsculpture");
        headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("person.headsculpture")));
        this.setLabelText("name", evalObj.getString("perffile.name"));
        this.setLabelText("number", evalObj.getString("perffile.billno"));
        // When the relation has no admin org name, both the label and its separator line are
        // hidden rather than left blank.
        String adminorgName = evalObj.getString("empposrel.adminorg.name");
        if (adminorgName != null) {
            this.setLabelText("adminorg", adminorgName);
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"adminorg", "adminorgline"});
        }

        String positonName = evalObj.getString("empposrel.position.name");
        // The position is shown only when a name exists and "position" is not in the not-shown
        // field set that ListUtils returns for the key 1L; otherwise the label and its line are
        // hidden.
        Set<String> showAreaNotShowFieldSet = ListUtils.getShowAreaNotShowFieldSet(this.getView(), 1L);
        if (positonName != null && !showAreaNotShowFieldSet.contains("position")) {
            this.setLabelText("position", positonName);
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"position", "positionline"});
        }
    }


    /**
     * 没有评估表单时清除提示信息
     * @param assessFormDyn
     */
    protected void personAreaTplHiddenWhileNoAssessForm(DynamicObject assessFormDyn){
        // Acts only when there is no assessment form; when a form exists, the name field's tips
        // are left as they are.
        if(assessFormDyn == null){
            // 清除姓名字段的提示
            IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            // Setting the tips property to null through the client view proxy removes the hover
            // tip from the name field.
            clientViewProxy.setFieldProperty("name", "tips", null);
        }
    }

    /**
     * 设置活动信息
     */
    protected void setActivityInfo() {
        // Expects the activity and assgroup references to be present; the group name is the
        // current-locale value of its multilingual name, while the activity name and period are
        // read as plain strings.
        DynamicObject activityDy = this.getModel().getDataEntity().getDynamicObject(("activity"));
        this.setLabelText("activitynamelab", activityDy.getString("name"));
        this.setLabelText("periodlab", activityDy.getString("period"));
        this.setLabelText("assgrouplab", this.getModel().getDataEntity().getDynamicObject("assgroup")
            .getLocaleString("name").getLocaleValue());
    }

    protected void setLabelText(String label, String text) {
        // Every label write goes through here, and a key that does not resolve to a control is
        // skipped silently, so pages that lack some labels can still share these methods.
        Label activityNameLab = this.getControl(label);
        if (activityNameLab != null) {
            activityNameLab.setText(text);
        }
    }


    /**
     * 区域信息展示
     * @param assessformDy
     */
    protected void showAreaEvaluationView(DynamicObject assessformDy) {
        DynamicObjectCollection areaEntry = this.getModel().getEntryEntity("areaentry");
        // With no area entries, nothing is embedded and the container metadata is not pushed
        // either.
        if (areaEntry == null || areaEntry.size() == 0) {
            return;
        }
        // Maps the area config id to its area instance row; Collectors.toMap throws
        // IllegalStateException if two rows carry the same areaconf id.
        Map<Long, DynamicObject> areaInsMap = areaEntry.stream().collect(Collectors.toMap(areaIns -> areaIns.getLong("areaconf"), Function.identity()));

        // Column container built fresh on each call; one child panel is added per area that passes
        // the checks below, and the whole layout is sent to the client after the loop.
        FlexPanelAp assTableFlex = new HRFlexPanelAp.Builder("asstableap")
            .setDirection("column")
            .setAlignItems("stretch")
            .setJustifyContent("flex-start")
            .setWrap(false)
            .setGrow(0)
            .setShrink(0)
            .build();

        DynamicObjectCollection areaConfEntry = assessformDy.getDynamicObjectCollection("areaconfentry");
        // 需要隐藏的区域
        Set<Long> notShowAreaSet = ListUtils.getNotShowAreaSet(this.getView());

        // Its lookup of the latest custom-area records is keyed by area config id, and the key 0L
        // serves as a fallback when a config has no record of its own.
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // 自定义区域的评估对象实例
        Map<Long, DynamicObject> areaConfRecordMap = APP_SERVICE.queryLastestCustomAreaRecordByEvalObjId((Long) this.getModel().getDataEntity().getPkValue());

        // The loop index names each child panel, so keys stay unique; skipped areas leave gaps,
        // for example asstableap0 and asstableap2 when the second config is skipped.
        for (int i = 0; i < areaConfEntry.size(); i++) {
            DynamicObject areaConf = areaConfEntry.get(i);
            DynamicObject areaReg = areaConf.getDynamicObject("areareg");
            Long areaRegId = areaReg.getLong("id");
            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
            Long areaInstanceId;
            // Custom areas take their instance id from the latest custom record, while all other
            // areas take the areains value of the matching area entry row.
            if (areaRegEnum == AreaRegEnum.CUSTOM_AREA) {
                DynamicObject customAreaEval = areaConfRecordMap.get(areaConf.getLong("areaconf"));
                if (ObjectUtils.isEmpty(customAreaEval)) {
                    // 未找到对应区域配置的记录时，取键为0的记录
                    customAreaEval = areaConfRecordMap.get(0L);
                    if (ObjectUtils.isEmpty(customAreaEval)) {
                        // When neither the config's own record nor the 0L record exists, the
                        // custom area gets no panel.
                        continue;
                    }
                }
                areaInstanceId = (Long) customAreaEval.getPkValue();
            } else {
                DynamicObject areaIns = areaInsMap.get(areaConf.getLong("areaconf"));
                areaInstanceId = areaIns.getLong("areains");
            }

            // The page id comes from the area registration and is reused below as the
            // close-callback action id.
            String formId = areaRegEnum.getEvalConfirmPageId();
            // 区域没有分录数据时不载入区域卡片
            if (isHiddenArea(formId, areaInstanceId)) {
                continue;
            }
            // 隐藏不展示的区域
            if (notShowAreaSet.contains(areaConf.getLong("areaconf"))) {
                continue;
            }
            // The panel key is both the container item and the target into which the child form is
            // shown.
            String assTableItem = "asstableap" + i;
            FlexPanelAp tableItemAp = new HRFlexPanelAp.Builder(assTableItem)
                .setShrink(0)
                .setGrow(0)
                .setBackColor("#ffffff")
                .build();

            // The panel is only added to the local container here; the client receives the
            // container layout in one update after the loop.
            assTableFlex.getItems().add(tableItemAp);
            BaseShowParameter showParameter = new BaseShowParameter();
            // 设置参数，并显示表单页面
            showParameter.setPkId(areaInstanceId);
            showParameter.setFormId(formId);
            // Each area opens in VIEW status inside its own panel, keyed by the instance id found
            // above.
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(assTableItem);
            showParameter.setCloseCallBack(new CloseCallBack(this, formId));
            // confid carries the area config id, and permMap is forwarded unchanged from this
            // page's own show parameter.
            showParameter.setCustomParam("confid", areaConf.getLong("areaconf"));
            showParameter.setCustomParam(IS_FROM_CONFIRM, Boolean.TRUE);
            showParameter.setCustomParam("permMap", this.getView().getFormShowParameter().getCustomParam("permMap"));
            setAssessFormParamInfo(assessformDy, showParameter);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }
        // Replaces the asstableap control with the rebuilt container, including all panels added
        // in the loop.
        this.getView().updateControlMetadata(assTableFlex.getKey(), assTableFlex.createControl());
    }

    private boolean isHiddenArea(String formId, Long areaInstanceId) {
        // Hides an area only when its entity has an entryentity property and either no record
        // exists for the id or that record's entryentity rows are empty; entities without that
        // property are always shown.
        boolean isHidden = false;
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create(formId);
        // An empty object is generated only to check whether the entity defines entryentity.
        if (serviceHelper.generateEmptyDynamicObject().containsProperty("entryentity")) {
            // Loads just the entryentity field of the record with the given id.
            DynamicObject tableItemDyn = serviceHelper.queryOne("entryentity", areaInstanceId);
            if (tableItemDyn == null) {
                isHidden = true;
            } else {
                DynamicObjectCollection entryEntitys = tableItemDyn.getDynamicObjectCollection("entryentity");
                if (ObjectUtils.isEmpty(entryEntitys)) {
                    isHidden = true;
                }
            }
        }

        return isHidden;
    }


    /**
     * 设置评估规则信息参数
     * @param assessFormDy
     * @param showParameter
     */
    protected void setAssessFormParamInfo(DynamicObject assessFormDy, BaseShowParameter showParameter) {
        // 评估规则ID
        showParameter.setCustomParam("ruleid", assessFormDy.getLong("id"));
        // 评分计算方式
        showParameter.setCustomParam("scorecalcway", assessFormDy.getString(("scorecalcway")));
        // Copies the rule settings into custom parameters under the same keys; scoresystem is
        // passed as its id, so the form must have a score system reference.
        showParameter.setCustomParam("evalway", assessFormDy.getString("evalway"));
        showParameter.setCustomParam("numaccuracy", assessFormDy.getString("numaccuracy"));
        showParameter.setCustomParam("scoresystem", assessFormDy.getDynamicObject("scoresystem").getLong("id"));
        showParameter.setCustomParam("scaletype", assessFormDy.getString("scaletype"));
        showParameter.setCustomParam("issupcalcsum", assessFormDy.getBoolean("issupcalcsum"));
        showParameter.setCustomParam("consistentwitharea", assessFormDy.getBoolean("consistentwitharea"));
    }


    /**
     * 展示综合区域
     * @param assessformDy
     */
    protected void showSumAreaView(DynamicObject assessformDy) {
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // Loads the summary configuration referenced by the form's sumconf id.
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessformDy.getLong("sumconf"));
        boolean isShowInFlow = sumConf.getBoolean("isshowinflow");
        // 隐藏综合区域
        this.getView().setVisible(isShowInFlow,new String[]{"sumareaflex","topsumareaap"});
        // When isshowinflow is false, both summary containers are hidden and nothing below runs,
        // so no label, tip or score is filled.
        if (!isShowInFlow) {
            return;
        }
        String areacustname = sumConf.getString("areacustname");
        Label sumareanamelab = this.getControl("sumareanamelab");
        sumareanamelab.setText(areacustname);
        DynamicObjectCollection fieldInfos = sumConf.getDynamicObjectCollection("entryentity");
        // Each configured summary field sets one label text, and a non-empty custom name wins over
        // the field's own name; "ose" writes labelap, "ole" writes labelap1, and other keys are
        // ignored.
        for (DynamicObject fieldInfo : fieldInfos) {
            DynamicObject filed = fieldInfo.getDynamicObject("areafield");
            String filedKey = filed.getString("number");
            String fieldCustName = fieldInfo.getString("fieldcustname");
            String fieldName = StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName;
            if (HRStringUtils.equals("ose",filedKey)) {
                Label labelap = this.getControl("labelap");
                labelap.setText(fieldName);
            } else if (HRStringUtils.equals("ole",filedKey)) {
                Label labelap = this.getControl("labelap1");
                labelap.setText(fieldName);
                // 不展示、不在确认列表页面且为当前用户本人时，隐藏绩效等级
                if (!fieldInfo.getBoolean("isshow") && !this.getView().getParentView().getPageId().contains("confirmlist")) {
                    if (ListUtils.isCurrentUser(this.getView().getModel().getDataEntity().getLong("person.id"))) {
                        this.getView().setVisible(Boolean.FALSE, new String[]{"bottomlopflex", "oseline", "toploplabel", "mposeline", "topmploplabel"});
                    }
                }
            }
        }
        String desc = sumConf.getString("description");
        // A non-empty description becomes a hover tip shown to the right of the area name, titled
        // with the custom area name.
        if (HRStringUtils.isNotEmpty(desc)) {
            String content = ResManager.loadKDString("描述：{0}", "ConfirmEvalRecordBaseEdit_0", "opmc-epa-formplugin", desc);
            Map<String,Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setTitle(new LocaleString(areacustname));
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setContent(new LocaleString(content));
            tips.setIconClassName("kdfont kdfont-gengduo2");
            tips.setPlace("right");

            props.put("tips",tips);
            // Pushes the tip as a tips property of the sumareanamelab control metadata.
            this.getView().updateControlMetadata("sumareanamelab", props);
        }
        DynamicObject sumperflevel = assessformDy.getDynamicObject("sumperflevel");
        // Without a summary performance level on the form, every level control of both layouts is
        // hidden.
        if (Objects.isNull(sumperflevel)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bottomlopflex", "oseline", "toploplabel", "mposeline", "topmploplabel"});
        }
        // 需要隐藏的字段
        Set<String> showAreaNotShowFieldSet = ListUtils.getShowAreaNotShowFieldSet(this.getView(), 5L);
        if(showAreaNotShowFieldSet != null && showAreaNotShowFieldSet.contains("ole")){
            this.getView().setVisible(Boolean.FALSE, new String[]{"bottomlopflex", "oseline", "toploplabel", "mposeline", "topmploplabel"});
        }
        if(showAreaNotShowFieldSet != null && showAreaNotShowFieldSet.contains("ose")){
            this.getView().setVisible(Boolean.FALSE, new String[]{"bottomsopflex", "oseline", "topsoplabel", "mposeline", "topmpsoplabel"});
        }
        // Runs after the hide rules above; it fills labels and can only hide more controls, never
        // show them again.
        this.setSopAndOle(assessformDy);
        // 顶级管理综合输出字段是否展示
        MpInfoHelper.topMpSumAreaApHandle(getView());
    }


    /**
     * 底层管理、顶级管理绩效分数、绩效等级
     * @param ruleDy
     */
    protected void setSopAndOle(DynamicObject ruleDy){
        // 获取管理可确认绩效分数
        BigDecimal cfsop = null;
        // An isnull flag overrides the stored decimal: when it is true, the score is treated as
        // absent and shown as "-", even if the column holds a value such as 0.
        boolean cfSopIsNull = this.getModel().getDataEntity().getBoolean("cfsopisnull");
        if (!cfSopIsNull) {
            cfsop = this.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.CFSOP.getCode());
        }

        // 获取管理计算绩效分数
        BigDecimal fsop = null;
        boolean fSopIsNull = this.getModel().getDataEntity().getBoolean("fsopisnull");
        if (!fSopIsNull) {
            fsop = this.getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.FSOP.getCode());
        }
        // The bottom values start as the confirmable score and level.
        BigDecimal bottomSop = cfsop;

        // 获取底层管理的管理可确认绩效等级
        String bottomLop = this.getModel().getDataEntity().getString(AssessScoreAbbrEnum.CFLOP.getCode());

        // 根据当前节点进行底层管理的绩效等级判断
        long assessNodeId = this.getModel().getDataEntity().getLong("assessnode.id");
        // On any node other than TO_BE_CONFIRMED, the bottom values switch to the calculated score
        // and level, so they equal the top values.
        if (assessNodeId != AssessNodeStatusEnum.TO_BE_CONFIRMED.getNodeId()) {
            bottomSop = fsop;
            bottomLop = this.getModel().getDataEntity().getString(AssessScoreAbbrEnum.FLOP.getCode());
        }

        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // Level combo items of the rule; a level is shown by the caption of the item whose value
        // matches, and a missing match or a null level gives "-".
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule((Long) ruleDy.getPkValue());
        String finalBottomLop = bottomLop;
        ComboItem comboItem = perfLevelItems.stream().filter(item -> HRStringUtils.equals(finalBottomLop, item.getValue())).findAny().orElse(null);
        String bottomLopStr = comboItem == null ? "-" : comboItem.getCaption().getLocaleValue();

        // stripTrailingZeros followed by toPlainString trims the decimals, so 85.50 shows as
        // "85.5" and 80.00 as "80" rather than "8E+1".
        this.setLabelText("bottomsoplabel", bottomSop != null ? bottomSop.stripTrailingZeros().toPlainString() : "-");
        this.setLabelText("bottomloplabel", bottomLopStr);

        // 获取顶级管理下综合输出绩效分数文本
        BigDecimal topSop = fsop;
        String topSopStr = topSop != null ? topSop.stripTrailingZeros().toPlainString() : "-";
        // 获取顶级管理下综合输出绩效等级
        String topLop = this.getModel().getDataEntity().getString(AssessScoreAbbrEnum.FLOP.getCode());
        ComboItem flopComboItem = perfLevelItems.stream()
            .filter(item -> HRStringUtils.equals(topLop, item.getValue()))
            .findAny()
            .orElse(null);
        String topLopStr = flopComboItem == null ? "-" : flopComboItem.getCaption().getLocaleValue();
        this.setLabelText("topsoplabel", topSopStr);
        this.setLabelText("toploplabel", topLopStr);
        this.setLabelText("topmpsoplabel", topSopStr);
        this.setLabelText("topmploplabel", topLopStr);

        // 绩效等级为空隐藏
        if(HRStringUtils.equals("-",bottomLopStr)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bottomlopflex" });
        }
        if(HRStringUtils.equals("-",topLopStr)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{ "oseline", "toploplabel", "mposeline", "topmploplabel" });
        }

        // 绩效分数为空隐藏
        if(bottomSop == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{ "bottomsopflex"});
        }
        if(topSop == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{ "oseline", "topsoplabel", "mposeline", "topmpsoplabel" });
        }
    }

    /**
     * 是否展示审批记录
     * @param evalObj
     * @return
     */
    protected boolean isShowApprovalRecord(DynamicObject evalObj) {
        // 非确认结果列表页面无需展示审批记录
        if(!this.getView().getParentView().getPageId().contains("confirmlist")){
            return false;
        }
        // 如果审批记录为空则隐藏
        List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(String.valueOf(evalObj.getLong("id")));
        if (ObjectUtils.isEmpty(allApprovalRecord)) {
            return false;
        }
        // 确认中但流程未在运行时不展示
        String nodeStatus = evalObj.getString("nodestatus");
        // While confirming, the record is shown only if a process for this id is still running.
        if (HRStringUtils.equals(AssessNodeStatusEnum.CONFIRMING.getStatus(), nodeStatus) && !WorkflowServiceHelper.inProcess(String.valueOf(evalObj.getLong("id")))) {
            return false;
        }
        // 流程中止不展示
        if (HRStringUtils.equals(AssessNodeStatusEnum.TERMINATE.getStatus(), nodeStatus)) {
            return false;
        }
        // 已确认或状态为空时查流程历史记录，最近一次结束类型为10时才展示
        if (HRStringUtils.equals(AssessNodeStatusEnum.CONFIRMED.getStatus(), nodeStatus) || HRStringUtils.isEmpty(nodeStatus)) {
            HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("wf_historicalprocesses");
            QFilter businessKeyFilter = new QFilter("businesskey", "=", String.valueOf(evalObj.getLong("id")));
            QFilter entitynumberFilter = new QFilter("entitynumber", "=", "epa_actevalobj_confirm");
            // Selects only endtype for this business key and the epa_actevalobj_confirm entity,
            // ordered by modifydate descending, so the row is the most recent process.
            DynamicObject historicalProcessesDyn = serviceHelper.queryOriginalOne("endtype", new QFilter[]{businessKeyFilter, entitynumberFilter}, "modifydate desc");
            // Shown only when that latest process's endtype equals "10"; with no history row, it
            // is hidden.
            if (historicalProcessesDyn == null || !"10".equals(historicalProcessesDyn.getString("endtype"))) {
                return false;
            }
        }
        return true;
    }
}
