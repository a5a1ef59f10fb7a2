/*
 * Builds the read-only overall-evaluation detail for one evaluation object after the form's data
 * is bound. Rows come from three service queries: summary evaluation records, processed batch
 * score adjustments, and one placeholder per cross-node task. They are written once into
 * "sumrecordentry", read back sorted by the node index of each created row, then rewritten with
 * rounded scores, comments and grade captions. Once the data is final, each card's child controls
 * are shown or hidden from the summary field configuration, per-node display settings, data
 * permissions, the three score-display predicates overridden below, and anonymity.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * @Description 总评详情
 * @ClassName ConfirmSumAreaTplEdit
 */
public class ConfirmSumAreaTplEdit extends ConfirmAreaTplBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        // The base binding runs first, and the caller must supply the custom params "actevalobj",
        // "evalflowins" and "assessformId". The casts and Long.parseLong fail if any of them is
        // absent or has the wrong type.
        super.afterBindData(e);
        
        LocaleString forTitle = ResManager.getLocaleString(
                ResManager.loadKDString("总评详情", "ConfirmSumAreaTplEdit_0", "opmc-epa-formplugin"),
                "ConfirmSumAreaTplEdit_0", "opmc-epa-formplugin");
        
        this.getView().setFormTitle(forTitle);
        //考评对象
        Long actevalobjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        //考核执行记录
        kd.bos.dataentity.entity.DynamicObject[] recordList = APP_SERVICE.querySumAreaEvalRecord(actevalobjId);
        //判空
        if(ObjectUtils.isEmpty(recordList)){
            // With no summary records, the title is still set but nothing else happens: no
            // adjustment rows, no cross-node rows, no visibility handling. This also guarantees at
            // least one row, which the last-index logic further down relies on.
            return;
        }
        //显示值需要重新排序
        AbstractFormDataModel model  = (AbstractFormDataModel) this.getModel();
        // beginInit here and endInit further down bracket every entry write, so the model treats
        // the rebuild as initialisation. deleteEntryData drops rows bound earlier.
        model.beginInit();
        model.deleteEntryData("sumrecordentry");
        // Field order fixes column order, so each Object[] below must list handler, sumrecord,
        // flowrunode, flowrurole and objadjrecord in that order. Summary rows leave objadjrecord
        // null.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("handler");
        vs.addField("sumrecord");
        vs.addField("flowrunode");
        vs.addField("flowrurole");
        vs.addField("objadjrecord");
        for(kd.bos.dataentity.entity.DynamicObject recordDy : recordList){
            vs.addRow(new Object[]{
                    recordDy.get("flowrutask.handler.id"),
                    recordDy.getPkValue(),
                    recordDy.get("flowrunode"),
                    recordDy.get("flowrurole"),
                    null
            });
        }
        kd.bos.dataentity.entity.DynamicObject[] adjScoreRecords = APP_SERVICE.queryBatchAdjScoreRecord(actevalobjId);
        // Adjustment rows are the mirror image: sumrecord is null and objadjrecord holds the
        // adjustment's pk. A non-null objadjrecord.id later switches the row's score source to the
        // adjustment.
        for(kd.bos.dataentity.entity.DynamicObject adjScoreRecord : adjScoreRecords){
            //处理过的，才能显示批量调整
            if (HRStringUtils.equals(adjScoreRecord.getString("flowrutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode())) {
                vs.addRow(new Object[]{
                        adjScoreRecord.get("flowrutask.handler.id"),
                        null,
                        adjScoreRecord.get("flowrunode"),
                        adjScoreRecord.get("flowrurole"),
                        adjScoreRecord.getPkValue()
                });
            }
        }
        //跨环节的任务处理人
        String evalFlowInstId = (String) this.getView().getFormShowParameter().getCustomParam("evalflowins");
        // The flow instance id arrives as a string and is parsed to long, so an empty or
        // non-numeric value throws.
        kd.bos.dataentity.entity.DynamicObject[] taskObjs = APP_SERVICE.queryEvalTaskByProcId(Long.parseLong(evalFlowInstId));
        Set<Object> nodeIds = new HashSet<>(16);
        //添加跨流程的虚拟记录-处理人为空
        List<Long> crossTaskIdList = Arrays.stream(taskObjs).filter(record ->
                        record.getBoolean("flowrunode.iscrossnode")).filter(record -> {
                    // nodeIds is mutated inside a sequential stream filter, keeping only the first
                    // cross-node task per node. For example, cross tasks A (node 7), B (node 7)
                    // and C (node 9) yield ids [A, C].
                    if (nodeIds.contains(record.get("flowrunode.id"))) return false;
                    //同一环节只保留第一条数据
                    nodeIds.add(record.get("flowrunode.id"));
                    return true;
                }).map(record -> record.getLong("id"))
                .collect(Collectors.toList());
        // The kept ids are re-selected from taskObjs in original order. Placeholder rows carry
        // only node and role, with empty strings for handler, sumrecord and objadjrecord.
        Arrays.stream(taskObjs).filter(record -> {
            return crossTaskIdList.contains(record.getLong("id"));
        }).forEach(record -> {
            vs.addRow(new Object[]{"", "", record.get("flowrunode.id"), record.get("flowrurole.id"), ""});
        });
        
        // The entry is created here only so that node index, weights and handler picture can be
        // read through each row's references below.
        model.batchCreateNewEntryRow("sumrecordentry", vs);
        //排序
        DynamicObjectCollection sumRecordEntry = this.getModel().getEntryEntity("sumrecordentry");
        // Stream sorting is stable, so rows sharing a node index keep insertion order: summary
        // records, then adjustments, then the cross-node placeholder.
        List<kd.bos.dataentity.entity.DynamicObject> sumRecordList = sumRecordEntry.stream().sorted(Comparator.comparingInt(dy -> dy.getInt("flowrunode.index"))).collect(Collectors.toList());
        // This second setter adds the weight, picture and formatted value columns, and every
        // addRow must follow this eleven-field order.
        TableValueSetter sortVs = new TableValueSetter();
        sortVs.addField("handler");
        sortVs.addField("sumrecord");
        sortVs.addField("flowrunode");
        sortVs.addField("flowrurole");
        sortVs.addField("nodeweight");
        sortVs.addField("roleweight");
        sortVs.addField("handlerhead");
        sortVs.addField("ose");
        sortVs.addField("evaldes");
        sortVs.addField("ole");
        sortVs.addField("objadjrecord");
        // 获取评估表
        Long assessFormId = (Long) this.getView().getFormShowParameter().getCustomParam("assessformId");
        kd.bos.dataentity.entity.DynamicObject assessformDy = APP_SERVICE.queryAssessForm(assessFormId);
        // 获取精度
        Integer numAccuracy = Integer.parseInt(assessformDy.getString("numaccuracy"));
        // 获取表达式规则
        String scaleType = assessformDy.getString("scaletype");
        // 根据评估表key查询绩效等次配置
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(assessFormId);
        // 转map，key为配置，value为绩效等次名称
        Map<String, String> levelMap = new HashMap<>(16);
        // Maps each grade item's stored value to its localized caption; if two items share a
        // value, the last one wins.
        for (ComboItem perfLevelItem : perfLevelItems) {
            levelMap.put(perfLevelItem.getValue(), perfLevelItem.getCaption().getLocaleValue());
        }
        for(kd.bos.dataentity.entity.DynamicObject recordDy : sumRecordList){
            BigDecimal ose = recordDy.getBigDecimal("sumrecord.ose");
            Object eval = recordDy.get("sumrecord.eval");
            Object ole = recordDy.get("sumrecord.ole");
            // For adjustment rows, atcs, ins and atcl replace the summary record's ose, eval and
            // ole.
            if (recordDy.get("objadjrecord.id") != null) {
                ose = recordDy.getBigDecimal("objadjrecord.atcs");
                eval = recordDy.get("objadjrecord.ins");
                ole = recordDy.get("objadjrecord.atcl");
            }
            if (ObjectUtils.isEmpty(eval)) {
                eval = "-";
            }
            // The raw grade value is replaced by its caption, and a value missing from levelMap
            // becomes "-". For example, ole "A" with an item mapping "A" to "Excellent" shows
            // "Excellent", while an unconfigured value shows "-".
            ole = levelMap.get(ole);
            if (ObjectUtils.isEmpty(ole)) {
                ole = "-";
            }
            // ose is rounded to numAccuracy decimals with the configured mode; for example, 87.456
            // at accuracy 2 becomes 87.46 under a half-up mode.
            sortVs.addRow(new Object[]{
                    recordDy.get("handler.id"),
                    recordDy.get("sumrecord.id"),
                    recordDy.get("flowrunode.id"),
                    recordDy.get("flowrurole.id"),
                    recordDy.get("flowrunode.nodeweight"),
                    recordDy.get("flowrurole.roleweight"),
                    recordDy.get("handler.picturefield"),
                    //小数精度，表达式规则
                    ose.setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()),
                    eval,
                    ole,
                    recordDy.get("objadjrecord.id")
            });
        }
        // The unsorted rows are discarded and replaced in display order. The index-based
        // visibility calls below address rows by this position.
        model.deleteEntryData("sumrecordentry");
        model.batchCreateNewEntryRow("sumrecordentry", sortVs);
        model.endInit();
        this.getView().updateView("sumrecordentry");
        // The programmatic rebuild is not treated as a user change, so closing the form raises no
        // unsaved-data prompt from it.
        this.getModel().setDataChanged(false);
        CardEntry sumRecordCard = this.getControl("sumrecordentry");
        
        //默认隐藏
        this.getView().setVisible(Boolean.FALSE,"oseap","oleap","evalap");

        //处理总评项配置的字段显示
        kd.bos.dataentity.entity.DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(assessformDy.getLong("sumconf"));
        kd.bos.dataentity.entity.DynamicObjectCollection filedEntry = sumConf.getDynamicObjectCollection("entryentity");
        // 同一节点只显示一次节点信息
        Map<Long, Boolean> nodeIdMap = sumRecordEntry.stream().collect(Collectors.toMap(filedInfo1 -> {
            return filedInfo1.getLong("flowrunode.id");
        }, filedInfo1 -> {
            return Boolean.TRUE;
        }, (v1, v2) -> v1));
        for (int i = 0; i < sumRecordEntry.size(); i++) {
            Long nodeId = ((DynamicObject) sumRecordEntry.get(i)).getLong("flowrunode.id");
            if (nodeIdMap.get(nodeId)) {
                nodeIdMap.put(nodeId, Boolean.FALSE);
            } else {
                //重复的环节隐藏环节信息
                sumRecordCard.setChildVisible(false, i, "nodeinfoap");
            }
            //隐藏每个环节的总评分，等次和考评等次，“跨环节不作统计”
            sumRecordCard.setChildVisible(false, i, "oseap", "oleap", "evalap", "iscrosslab");
            // 批量调整后不显示评分权重等
            Long objadjrecordId = ((DynamicObject) sumRecordEntry.get(i)).getLong("objadjrecord.id");
            // The 0 check covers placeholder rows, whose empty objadjrecord reads back as 0 rather
            // than null.
            if (objadjrecordId != null && objadjrecordId != 0 ) {
                sumRecordCard.setChildVisible(false, i, "labelap21" , "nodeweight" ,"labelap41");
            }
        }

        // Records whether "eval" appears among the configured summary fields; the comment-hiding
        // rule below depends on it.
        boolean isConfigEval = false;

        // 授权字段是否展示
        ActEvalObjOverallDomainService actEvalObjOverallDomainService = new ActEvalObjOverallDomainService();
        Map<String, Object> oseMapDetail = new HashMap<>(16);
        for (kd.bos.dataentity.entity.DynamicObject filedInfo : filedEntry) {
            kd.bos.dataentity.entity.DynamicObject filed = filedInfo.getDynamicObject("areafield");
            String filedKey = filed.getString("number");
            boolean isShow = filedInfo.getBoolean("isshow");
            int size = sumRecordEntry.size();
            for (int i = 0; i < size; i++) {
                boolean isCross = ((DynamicObject) sumRecordEntry.get(i)).getBoolean("flowrunode.iscrossnode");
                Long nodeId = ((DynamicObject) sumRecordEntry.get(i)).getLong("flowrunode.id");
                // Per-node display settings are queried for every field and row. The map under
                // "ose" carries "fielddisplayitem", which can hide the score for that node.
                oseMapDetail = actEvalObjOverallDomainService.querySumMapByRunnode(nodeId, assessformDy.getLong("activity_id"));
                //跨流程隐藏卡片信息、隐藏考评说明
                if (isCross) {
                    sumRecordCard.setChildVisible(Boolean.FALSE, i, "cardentryflexpanelap8", "evalap");
                    sumRecordCard.setChildVisible(Boolean.TRUE, i, "iscrosslab");
                } else {
                    if (filedInfo.getBoolean("isshow")) {
                        sumRecordCard.setChildVisible(isShow, i, new String[]{filedKey + "ap"});
                    }
                    if (HRStringUtils.equals(filedKey, "ose")){
                        if (oseMapDetail.size() > 0) {
                            Map<String, Boolean> oseMap = (Map<String, Boolean>) oseMapDetail.get("ose");
                            Boolean oseDisplayItem = oseMap.get("fielddisplayitem");
                            sumRecordCard.setChildVisible(isShow && oseDisplayItem, i, new String[]{filedKey + "ap"});
                        }
                    }else {
                        // Configured fields other than ose follow their isshow flag on every
                        // non-cross row.
                        sumRecordCard.setChildVisible(isShow && Boolean.TRUE, i, new String[]{filedKey + "ap"});
                    }
                }
            }
            //设置项目名称长度，过长控制长度
            Label filedNameLab = this.getView().getControl(filedKey + "lab");
            if(filedNameLab != null){
                String fieldCustName = filedInfo.getString("fieldcustname");
                String fieldName = StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName;
                filedNameLab.setText(fieldName);
                if(fieldName.length() > 10){
                    Map<String,Object> map = new HashMap<>(16);
                    map.put("w",new LocaleString("133px"));
                    //设置控件模型
                    this.getView().updateControlMetadata(filedNameLab.getKey(),map);
                }
            }
            if("eval".equals(filedKey)){
                isConfigEval = true;
            }
        }
        // 数据权限评分项不显示
        Set<String> notShowFieldSet = this.getNotShowFieldSet();
        // 评语是否只显示最后一个
        if (this.isEvalapShowLast() || notShowFieldSet.contains("eval") || !isConfigEval) {
            for (int i = 0; i < sumRecordEntry.size() - 1; i++) {
                sumRecordCard.setChildVisible(Boolean.FALSE, i, new String[]{"evalap"});
            }
            // 评语无权限或未配置时，最后一项也隐藏
            if (notShowFieldSet.contains("eval") || !isConfigEval) {
                sumRecordCard.setChildVisible(Boolean.FALSE, sumRecordEntry.size() - 1, new String[]{"evalap"});
            }
        }

        // 只显示结果或无权限时隐藏综合评分、考评等次
        if (isOseapShowResult() || notShowFieldSet.contains("ose")) {
            for (int i = 0; i < sumRecordEntry.size(); i++) {
                sumRecordCard.setChildVisible(Boolean.FALSE, i, new String[]{"oseap"});
            }
        }
        if (isOleapShowResult() || notShowFieldSet.contains("ole")) {
            for (int i = 0; i < sumRecordEntry.size(); i++) {
                sumRecordCard.setChildVisible(Boolean.FALSE, i, new String[]{"oleap"});
            }
        }

        // 控制显示处理人，处理过程，处理人比对，校验是否匿评了，校验是否是自己登录
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // In anonymous mode, rows handled by others hide the handler picture, name and related
        // field. The current user's own rows, and every row outside anonymous mode, instead hide
        // the alternate "handlerhead1", "labelap1" and "labelap2111" controls.
        if (isAnonymous()) {
            for (int i = 0; i < sumRecordEntry.size(); i++) {
                long handlerId = ((DynamicObject) sumRecordEntry.get(i)).getLong("handler.id");
                if (handlerId != currentUserId) {
                    sumRecordCard.setChildVisible(false, i, new String[]{"handlerhead"});
                    sumRecordCard.setChildVisible(false, i, new String[]{"handler"});
                    sumRecordCard.setChildVisible(false, i, new String[]{"basedatapropfield2"});
                } else {
                    sumRecordCard.setChildVisible(false, i, new String[]{"handlerhead1"});
                    sumRecordCard.setChildVisible(false, i, new String[]{"labelap1"});
                    sumRecordCard.setChildVisible(false, i, new String[]{"labelap2111"});
                }
            }
        } else {
            for (int i = 0; i < sumRecordEntry.size(); i++) {
                sumRecordCard.setChildVisible(false, i, new String[]{"handlerhead1"});
                sumRecordCard.setChildVisible(false, i, new String[]{"labelap1"});
                sumRecordCard.setChildVisible(false, i, new String[]{"labelap2111"});
            }
        }

        // 显示样式调整
        customStyle();
    }


    @Override
    protected Set<String> permissionNotShowSet() {
        // Delegates to ListUtils with this view and the fixed area code 5L. The result is the
        // permission-driven set of field keys not to show.
        return ListUtils.getShowAreaNotShowFieldSet(this.getView(), 5L);
    }

    /**
     * 总评页面评语全部显示，还是只显示最后一项
     * @return true只显示最后一项，false全部显示
     */
    @Override
    protected boolean isEvalapShowLast() {
        Map<String, String> scoreShowMap = ListUtils.getScoreShowMap(this.getView());
        // True only when the "comment" entry is exactly "show_last"; a missing entry gives false,
        // so all comments show.
        return "show_last".equals(scoreShowMap.get("comment"));
    }

    /**
     * 总评页面综合评分显示结果还是过程
     * @return true显示结果  false过程
     */
    @Override
    protected boolean isOseapShowResult() {
        Map<String, String> scoreShowMap = ListUtils.getScoreShowMap(this.getView());
        // Reads the "sum" entry, and only the exact value "show_result" selects result-only
        // display.
        return "show_result".equals(scoreShowMap.get("sum"));
    }

    /**
     * 总评页面考评等次显示结果还是过程
     * @return true显示结果  false过程
     */
    protected boolean isOleapShowResult() {
        Map<String, String> scoreShowMap = ListUtils.getScoreShowMap(this.getView());
        // Same check as the score option, but on the "level" entry; this one drives hiding the
        // grade.
        return "show_result".equals(scoreShowMap.get("level"));
    }


}
