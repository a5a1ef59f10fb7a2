/*
 * Builds the evaluation-result view: it renders indicator fields as label panels and fills card
 * entries with participant evaluation records. It also shows or hides the score, node-info and
 * comment blocks of each card. Custom form parameters (numaccuracy, scaletype, scorecalcway,
 * actevalobjId) or rule fields decide the decimal rounding and which blocks appear. Both
 * entry-filling methods follow one sequence: beginInit, clear the entry, batch-create rows through
 * a TableValueSetter, copy derived fields from referenced objects, endInit, refresh the entry and
 * reset the changed flag. initRecordEntryData also merges processed batch-adjustment records and
 * one placeholder row per cross-level node, then rebuilds the entry sorted by node index.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.utils.EvalOverallPermUtils;
import kd.opmc.epa.common.constants.AreaFieldConstants;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.NodeTypeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * 评估结果查看页面的工具类
 */
public class EvalResultViewUtils implements AreaFieldConstants {


    /**
     * Builds a column panel with one row per displayed indicator field: a fixed-width name label
     * and a wrapping value label. It then replaces the metadata of the "indicatorpanelap" control
     * with that panel. The custom parameters numaccuracy and scaletype must be present;
     * Integer.parseInt throws on a missing or non-numeric value.
     */
    public static void initIndicatorInfo(DynamicObject indicatorDy, DynamicObject conf, IFormView view) {
        //获取指标配置下的字段功能配置
        DynamicObjectCollection confEntryEntity = conf.getDynamicObjectCollection("entryentity");

        //初始化指标面板
        FlexPanelAp indicatorListAp = new HRFlexPanelAp.Builder("indicatorpanelap")
                .setDirection("column").setJustifyContent("flex-start").setAlignItems("stretch").setWrap(false)
                .setPaddingTop("12px").setPaddingRight("20px").setPaddingLeft("20px").setPaddingTop("10px")
                .setGrow(0).setShrink(0).setBackColor("#ffffff").build();
        //获取小数保留位数
        int numAccuracy = Integer.parseInt((String)view.getFormShowParameter().getCustomParam("numaccuracy"));
        //获取舍入模式
        int roundingMode = ScalaTypeEnum.get((String)view.getFormShowParameter().getCustomParam("scaletype")).getType();
        //遍历指标配置的字段功能配置
        int index = 0;
        // Rows appear in the order of the configuration entries, so reordering the configuration
        // reorders the panel.
        for (DynamicObject fieldInfo : confEntryEntity) {
            //获取指标字段标识、字段分类
            String fieldKey = fieldInfo.getString("areafield.number");
            // Only categories "10" and "20" are shown, and only when indicatorDy's entity type
            // actually has a property with that key; otherwise the field is silently skipped.
            String fieldCategory = fieldInfo.getString("areafield.category");
            //字段分类为"10"或"20"且指标对象上存在该字段时参与评估结果页的展示
            if ((HRStringUtils.equals(fieldCategory, "10") || HRStringUtils.equals(fieldCategory, "20"))
                    && !ObjectUtils.isEmpty(indicatorDy.getDataEntityType().getProperties().get(fieldKey))) {
                //获取自定义字段名称
                String fieldName = fieldInfo.getString("fieldcustname");
                //获取字段值，并根据数据类型进行转换
                String value = formatFieldValue(indicatorDy, fieldKey, numAccuracy, roundingMode);
                //创建指标展示面板容器（[设置字段名称label]+[设置字段值label]）
                FlexPanelAp indicatorAp = new HRFlexPanelAp.Builder("indicatorap" + index)
                        .setDirection("row").setWrap(false).setMarginBottom("4px").setBackColor("#ffffff").build();
                //（字段名称容器展示的）字段名称label
                LabelAp nameLab = new HRLabelAp.Builder("indicatorkey" + index).setWidth(new LocaleString("80px"))
                        .setForeColor("#666666").setTextAlign("right")
                        .setGrow(0).setShrink(0).setName(fieldName + "：").build();
                // The name label is 80px wide and right-aligned, and a full-width colon is
                // appended to the custom field name.
                indicatorAp.getItems().add(nameLab);
                //（字段值容器展示的）字段值label
                FlexPanelAp valueAp = new HRFlexPanelAp.Builder("indicatorvalueap" + index).setDirection("row").setWrap(false)
                        .setBackColor("#ffffff").build();
                // Value labels may shrink and wrap, so long values break inside the row instead of
                // widening the panel.
                LabelAp valueLab = new HRLabelAp.Builder("indicatorvalue" + index)
                        .setAutoTextWrap(true).setGrow(0).setShrink(1).setName(value).build();
                valueAp.getItems().add(valueLab);
                indicatorAp.getItems().add(valueAp);
                //将指标展示面板容器加入指标面板
                indicatorListAp.getItems().add(indicatorAp);
                // index grows only for shown fields, so control keys stay contiguous
                // (indicatorap0, indicatorap1, …) even when configuration entries are skipped.
                index++;
            }
        }
        //刷新评估结果面板
        view.updateControlMetadata(indicatorListAp.getKey(), indicatorListAp.createControl());
    }

    /**
     * 格式化字段值
     */
    private static String formatFieldValue(DynamicObject indicatorDy, String fieldKey, int numAccuracy, int roundingMode) {
        // An empty value returns "" before any type check. Decimals are rounded, e.g. 3.14159 with
        // numAccuracy 2 and half-up gives "3.14", and toPlainString keeps 1E+3 as "1000".
        String value = "";
        //字段值为空时不进行格式转换
        if (ObjectUtils.isEmpty(indicatorDy.get(fieldKey))) {
            return value;
        }
        //字段值为数值时，按照数值格式展示
        if (indicatorDy.get(fieldKey) instanceof BigDecimal) {
            value = indicatorDy.getBigDecimal(fieldKey).setScale(numAccuracy, roundingMode).toPlainString();
        }
        //字段值为日期时，按照日期格式展示
        else if (indicatorDy.get(fieldKey) instanceof Date) {
            value = ObjectUtils.isEmpty(indicatorDy.get(fieldKey)) ? "" : HRDateTimeUtils.formatDate(indicatorDy.getDate(fieldKey));
        }
        //字段值为布尔时，按照是/否进行展示
        else if (indicatorDy.get(fieldKey) instanceof Boolean) {
            // Booleans become localized yes/no texts loaded from resource keys
            // EvalResultViewUtils_0 and _1.
            value = indicatorDy.getBoolean(fieldKey) ?
                    ResManager.loadKDString("是", "EvalResultViewUtils_0", "opmc-epa-formplugin") :
                    ResManager.loadKDString("否", "EvalResultViewUtils_1", "opmc-epa-formplugin");
        }
        //否则字符串展示
        else {
            // Any other type falls back to the property's string form.
            value = indicatorDy.getString(fieldKey);
        }
        //处理特殊字段
        if (HRStringUtils.equals(fieldKey, "evaltype") || HRStringUtils.equals(fieldKey, "evalmode")) {
            //评估类型、评估方式需要将值转为下拉字段项名称展示
            value = EntityMetaDataUtils.getEntityComboFieldItemName(indicatorDy.getDataEntityType().getName(), fieldKey, indicatorDy.getString(fieldKey));
        }
        // These key-based overrides run after the type-based formatting and replace its result.
        // evaltype and evalmode look up the combo caption for the raw string value; indctrtype
        // resolves the base-data display name.
        if (HRStringUtils.equals(fieldKey, "indctrtype")) {
            //指标类型为基础资料字段，需要将值转为基础资料字段项名称展示
            value = EntityMetaDataUtils.getEntityBaseDataFieldItemName(indicatorDy.getDataEntityType().getName(), fieldKey, indicatorDy);
        }
        return value;
    }

    /**
     * 初始化评估记录信息
     * @param evalRecords 评估记录数据
     * @param conf 考核规则数据
     * @param view 评估结果查看页面
     */
    public static void initEvalRecordInfo(DynamicObject[] evalRecords, DynamicObject conf, IFormView view) {
        //获取分录数据包
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        //开始初始化数据
        model.beginInit();
        //设置分录值
        model.deleteEntryData("entryentity");
        // The field order declared here must match the position of each value in the addRow arrays
        // below.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("handler");
        vs.addField("indrecord");
        vs.addField("flowrunode");
        vs.addField("flowrurole");
        //添加参与人记录
        for (DynamicObject recordDy : evalRecords) {
            // One row per record: the task handler's id, the record's own primary key as
            // indrecord, and the node and role ids.
            vs.addRow(new Object[] {recordDy.get("flowrutask.handler.id"),recordDy.getPkValue(),recordDy.get("flowrunode.id"),recordDy.get("flowrurole.id")});
        }
        // Rows are created in the order of evalRecords; that order later decides which row shows
        // node info.
        model.batchCreateNewEntryRow("entryentity", vs);
        //设置分值展示
        DynamicObjectCollection recordEntry = view.getModel().getEntryEntity("entryentity");
        for (DynamicObject record : recordEntry) {
            // Weights, avatar, score (from indrecord.soe) and comment are copied from the
            // referenced objects into the row's own fields while still inside the init block.
            record.set("nodeweight",record.get("flowrunode.nodeweight"));
            record.set("roleweight",record.get("flowrurole.roleweight"));
            record.set("handlerhead", record.get("handler.picturefield"));
            record.set("ose",record.get("indrecord.soe"));
            record.set("evaldes",record.get("indrecord.evaldesc"));
        }
        //初始化完成
        model.endInit();
        view.updateView("entryentity");
        // Marks the model unchanged, so filling the entry does not count as a user edit.
        view.getModel().setDataChanged(false);
        //根据考核规则配置的计算方式，决定是否展示评分
        String scoreCalcWay = (String) view.getFormShowParameter().getCustomParam("scorecalcway");
        // For any calculation way other than SUM, the whole oseap control is hidden for every
        // card; the per-row checks below can only hide more.
        if (!ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
            //非评分相加的计算方式不展示评分值
            view.setVisible(Boolean.FALSE, new String[] {"oseap"});

        }
        //获取评估记录分录控件，用于评分卡片的隐藏/显示操作
        CardEntry sumRecordCard = view.getControl("entryentity");
        //记录各节点是否尚未展示过节点信息
        Map<Long,Boolean> nodeIdMap = recordEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getLong("flowrunode.id"), filedInfo -> true, (v1, v2) -> v1));
        //获取节点信息
        ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
        // Maps node id to node type; it is compared against BATCH_ADJUST below, and every row's
        // node must be present when the rule check runs, because the Long is unboxed.
        Map<Long, Long> nodeTypeMap = actEvalObjManageService.queryNodeDefById(nodeIdMap.keySet());
        //获取关联考核被考核对象的id
        long objId = Long.parseLong(view.getFormShowParameter().getCustomParam("actevalobjId") + "");

        // Iterates by index because setChildVisible addresses cards by row position.
        for (int i = 0; i < recordEntry.size(); i++) {
            Long nodeId = recordEntry.get(i).getLong("flowrunode.id");
            //同一节点仅在首条记录展示节点信息
            if (nodeIdMap.get(nodeId)) {
                //将标识置为 否
                nodeIdMap.put(nodeId,false);
            } else {
                //隐藏评估节点信息
                sumRecordCard.setChildVisible(false,i,new String[] {"nodeinfoap"});
            }
            //根据节点权限判断是否展示评分
            Map<String, Boolean> soeShowPerm = EvalOverallPermUtils.getSonPermMapByRunnode(conf, objId, nodeId);
            // With a permission map, the evalscore flag decides first; without one, only the rule
            // check below applies.
            if (soeShowPerm != null) {
                // A missing evalscore key is treated as false, so the score is hidden.
                Boolean isShowSon = soeShowPerm.get("evalscore") == null ? false : soeShowPerm.get("evalscore");
                if (!isShowSon) {
                    sumRecordCard.setChildVisible(false,i,new String[] {"oseap"});
                } else if (conf != null && !HRStringUtils.equals(conf.getDataEntityType().getName(), "epa_plusminusconf")) {
                    //兼容加减分规则
                    if (!conf.getBoolean("isalloweval") || NodeTypeEnum.BATCH_ADJUST.getValue().longValue() == nodeTypeMap.get(nodeId).longValue()) {
                        // Even when permitted, the score is hidden if the rule does not allow
                        // evaluation or the node is a batch-adjust node. Rules of entity
                        // epa_plusminusconf skip this check.
                        sumRecordCard.setChildVisible(false,i,new String[] {"oseap"});
                    }
                }
            } else {
                if (conf != null && !HRStringUtils.equals(conf.getDataEntityType().getName(), "epa_plusminusconf")) {
                    //兼容加减分规则
                    if (!conf.getBoolean("isalloweval") || NodeTypeEnum.BATCH_ADJUST.getValue().longValue() == nodeTypeMap.get(nodeId).longValue()) {
                        // Same rule check as above, applied when no permission map exists for the
                        // node.
                        sumRecordCard.setChildVisible(false,i,new String[] {"oseap"});
                    }
                }
            }
            //评估意见为空时隐藏
            if (conf != null && StringUtils.isBlank(recordEntry.get(i).getString("evaldes"))) {
                // The comment block is hidden for blank comments, but only when a rule object was
                // passed.
                sumRecordCard.setChildVisible(false,i,new String[] {"evalap"});
            }
        }

    }

    /**
     * 显示评估结果区域字段补充说明提示信息
     */
    public static void showAreaInfoTips(IFormView view, String title, String content) {
        //提示信息内容为空时不显示
        if (HRStringUtils.isEmpty(content)) {
            // Empty or null content hides the tips icon and returns without building a tooltip.
            view.setVisible(Boolean.FALSE, new String[]{"tipsvector"});
            return;
        }
        //显示提示信息
        Map<String, Object> props = new HashMap<>(16);
        // The tooltip is plain text without an icon, opens on hover and is placed to the right of
        // the icon.
        Tips tips = new Tips();
        tips.setShowIcon(false);
        tips.setTitle(new LocaleString(title));
        // 鼠标触发类型
        tips.setTriggerType("hover");
        tips.setType("text");
        tips.setContent(new LocaleString(content));
        tips.setPlace("right");
        props.put("tips", tips);
        // Pushes the tooltip into the tipsvector control's metadata under the "tips" key.
        view.updateControlMetadata("tipsvector", props);
    }

    /**
     * 若值为空，则隐藏相应的字段容器
     *
     * @param sumRecordCard     评估结果明细分录卡片
     * @param sumRecordEntry    评估结果明细分录
     * @param i                 当前行号
     * @param fields            字段标识
     */
    public static void hideFieldIfNull(CardEntry sumRecordCard, DynamicObjectCollection sumRecordEntry, int i, String... fields) {
        // Each field's container key is the field key plus "ap", e.g. "ose" maps to "oseap".
        for (String field : fields) {
            Object fieldVal = sumRecordEntry.get(i).get(field);
            // Empty values hide the container.
            if (HRObjectUtils.isEmpty(fieldVal)) {
                sumRecordCard.setChildVisible(false, i, new String[] {field + "ap"});
            }
            else if (fieldVal instanceof BigDecimal && ((BigDecimal) fieldVal).compareTo(BigDecimal.ZERO) <= 0) {
                // Decimals that are zero or negative are also hidden; 0.00 compares equal to ZERO,
                // so it is hidden.
                sumRecordCard.setChildVisible(false, i, new String[] {field + "ap"});
            }
        }
    }

    /**
     * 初始化明细记录分录数据
     *
     * @param view          面板视图对象
     * @param ruleDy        规则对象
     * @param recordList    评估待办记录
     */
    public static DynamicObjectCollection initRecordEntryData(IFormView view, DynamicObject ruleDy, List<DynamicObject> recordList) {
        //获取小数位数
        int numAccuracy = ruleDy.getInt("numaccuracy");
        //获取舍入模式
        int roundingMode = ScalaTypeEnum.get(ruleDy.getString("scaletype")).getType();
        //获取明细记录
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // Unlike initEvalRecordInfo, rounding comes from the rule object's numaccuracy and
        // scaletype, not from form parameters.
        model.beginInit();
        model.deleteEntryData("sumrecordentry");
        // ose, ole and eval hold display strings here, not raw values.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("handler");
        vs.addField("flowrunode");
        vs.addField("flowrurole");
        vs.addField("ose");
        vs.addField("ole");
        vs.addField("eval");
        //获取绩效等级
        ActEvalObjDetailApplicationService actEvalObjDetailService = new ActEvalObjDetailApplicationService();
        // The performance-level combo items of the rule; getOle maps a stored level value to its
        // caption.
        List<ComboItem> perfLevelItems = actEvalObjDetailService.queryPerfLevelItemByRule(ruleDy.getLong("id"));
        //遍历明细记录
        for (DynamicObject recordDy : recordList) {
            //获取评估分值和绩效等级
            BigDecimal ose = recordDy.getBigDecimal("ose");
            // A null score becomes an empty string rather than a rounded zero.
            String oseStr = "";
            if( ose != null) {
                //舍入分值
                oseStr = ose.setScale(numAccuracy, roundingMode).toPlainString();
            }
            //格式化分值和绩效等级
            vs.addRow(new Object[]{recordDy.get("flowrutask.handler.id"), recordDy.get("flowrunode"), recordDy.get("flowrurole"),
                    oseStr, getOle(perfLevelItems, recordDy.getString("ole")), recordDy.get("eval")});
        }
        //获取已处理的批量调整评分记录
        long objId = view.getModel().getDataEntity().getLong("id");
        // Only adjustment records whose task is PROCESSED are added. Their score and level show as
        // "before → after", and their comment comes from the record's ins field.
        DynamicObject[] adjRecords = actEvalObjDetailService.queryBatchAdjScoreRecord(objId);
        Arrays.stream(adjRecords).filter(record -> StringUtils.equals(record.getString("flowrutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode()))
                .forEach(record -> {
                    //格式化评估分值和绩效等级的调整值
                    vs.addRow(new Object[] { record.get("flowrutask.handler.id"), record.get("flowrunode"), record.get("flowrurole"),
                            formatAdjOse(numAccuracy, roundingMode, record), formatAdjOle(perfLevelItems, record), record.get("ins")});
                });
        //补充跨级节点记录
        long evalFlowInstId = view.getModel().getDataEntity().getLong("evalflowins.id");
        // All tasks of the object's evaluation flow instance, used to find cross-level nodes.
        DynamicObject[] taskObjs = actEvalObjDetailService.queryEvalTaskByProcId(evalFlowInstId);
        // nodeIds carries state across the filter lambda, so only the first task of each
        // cross-level node is kept; for tasks t1 and t2 on the same node, only t1 passes.
        Set<Object> nodeIds = new HashSet<>(16);
        List<Long> crossTaskIdList = Arrays.stream(taskObjs).filter(record -> record.getBoolean("flowrunode.iscrossnode"))
                .filter(record -> {
                    if (nodeIds.contains(record.get("flowrunode.id"))) {
                        return false;
                    }
                    // The node id is added only after the check, which makes later tasks of the
                    // same node fail the filter.
                    nodeIds.add(record.get("flowrunode.id"));
                    return true;
                }).map(record -> record.getLong("id")).collect(Collectors.toList());
        //插入跨级节点
        Arrays.stream(taskObjs).filter(record -> crossTaskIdList.contains(record.getLong("id")))
                .forEach(record -> vs.addRow(new Object[] { "", record.get("flowrunode.id"), record.get("flowrurole.id"),"","","" }));
        model.batchCreateNewEntryRow("sumrecordentry",vs);
        //设置权重与头像展示
        DynamicObjectCollection sumRecordEntry = view.getModel().getEntryEntity("sumrecordentry");
        for (DynamicObject sumRecord : sumRecordEntry) {
            // Same copying of weights and avatar as in initEvalRecordInfo, done on the merged
            // rows.
            sumRecord.set("nodeweight",sumRecord.get("flowrunode.nodeweight"));
            sumRecord.set("roleweight",sumRecord.get("flowrurole.roleweight"));
            sumRecord.set("handlerhead", sumRecord.get("handler.picturefield"));
        }
        //排序之后赋值
        List<DynamicObject> sortSumRecords = sumRecordEntry.stream()
                .sorted(Comparator.comparingInt(dy -> dy.getInt("flowrunode.index"))).collect(Collectors.toList());
        // A second setter lists the derived fields too, so the rebuilt rows keep the weights and
        // avatar copied above.
        TableValueSetter sortVs = new TableValueSetter();
        sortVs.addField("handler");
        sortVs.addField("flowrunode");
        sortVs.addField("flowrurole");
        sortVs.addField("nodeweight");
        sortVs.addField("roleweight");
        sortVs.addField("handlerhead");
        sortVs.addField("ose");
        sortVs.addField("eval");
        sortVs.addField("ole");
        //明细记录重新赋值
        for (DynamicObject recordDy : sortSumRecords) {
            // Reference fields are written back as ids; the value order matches the sortVs field
            // order.
            sortVs.addRow(new Object[]{recordDy.get("handler.id"), recordDy.get("flowrunode.id"), recordDy.get("flowrurole.id"),
                    recordDy.get("nodeweight"), recordDy.get("roleweight"), recordDy.get("handlerhead"), recordDy.get("ose"),
                    recordDy.get("eval"), recordDy.get("ole")});
        }
        // The unsorted rows are removed and replaced by the sorted ones inside the same init
        // block.
        model.deleteEntryData("sumrecordentry");
        model.batchCreateNewEntryRow("sumrecordentry", sortVs);
        //初始化数据完成
        model.endInit();
        view.updateView("sumrecordentry");
        view.getModel().setDataChanged(false);
        return sumRecordEntry;
    }

    /**
     * No "before" level returns the "after" caption, possibly empty. Both present give e.g. "B →
     * A". A "before" level without an "after" level gives "".
     */
    private static String formatAdjOle(List<ComboItem> perfLevelItems, DynamicObject record) {
        String batcl = getOle(perfLevelItems, record.getString("batcl"));
        String atcl = getOle(perfLevelItems, record.getString("atcl"));
        if(HRStringUtils.isEmpty(batcl)) {
            return atcl;
        } else {
            if(HRStringUtils.isNotEmpty(atcl)) {
                return batcl + " \u2192 " + atcl;
            }else {
                return "";
            }
        }
    }

    /**
     * A null "after" score yields "". Otherwise both scores are rounded alike, e.g. 85.456 and 90
     * with one decimal, half-up, give "85.5 → 90.0".
     */
    private static String formatAdjOse(int numAccuracy, int roundingMode, DynamicObject record) {
        BigDecimal batcs = record.getBigDecimal("batcs");
        BigDecimal atcs = record.getBigDecimal("atcs");
        if(atcs == null) {
            return "";
        }
        String atcsStr = atcs.setScale(numAccuracy, roundingMode).toPlainString();
        if(batcs == null) {
            return atcsStr;
        } else {
            return batcs.setScale(numAccuracy, roundingMode).toPlainString() + " \u2192 " + atcsStr;
        }
    }

    /**
     * 获取明细记录绩效等级的显示名称
     * @param perfLevelItems    绩效等级项
     * @param ole               绩效等级
     */
    private static String getOle(List<ComboItem> perfLevelItems, String ole) {
        // Returns the caption, in the current locale, of the first combo item whose value equals
        // ole; no match gives "".
        String oleStr = "";
        Optional<ComboItem> oleItem = perfLevelItems.stream()
                .filter(perfLevelItem -> HRStringUtils.equals(perfLevelItem.getValue(), ole)).findFirst();
        if (oleItem.isPresent()){
            oleStr = oleItem.get().getCaption().getLocaleValue();
        }
        return oleStr;
    }

}
