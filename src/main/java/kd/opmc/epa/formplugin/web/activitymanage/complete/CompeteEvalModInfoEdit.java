/*
 * Fills a card entry with one row per objective-set score record of an assessed object. Each row
 * shows the record's score, rounded with the decimal places and rounding rule passed in, and its
 * level caption. afterBindData builds the filter from the object id, narrowed to
 * evaluation-process nodes when isEval is set, and queries record ids. initEvalModInfo builds the
 * rows inside beginInit/endInit, refreshes the entry and clears the changed flag.
 */
package kd.opmc.epa.formplugin.web.activitymanage.complete;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

public class CompeteEvalModInfoEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //获取考核对象id
        Long evalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("epa_actevalobj");
        QFilter qFilter = new QFilter("actevalobj", "=",evalObjId);

        //如果是在评价过程，添加评价过程对应的节点id
        String isEval = (String) this.getView().getFormShowParameter().getCustomParam("isEval");
        // Only the exact string "1" narrows the query to the evaluation-process node ids; any
        // other value or null keeps all nodes.
        if ("1".equals(isEval)) {
            QFilter nodeFilter = new QFilter("assessnode", "in", NodeTabMapEnum.EVAL_PROCESS.getNodeId());
            qFilter = qFilter.and(nodeFilter);
        }
        ObjsetScoreRecordDomainService objsetScoreRecordService = new ObjsetScoreRecordDomainService();
        DynamicObject[] objSetScoreRecords = objsetScoreRecordService.query("id", new QFilter[] {qFilter});

        initEvalModInfo(objSetScoreRecords);
    }


    /**
     * 初始化等级模型列表值
     * @param objSetScoreRecords
     */
    protected void initEvalModInfo(DynamicObject[] objSetScoreRecords) {

        IFormView view = this.getView();
        AbstractFormDataModel model = (AbstractFormDataModel)view.getModel();
        // beginInit/endInit wrap the bulk row creation so field values are set without firing
        // per-field change handling.
        model.beginInit();


        //动态构建所有模型分数的多行数据
        model.deleteEntryData("entryentity");
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("objsetscorerecord", new Object[0]);

        for (DynamicObject recordDy : objSetScoreRecords) {

            // Each row stores only the record id; score and level are then read through the
            // objsetscorerecord reference.
            vs.addRow(new Object[]{recordDy.getLong("id")});
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        DynamicObjectCollection recordEntry = (DynamicObjectCollection)view.getModel().getEntryEntity("entryentity");

        //获取考核方案的考核等级
        Long assessFormId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("assessform.id"));
        ActEvalObjDetailApplicationService appService = new ActEvalObjDetailApplicationService();
        List<ComboItem> perfLevelItems = appService.queryPerfLevelItemByRule(assessFormId);
        Map<String,String> levelMap = new HashMap<>(16);
        for (ComboItem perfLevelItem : perfLevelItems) {
            levelMap.put(perfLevelItem.getValue(), perfLevelItem.getCaption().getLocaleValue());
        }

        // 得分小数位数
        Integer numAccuracy = Integer
                .parseInt((String) this.getView().getFormShowParameter().getCustomParam("numaccuracy"));
        // 得分舍入规则
        String scaleType = (String)this.getView().getFormShowParameter().getCustomParam("scaletype");

        for (DynamicObject record :recordEntry) {
            //设置模型得分
            record.set("ose", record.getBigDecimal("objsetscorerecord.score")
                    .setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()));

            //绑定等级
            String ole = levelMap.get(record.get("objsetscorerecord.level"));
            // A level code missing from the scheme's levels is shown as "-".
            record.set("ole", ole != null ? ole : "-");
        }
        model.endInit();
        view.updateView("entryentity");

        // The computed display values are marked unchanged so they do not count as user edits.
        view.getModel().setDataChanged(false);
        // 未查询到考核等级时，隐藏等级显示
        if(levelMap.isEmpty()){
            CardEntry entryEntity = this.getControl("entryentity");
            for(int i = 0; i < recordEntry.size(); i++){
                entryEntity.setChildVisible(Boolean.FALSE,i, new String[]{"labelap3", "oleap"});
            }
        }
    }
}
