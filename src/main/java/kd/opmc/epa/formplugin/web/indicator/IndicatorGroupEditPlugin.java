/*
 * Backs the indicator-group edit form: before binding it reads the assess form found through the
 * "activityid" custom parameter, fills the score-system labels and score range, and opens one
 * embedded child form per row of "indareaconfentry" inside generated flex containers. After
 * binding it relabels or hides the import, export and guide controls, depending on whether the
 * group is already in process or has only custom areas. Clicks lead to an import form, to a
 * template export that builds one parameter map per standard area row, or to a locale-keyed guide
 * form whose returned text is written back into the "indicatorguide" entry and saved. Most paths
 * stop quietly when "activityid" is empty or matches no assess form. Page ids are shared with
 * other pages through page caches.
 */
package kd.opmc.epa.formplugin.web.indicator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.indicator.imp.IndicatorImportService;
import kd.opmc.epa.business.domain.indicator.imp.entity.Result;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.utils.AssignIndicatorPageUtils;

/**
 * Keeps no fields besides the two control keys, so all state lives in the model, the view, its
 * custom parameters and its page caches.
 */
public class IndicatorGroupEditPlugin extends HRDataBaseEdit implements RowClickEventListener {

    /**
     * Key of the guide label: click opens the guide form for it, and afterBindData relabels it
     * when the group may only be viewed.
     */
    private static final String GUIDE_AP = "guideap";
    /**
     * Key of the export label, which is hidden together with the import label when every area is a
     * custom area.
     */
    private static final String EXPORTLAP = "exportlap";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three keys registered here are the only controls click reacts to.
        this.addClickListeners("imptlap1");
        this.addClickListeners("exportlap");
        this.addClickListeners("guideap");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The page two levels up is expected to host this one. When it is gone, the shown data is
        // stale, so the user is asked to close instead of any action running. The confirm carries
        // the "closeView" callback id handled in confirmCallBack.
        IFormView parentView = this.getView().getParentView().getParentView();
        if (parentView == null) {
            this.getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。", "IndicatorGroupEditPlugin_0", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            return;
        }
        Button source = (Button) evt.getSource();
        String key = source.getKey();
        // Import opens only after checkArea passes. When it fails, the click matches none of the
        // other keys and does nothing more.
        if ("imptlap1".equals(key) && checkArea()) {
            this.showIndicatorImportStartView();
        } else if (GUIDE_AP.equals(key)) {
            this.showIndicatorGuideView();
        } else if (EXPORTLAP.equals(key)) {
            // Export needs a permission on the "epa_activity" entity for the current user, checked
            // with the fixed permission item id passed here. Without it an error notification is
            // shown and no template is built.
            boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    "epa", "epa_activity", "37LTQSOQE94P");
            if (!hasPermission) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("无“执行过程管理”的权限，请联系管理员。", "IndicatorSingleEdit_12", "opmc-epa-formplugin", new Object[0])
                );
                return;
            }
            this.exportIndicators();
        }
    }

    /**
     * 显示指标指引
     */
    private void showIndicatorGuideView() {
        IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
        // When the group is already used by evaluation objects in process or distribution, the
        // read-only guide form opens in view status instead of the editable one.
        boolean notEdit = indicatorGroupApplicationService.isProcessOrDistrActevalObj(this.getModel().getDataEntity().getPkValue());
        FormShowParameter showParameter = new FormShowParameter();
        if (notEdit) {
            showParameter.setFormId("epa_indicatorguideview");
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setFormId("epa_indicatorguide");
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Both guide forms use the action id "epa_indicatorguide", so closedCallBack handles their
        // returns the same way.
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_indicatorguide"));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("indicatorguide");
        // Builds a map from locale id to guide text, one pair per entry row. Two rows with the
        // same locale leave only the later text. The map travels as JSON in the "indguide" custom
        // parameter.
        Map<String, Object> indGuide = Maps.newHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            indGuide.put(String.valueOf(dynamicObject.getString("locale.id")), dynamicObject.getString("indguide"));
        }
        showParameter.setHasRight(true);
        showParameter.setCustomParam("indguide", SerializationUtils.toJsonString(indGuide));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // An empty return, whatever the action id, ends here with no model change and no save.
        Object returnData = evt.getReturnData();
        if (HRObjectUtils.isEmpty(returnData)) {
            return;
        }
        String actionId = evt.getActionId();
        if ("epa_indicatorguide".equals(actionId)) {
            // The returned string is read as JSON mapping locale id to guide text, the same shape
            // that showIndicatorGuideView sends.
            Map<String, Object> localeContent = SerializationUtils.fromJsonString((String) returnData, Map.class);
            DynamicObjectCollection indicatorGuideEntry = this.getModel().getEntryEntity("indicatorguide");
            // With no existing rows, every returned pair becomes a new row. The batch is created
            // while the model is between beginInit and endInit.
            if (HRCollUtil.isEmpty(indicatorGuideEntry)) {
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                model.beginInit();
                TableValueSetter vs = new TableValueSetter();
                vs.addField("locale");
                vs.addField("indguide");
                for (Map.Entry<String, Object> entry : localeContent.entrySet()) {
                    vs.addRow(new Object[]{entry.getKey(), entry.getValue()});
                }
                model.batchCreateNewEntryRow("indicatorguide", vs);
                this.getView().updateView("indicatorguide");
                model.endInit();
            } else {
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                model.beginInit();
                DynamicObjectCollection entryEntity = model.getEntryEntity("indicatorguide");

                // Rows are updated in place only when the row count equals the map size and every
                // row's locale is a key of the map. Otherwise all rows are deleted and rebuilt
                // from the map. Example: rows for locales A and B and a returned map with A and C
                // have equal sizes. A is updated first, B is then found missing, and the entry is
                // rebuilt as A and C.
                boolean isEntryDiff = entryEntity.size() != localeContent.size();
                if (!isEntryDiff) {
                    for (DynamicObject entry : entryEntity) {
                        String localeId = entry.getString("locale.id");
                        if (localeContent.containsKey(localeId)) {
                            entry.set("indguide", localeContent.get(localeId));
                        } else {
                            isEntryDiff = true;
                        }
                    }
                }
                if (isEntryDiff) {
                    model.deleteEntryData("indicatorguide");
                    TableValueSetter vs = new TableValueSetter();
                    vs.addField("locale");
                    vs.addField("indguide");
                    for (Map.Entry<String, Object> entry : localeContent.entrySet()) {
                        vs.addRow(new Object[]{entry.getKey(), entry.getValue()});
                    }
                    model.batchCreateNewEntryRow("indicatorguide", vs);
                }
                this.getView().updateView("indicatorguide");
                model.endInit();
            }
            // Every non-empty guide return ends in a save of this form, whichever branch updated
            // the rows.
            this.getView().invokeOperation("save");
        }
    }

    /**
     * 检查区域
     */
    private boolean checkArea() {
        // The import check needs the "activityid" custom parameter and an assess form for it. If
        // either is missing it returns false without a message.
        String activityId = (String) this.getView().getFormShowParameter().getCustomParam("activityid");
        if (HRStringUtils.isEmpty(activityId)) {
            return false;
        }
        IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
        DynamicObject assessForm = indicatorGroupApplicationService.queryAssessFormByActivityId(Long.parseLong(activityId));
        if (assessForm == null) {
            return false;
        }
        String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
        // A group used by evaluation objects in process or distribution rejects import with a
        // message naming the group entity returned by AssignIndicatorPageUtils.
        if (indicatorGroupApplicationService.isProcessOrDistrActevalObj(this.getModel().getDataEntity().getPkValue())) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("存在制定对象引用了该“{0}”并已启动或完成了指标制定，不支持导入指标。", "IndicatorGroupEditPlugin_1", "opmc-epa-formplugin", new Object[]{groupName})
            );
            return false;
        }
        return true;
    }

    /**
     * 显示指标导入开始界面
     */
    private void showIndicatorImportStartView() {
        // A null parameter means no activity or assess form was found, and the click then does
        // nothing.
        FormShowParameter showParameter = this.getImportFormParamter();
        if (showParameter == null) {
            return;
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 导出指标
     */
    private void exportIndicators() {
        // Export reuses the import parameters for the group id, the numeric accuracy and the full
        // custom parameter set copied into each template map.
        FormShowParameter showParameter = this.getImportFormParamter();
        if (showParameter == null) {
            return;
        }
        Object indicatorgroupid = showParameter.getCustomParam("indicatorgroupid");
        // "numaccuracy" holds the assess form's string value and must be a whole-number string
        // here, since parseInt throws otherwise.
        Integer numAccuracy = Integer.parseInt((String) showParameter.getCustomParam("numaccuracy"));
        IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
        // The group is queried by id through the service rather than read from this form's model.
        DynamicObject dynamicObject = indicatorGroupApplicationService.queryIndicatorGroup(indicatorgroupid);
        DynamicObjectCollection areaConfEntry = dynamicObject.getDynamicObjectCollection("indareaconfentry");
        List<Map<String, Object>> param = new ArrayList<>(10);
        for (int i = 0; i < areaConfEntry.size(); i++) {
            Long confId = ((DynamicObject) areaConfEntry.get(i)).getLong("areaconf");
            Long areaInstanceId = ((DynamicObject) areaConfEntry.get(i)).getLong("areainstance");
            DynamicObject areaReg = ((DynamicObject) areaConfEntry.get(i)).getDynamicObject("area");
            Long areaRegId = areaReg.getLong("id");
            // Only normal, plus-minus and attach areas get a template map. Custom and other areas
            // are skipped, so a group with only custom areas sends an empty list.
            if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)
                    || areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)
                    || areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
                // IndAreaRegEnum supplies the indicator entity and the area-conf entity for the
                // area, which the map carries as "entityName" and "entityConf".
                IndAreaRegEnum indAreaRegEnum = IndAreaRegEnum.get(areaRegId);
                Map<String, Object> map = new HashMap<>(16);
                map.put("confid", confId);
                map.put("arearegid", areaRegId);
                map.put("entityName", indAreaRegEnum.getAreaIndEntity());
                map.put("entityConf", indAreaRegEnum.getAreaConfEntity());
                map.put("areaInsId", areaInstanceId);
                map.put("numaccuracy", numAccuracy);
                // Setting "processtype" before the snapshot makes each map's "pageCustomParams"
                // copy show the export mode. The same value is written on every pass.
                showParameter.setCustomParam("processtype", "exporttype");
                map.put("pageCustomParams", new JSONObject(showParameter.getCustomParams()));
                param.add(map);
            }
        }
        // On success the result data is the download url. On failure its message is shown and
        // nothing downloads.
        Result result = IndicatorImportService.genTemplate(param);
        if (result.isSuccess()) {
            String url = (String) result.getData();
            this.getView().download(url);
        } else {
            this.getView().showErrorNotification(result.getMsg());
        }
    }

    /**
     * Gathers the score-system id, score bounds, calculation way and numeric accuracy from the
     * activity's assess form, adds this group's primary key, and marks the import as a group
     * import with "isgroup". Returns null when "activityid" is empty or matches no assess form.
     */
    private FormShowParameter getImportFormParamter() {
        FormShowParameter showParameter = new FormShowParameter();
        String activityId = (String) this.getView().getFormShowParameter().getCustomParam("activityid");
        if (HRStringUtils.isEmpty(activityId)) {
            return null;
        }
        IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
        DynamicObject assessForm = indicatorGroupApplicationService.queryAssessFormByActivityId(Long.parseLong(activityId));
        if (assessForm == null) {
            return null;
        }
        // Bounds are passed here as BigDecimal values, while showIndAreaView writes them to the
        // model through getLong.
        DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
        Long scoresystemId = scoresystem.getLong("id");
        String scoreCalcway = assessForm.getString("scorecalcway");
        BigDecimal maxScore = scoresystem.getBigDecimal("maxscore");
        BigDecimal minScore = scoresystem.getBigDecimal("minscore");
        showParameter.setFormId("epa_indicatorimportstart");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("scoresystemid", scoresystemId);
        showParameter.setCustomParam("indicatorgroupid", this.getModel().getDataEntity().getPkValue());
        showParameter.setCustomParam("numaccuracy", assessForm.getString("numaccuracy"));
        showParameter.setCustomParam("scorecalcway", scoreCalcway);
        showParameter.setCustomParam("maxscore", maxScore);
        showParameter.setCustomParam("minscore", minScore);
        // 区分是指标组进行导入
        showParameter.setCustomParam("isgroup", true);
        return showParameter;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.showIndAreaView();
        // Stores this page's id in the parent page cache under "indicatorgroupeditpageid", making
        // it available to anything holding the parent view.
        this.getView().getParentView().getPageCache().put("indicatorgroupeditpageid", getView().getPageId());
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
        // For a group already in process or distribution, the guide label reads as a view action
        // and the import label is hidden. Export stays visible unless every area is custom.
        if (indicatorGroupApplicationService.isProcessOrDistrActevalObj(this.getModel().getDataEntity().getPkValue())) {
            Label guideLabel = this.getView().getControl(GUIDE_AP);
            guideLabel.setText(ResManager.loadKDString("查看指标填写指引", "IndicatorGroupEditPlugin_2", "opmc-epa-formplugin", new Object[0]));
            this.getView().setVisible(false, "imptlap1");
        }
        // 如果所有区域都是自定义区域,则不可见按钮
        if (this.isAllCustomArea()) {
            // An empty area entry also counts as all custom, so both labels are hidden then too.
            this.getView().setVisible(false, "imptlap1", "exportlap");
        }
    }

    /**
     * 显示指标组下对应的区域页面
     */
    private void showIndAreaView() {
        // Runs from beforeBindData, so the embedded area forms and their containers exist when the
        // form first shows. It returns without changing anything when no activity or assess form
        // is found.
        DynamicObject billObj = this.getModel().getDataEntity(true);
        String activityId = (String) this.getView().getFormShowParameter().getCustomParam("activityid");
        if (HRStringUtils.isEmpty(activityId)) {
            return;
        }
        IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
        DynamicObject assessForm = indicatorGroupApplicationService.queryAssessFormByActivityId(Long.parseLong(activityId));
        if (assessForm == null) {
            return;
        }
        DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
        String scoreCalcway = assessForm.getString("scorecalcway");
        long maxscore = scoresystem.getLong("maxscore");
        long minscore = scoresystem.getLong("minscore");
        String scoreSystemName = scoresystem.getString("name");
        Label scoreSystemLabel = getControl("scoresystem");
        Label scoreCalcWayLabel = getControl("scorecalcway");
        scoreSystemLabel.setText(scoreSystemName);
        // ScoreCalcWayEnum maps the stored calculation way to the display text for the label.
        scoreCalcWayLabel.setText(ScoreCalcWayEnum.getScoreCalcWay(scoreCalcway).getText());
        this.getModel().setValue("maxscore", maxscore);
        this.getModel().setValue("minscore", minscore);

        DynamicObjectCollection areaConfEntry = billObj.getDynamicObjectCollection("indareaconfentry");
        //动态区域默认加载容器
        FlexPanelAp areaFlex = new HRFlexPanelAp.Builder("areaflex").setDirection("column").setAlignItems("stretch")
                .setJustifyContent("flex-start").setWrap(false).setGrow(0).setShrink(1).build();
        // Entry row i gets its own container "areaitemflex" + i inside "areaflex", and the child
        // form for that row opens in it. Rows whose area is none of the four known kinds still get
        // an empty container.
        List<String> normAreaPageIds = new ArrayList<>(10);
        for (int i = 0; i < areaConfEntry.size(); i++) {
            //给每个区域分别设置一个worker工作容器
            String areaItem = "areaitemflex" + i;
            FlexPanelAp tableItemAp = new HRFlexPanelAp.Builder(areaItem).setGrow(0).setShrink(1).build();
            areaFlex.getItems().add(tableItemAp);
            Long confId = ((DynamicObject) areaConfEntry.get(i)).getLong("areaconf");
            Long areaInstanceId = ((DynamicObject) areaConfEntry.get(i)).getLong("areainstance");
            DynamicObject areaReg = ((DynamicObject) areaConfEntry.get(i)).getDynamicObject("area");
            Long areaRegId = areaReg.getLong("id");
            // 正常-指标组件
            if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
                String pageId = this.showAreaInstanceView(assessForm, areaItem, confId, areaInstanceId,
                        "epa_genareainstance");
                // Only page ids of normal indicator areas are collected and cached as a JSON array
                // under "normareapageids".
                normAreaPageIds.add(pageId);
            } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
                // 加减分-指标组件
                this.showAreaInstanceView(assessForm, areaItem, confId, areaInstanceId, "epa_addsubareains");
            } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
                // 附加-指标组件
                this.showAreaInstanceView(assessForm, areaItem, confId, areaInstanceId, "epa_attachareains");
            } else if (areaRegId.equals(AssessRuleConstants.CUSTOM_AREA_PK)) {
                //自定义分组;
                this.showAreaInstanceView(assessForm, areaItem, confId, areaInstanceId, "epa_customareag");
            }
        }
        this.getView().getPageCache().put("normareapageids", JSON.toJSONString(normAreaPageIds));
        // The container tree reaches the client only after the loop, replacing the metadata of
        // "areaflex" with one child per area row.
        this.getView().updateControlMetadata(areaFlex.getKey(), areaFlex.createControl());
    }

    /**
     * 显示区域实例页面
     */
    private String showAreaInstanceView(DynamicObject ruleDy, String areaItem, Long confId, Long areaInstanceId, String pageId) {

        // Opens one area form embedded in the given container, with this form's status and the
        // area instance as primary key. The close callback uses the form id as its action id. The
        // new page id is returned so callers can track the embedded page.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(pageId);
        showParameter.setStatus(getView().getFormShowParameter().getStatus());
        showParameter.setPkId(areaInstanceId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(areaItem);
        showParameter.setCloseCallBack(new CloseCallBack(this, pageId));
        showParameter.setCustomParam("confid", confId);

        // 指标权重控制
        boolean isIndWeightCtrl = HRStringUtils.equals(ruleDy.getString("areaweightctrl"), "10")
                && HRStringUtils.equals(ruleDy.getString("indweightctrl"), "20");

        // isIndWeightCtrl is true only when the assess form's "areaweightctrl" equals "10" and its
        // "indweightctrl" equals "20".
        showParameter.setCustomParam("isIndWeightCtrl", isIndWeightCtrl);
        showParameter.setCustomParam("scorecalcway", ruleDy.getString("scorecalcway"));
        showParameter.setCustomParam("consistentwitharea", ruleDy.getString("consistentwitharea"));
        showParameter.setCustomParam("evalway", ruleDy.getString("evalway"));
        showParameter.setCustomParam("numaccuracy", ruleDy.getString("numaccuracy"));
        showParameter.setCustomParam("evasumlimit", ruleDy.getString("evasumlimit"));
        // limitmaxratio is sent as a string only when set. Otherwise the key is left out.
        if (ruleDy.getBigDecimal("limitmaxratio") != null) {
            showParameter.setCustomParam("limitmaxratio", ruleDy.getBigDecimal("limitmaxratio").toString());
        }
        showParameter.setCustomParam("indicatorgroup", this.getModel().getDataEntity().getPkValue());
        // Reads the id of the assess form's score system and passes it as "scoresystem".
        showParameter.setCustomParam("scoresystem", ruleDy.getDynamicObject("scoresystem").getLong("id"));
        this.getView().showForm(showParameter);
        return showParameter.getPageId();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        args.getProperty().getName();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the "closeView" confirm raised by click is handled here.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Closing the parent and then sending its form action pushes the close to the client.
            // Any other result leaves both pages open.
            if (MessageBoxResult.Yes == result) {
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }

    }

    /**
     * 判断所有区域是否均为自定义区域
     */
    private boolean isAllCustomArea() {
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection areaConfEntry = billObj.getDynamicObjectCollection("indareaconfentry");
        // Reads the area id through "area_id" rather than the "area" object used elsewhere. The
        // first non-custom row returns false at once.
        for (DynamicObject areaInfo : areaConfEntry) {
            long areaReg = areaInfo.getLong("area_id");
            // 自定义区域
            if (!AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(areaReg)) {
                return false;
            }
        }
        // Reached when every row is custom, and also when the entry has no rows.
        return true;
    }

}
