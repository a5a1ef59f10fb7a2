/*
 * Fills the confirmation-record page for one evaluated object. afterCreateNewData loads the
 * object's records for the confirming node and writes one card row per record: node status text, a
 * fixed label, score, level name and end time. It then copies the first record into the initial
 * fields and the last into the final fields. It also stores flags in the page cache, which
 * afterBindData reads later to hide level controls or the final area. afterBindData also sizes the
 * card panel and label from the row count. Level codes become names through a seq-to-name map for
 * the object's period level, and a missing name shows as "-".
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.cardentry.CardEntry;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;

/**
 * 确认-通用评估模板-评估记录
 */
public class ConfirmRecordTplPlugin extends AbstractBasePlugIn {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 被评估对象id
        Long actevalobjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");

        ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = new ActivityObjRecordEntityService();
        // 1.获取某一确认节点的确认记录
        DynamicObject[] confirmRecords = ACTIVITY_RECORD_ENTITY.queryRecordsByEvalIdAndNodeId(actevalobjId, AssessNodeStatusEnum.CONFIRMING.getNodeId());
        // With no records, the method returns before touching the model or page cache. The card
        // stays empty, and afterBindData then sets the label height to 10px for zero rows.
        if (ObjectUtils.isEmpty(confirmRecords)) {
            return;
        }
        // 2.组装数据创建卡片分录模型
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 数据模型开始初始化
        model.beginInit();
        // Existing rows are cleared inside beginInit/endInit, so the batch insert below replaces
        // rows instead of appending to them.
        model.deleteEntryData("entryentity");

        // The order of the fields added here must match the order of the arguments in each addRow
        // call below.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        // 评估节点
        vs.addField("nodestatus");
        // 标签（固定显示：确认结果）
        vs.addField("label");
        // 得分
        vs.addField("ose");
        // 等级
        vs.addField("ole");
        // 确认时间
        vs.addField("confirmdate");

        //被评估对象，获取考核周期等级相关参数
        ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();
        // 0.获取考核周期等级
        DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjWithScoreById(Collections.singletonList(actevalobjId));
        // Only the first object returned for the single id is used; the query must return it.
        DynamicObject evalObj = evalObjs[0];//此实体不为空
        //考核活动id，用于获取等级集合
        long activityId = evalObj.getDynamicObject("activity").getLong("id");
        //考核周期等级
        Long perfLevelId = evalObj.getLong("cfloplevel.id");

        //等级序号和等级名称映射
        Map<String, String> levelMap = new HashMap<>(16);
        // A null or 0 period level means none is set. The map then stays empty, so every level
        // lookup gives null and shows "-".
        if (perfLevelId != null && perfLevelId != 0L) {
            Map<Long, Map<String, String>> perfLevelIdLevelSeqLevelNameMap =
                    ScoreAndLevelUtils.getPerfLevelIdLevelSeqLevelNameMap(activityId, "seq", "levelname");
            // The outer map is keyed by period level id and the inner one by seq. If this level
            // has no entry, the empty map is kept.
            levelMap = perfLevelIdLevelSeqLevelNameMap.get(perfLevelId) == null ? levelMap : perfLevelIdLevelSeqLevelNameMap.get(perfLevelId);
        }

        // Rows follow the array order, and the same order decides which records become the initial
        // and the final values.
        for (DynamicObject recordDy : confirmRecords) {
            // 评估节点
            AssessNodeStatusEnum assessNodeStatusEnum = AssessNodeStatusEnum.getEnumByIdAndStatus(AssessNodeStatusEnum.CONFIRMING.getNodeId(), recordDy.getString("nodestatus"));
            // 标签（固定显示：确认结果）
            String labelStr = ResManager.loadKDString("确认结果：", "ConfirmRecordTplPlugin_0", "opmc-epa-formplugin");
            // 得分
            String ose = recordDy.getBigDecimal("ose").stripTrailingZeros().toPlainString();
            // 等级
            String ole = levelMap.get(recordDy.getString("ole"));
            // 确认时间
            Date confirmDate = recordDy.getDate("endtime");
            // The score is passed as null when oseisnull is set, so afterBindData hides that row's
            // score. Otherwise trailing zeros are removed: 85.500 becomes "85.5" and 100.00
            // becomes "100".
            vs.addRow(assessNodeStatusEnum.getText(),
                    labelStr,
                    recordDy.getBoolean("oseisnull") ? null : ose,
                    this.getOle(ole),
                    confirmDate);
        }
        // 卡片处理
        model.batchCreateNewEntryRow("entryentity", vs);

        // 数据模型初始化完毕
        model.endInit();
        //同步数据到页面
        getView().updateView("entryentity");
        //设置数据为未修改
        getModel().setDataChanged(false);

        // 3.数据同步到初始数据和最终数据区域
        // 初始数据区域
        DynamicObject startConfirmRecord = confirmRecords[0];
        // 初始得分
        if (!startConfirmRecord.getBoolean("oseisnull")) {
            // startose is set only when a score exists; otherwise it stays empty and afterBindData
            // hides it.
            getModel().setValue("startose", startConfirmRecord.getBigDecimal("ose").stripTrailingZeros().toPlainString());
        }
        // 初始等级
        getModel().setValue("startole", this.getOle(levelMap.get(startConfirmRecord.getString("ole"))));
        // 确认时间
        getModel().setValue("startdate", startConfirmRecord.getDate("endtime"));

        // 最后数据区域
        DynamicObject endConfirmRecord = confirmRecords[confirmRecords.length - 1];
        // 最终得分
        if (!endConfirmRecord.getBoolean("oseisnull")) {
            // With a single record, the final fields repeat the initial ones.
            getModel().setValue("endose", endConfirmRecord.getBigDecimal("ose").stripTrailingZeros().toPlainString());
        }
        // 最终等级
        getModel().setValue("endole", this.getOle(levelMap.get(endConfirmRecord.getString("ole"))));
        // 确认时间
        getModel().setValue("enddate", endConfirmRecord.getDate("endtime"));

        // 未设置考核周期等级时隐藏等级
        if (perfLevelId == null || perfLevelId == 0L) {
            // The flag goes into the page cache because the level controls are hidden later, in
            // afterBindData.
            this.getView().getPageCache().put("isHiddenOle", "true");
        }
        DynamicObject node = evalObj.getDynamicObject("assessnode");
        // The final area is hidden only while the object is still at the confirming node with
        // status confirming, to-be-appeal or terminate.
        if (node != null && AssessNodeStatusEnum.CONFIRMING.getNodeId() == node.getLong("id")) {
            if (HRStringUtils.equals(AssessNodeStatusEnum.CONFIRMING.getStatus(), evalObj.getString("nodestatus"))
                    || HRStringUtils.equals(AssessNodeStatusEnum.TO_BE_APPEAL.getStatus(), evalObj.getString("nodestatus"))
                    || HRStringUtils.equals(AssessNodeStatusEnum.TERMINATE.getStatus(), evalObj.getString("nodestatus"))) {
                this.getView().getPageCache().put("isHiddenLast", "true");
            }
        }
    }

    /**
     * Turns a missing level name into "-", which the hide logic in afterBindData treats as empty.
     */
    private String getOle(String ole) {
        if (ole == null) {
            ole = "-";
        }
        return ole;
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 处理：得分和等级隐藏
        this.oseAndOleHiddenHandle();
        //处理：最终数据隐藏
        String isHiddenLast = this.getView().getPageCache().get("isHiddenLast");
        if (HRStringUtils.equals("true", isHiddenLast)) {
            this.getView().setVisible(false, new String[]{"flexpanelap2", "labelap511", "labelap5111"});
        }

        CardEntry recordCard = (CardEntry) this.getView().getControl("entryentity");
        // getEndIndex is used as the number of card rows for both sizing rules below.
        int length = recordCard.getEntryData().getEndIndex();
        // With more than five rows, the panel height is fixed at 200px.
        if (length > 5) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("h", new LocaleString("200px"));
            this.getView().updateControlMetadata("flexpanelap1", map);
        }
        // The label grows 32px per row plus 10px; for example, 3 rows give 10 + 96 = "106px".
        String labelHeight = 10 + length * 32 + "px";
        Map<String, Object> map1 = new HashMap<>(16);
        map1.put("h", new LocaleString(labelHeight));
        this.getView().updateControlMetadata("labelap511", map1);
    }

    /**
     * 处理：得分和等级隐藏
     */
    private void oseAndOleHiddenHandle() {
        //未设置考核周期等级时隐藏等级信息
        String isHiddenOle = this.getView().getPageCache().get("isHiddenOle");
        if (HRStringUtils.equals("true", isHiddenOle)) {
            this.getView().setVisible(false, new String[]{"labelap2", "startole", "labelap22", "endole"});
        }
        //初始得分隐藏
        String startOse = (String) this.getModel().getValue("startose");
        // labelap2 is shared by the initial score and level, so it is hidden as soon as either one
        // is empty.
        if (HRStringUtils.isEmpty(startOse)) {
            this.getView().setVisible(false, new String[]{"labelap2", "startose"});
        }
        //初始等级隐藏
        String startOle = (String) this.getModel().getValue("startole");
        if (HRStringUtils.isEmpty(startOle) || HRStringUtils.equals("-", startOle)) {
            this.getView().setVisible(false, new String[]{"labelap2", "startole"});
        }
        //最终得分隐藏
        String endOse = (String) this.getModel().getValue("endose");
        // labelap22 works the same way for the final score and level.
        if (HRStringUtils.isEmpty(endOse)) {
            this.getView().setVisible(false, new String[]{"labelap22", "endose"});
        }
        //最终等级隐藏
        String endOle = (String) this.getModel().getValue("endole");
        if (HRStringUtils.isEmpty(endOle) || HRStringUtils.equals("-", endOle)) {
            this.getView().setVisible(false, new String[]{"labelap22", "endole"});
        }
        //逐行隐藏空的得分和等级
        CardEntry recordCard = (CardEntry) this.getView().getControl("entryentity");
        // Each row is checked on its own. setChildVisible hides controls only in row i, and
        // labelap21 is hidden when either that row's score or its level is empty.
        for (int i = 0; i < recordCard.getEntryData().getEndIndex(); i++) {
            String ose = (String) this.getModel().getValue("ose", i);
            if (HRStringUtils.isEmpty(ose)) {
                recordCard.setChildVisible(false, i, new String[]{"labelap21", "ose"});
            }
            String ole = (String) this.getModel().getValue("ole", i);
            if (HRStringUtils.isEmpty(ole) || HRStringUtils.equals("-", ole)) {
                recordCard.setChildVisible(false, i, new String[]{"labelap21", "ole"});
            }
        }
    }
}
