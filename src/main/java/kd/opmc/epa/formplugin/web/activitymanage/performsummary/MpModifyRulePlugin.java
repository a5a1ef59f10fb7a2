/*
 * Lets a user change how one evaluation object's calibration items are weighted into its
 * performance summary, then recalculate that summary. On bind, the summary precision and level
 * names are stored in the page cache. Then the person header, the current weighting mode, the
 * calibration grid (calentryentity), the rule grid (ruleentryentity) and the formula text
 * (mpresult) are built, in that order. Adding items through the mpcalcitems picker, deleting items
 * or changing mode or percent rebuilds the rule grid and then the formula. The sumcalc operation
 * checks the weights, saves item usage, the rule and the object's rule links in one transaction,
 * reruns the summary calculation and closes back to the parent.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumRuleCalBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;
import kd.opmc.epa.formplugin.web.activitymanage.performsummary.extpoint.MpExtPoint;

/**
 * 处理绩效等级汇总规则的修改
 *
 */

public class MpModifyRulePlugin extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {

    private static final Log LOG = LogFactory.getLog(MpModifyRulePlugin.class);
    /**
     * Mode radio field. Its value "1" gives every item a zero weight under AVG_WEIGHT. Its value
     * "2" shows the editable rule grid and uses its percentages under CUSTOM_PROPORTION, as
     * modifyMpRule and sumCalcRsult branch on it.
     */
    private static final String RADIOGROUP = "radiogroupfield";
    /**
     * MULTI, ADD and PER build the weighted formula in calcMpResulit, for example
     * "Q1*60.00%+Q2*40.00%".
     */
    private static final String MULTI = "*";
    private static final String ADD = "+";
    private static final String PER = "%";
    /**
     * Operation keys dispatched in afterDoOperation; PERCRNT is the rule-grid field name watched
     * in propertyChanged.
     */
    private static final String SUMCALC = "sumcalc";
    private static final String PERCRNT= "percent";
    private static final String ADDCALCITEM = "addcalcitem";
    private static final String DELCALCITEM = "delcalcitem";
    /**
     * Multi-select basedata field used only as a picker for new calibration items; addCalEntry
     * clears it after each pick.
     */
    private static final String MPCALCITEMS = "mpcalcitems";

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Both custom params are cast straight to Long, so the opener must pass them as Long
        // values or the cast throws.
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
        Long actObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actObjId");
        //初始化当前绩效汇总设置的精度
        PerfSumResultDomainService perfSumResultDomainService = new PerfSumResultDomainService();
        // The settings must be cached before assembleCalItem runs, because assembleCalItem and
        // addCalEntry read precision and level names back from the page cache, not from this
        // local.
        PerfSumResultSetBo perfSumResultSetBo = perfSumResultDomainService.getPerfSumDataDealSetByActivityId(activityId, false);
        // Keys have the form "levelId_lop", which is how assembleCalItem and addCalEntry look up
        // the displayed level name.
        Map<String, String> levelSeq2NameMapByEvaObjId = perfSumResultDomainService.getLevelSeq2NameMapByEvaObjId(actObjId);
        perfSumResultSetBo.setLevelNameMap(levelSeq2NameMapByEvaObjId);
        this.getView().getPageCache().put("perfSumResultSet", SerializationUtils.toJsonString(perfSumResultSetBo));
        // 初始化聘用关系信息
        DynamicObject actObj = initPersonInfo(actObjId);
        // 根据聘用关系信息查询mprule
        String mpMode = queryMpruleByActObj(actObj);
        // The mode must be set before modifyMpRule and calcMpResulit, which read it to decide
        // whether the rule grid is shown.
        getModel().setValue(RADIOGROUP, mpMode);
        this.getView().updateView(RADIOGROUP);
        // 组装校准项entry
        assembleCalItem(actObjId);
        // 默认读取当前已有的方案
        modifyMpRule(mpMode);
        // 汇总结果
        calcMpResulit();
        //初始化控制赋值后的精度和绩效等级汇总结果精度一致
        ClientViewProxy clientViewProxy = (ClientViewProxy) getView().getService(IClientViewProxy.class);
        // Pushes the same numeric accuracy to the client-side editor of sopfield, so the grid
        // shows the scale that assembleCalItem rounded to.
        clientViewProxy.invokeControlMethod("calentryentity", "setColEditorProp", new Object[]
                {"sopfield", "sc", perfSumResultSetBo.getNumAccuracy()});
    }

    /**
     * 获取绩效汇总设置信息
     * @param view view
     * @return 绩效汇总设置信息
     */
    private PerfSumResultSetBo getPerfSumResultSet(IFormView view) {
        // The cache holds the JSON written in afterBindData; if it is missing, an empty settings
        // object is returned instead.
        String perfSumResultSet = view.getPageCache().get("perfSumResultSet");
        if (HRStringUtils.isEmpty(perfSumResultSet)) {
            return new PerfSumResultSetBo();
        }

        return SerializationUtils.fromJsonString(perfSumResultSet, PerfSumResultSetBo.class);
    }

    private String queryMpruleByActObj(DynamicObject actObj){
        // Default mode "1" is kept when neither the object nor its activity has a rule.
        String mpMode = "1";
        // 根据聘用关系信息查询mprule
        DynamicObject mprule = actObj.getDynamicObject("mprealrule") != null ?actObj.getDynamicObject("mprealrule") :
                actObj.getDynamicObject("activity").getDynamicObject("mprule");
        // The object's own mprealrule wins over the activity's mprule; the rule is reloaded by id
        // to read its mpmode.
        if (mprule != null) {
            MpRuleEntityService mpRuleEntityService = new MpRuleEntityService();
            DynamicObject newMpRule = mpRuleEntityService.loadDynamicObject(new QFilter("id", "=", mprule.getLong("id")));
            mpMode = newMpRule.getString("mpmode");
        }
        return mpMode;
    }

    /**
     * Builds the formula text shown in mpresult from the current grids. With rule rows, it is a
     * weighted sum of timetag*percent terms. With calibration rows but no rule rows, it is the
     * plain average of the timetags. With an empty calibration grid, it is an empty string.
     */
    private void calcMpResulit() {
        DynamicObjectCollection calColls = getModel()
                .getDataEntity(true).getDynamicObjectCollection("calentryentity");
        StringBuilder ruleBuilder = new StringBuilder();
        if(calColls !=null && calColls.size()>0 ){
            //查询已有的加权规则
        DynamicObjectCollection ruleColls = getModel()
                .getDataEntity(true).getDynamicObjectCollection("ruleentryentity");
        // Rule rows exist only in mode "2", since modifyMpRule clears them in every other case.
        if(!HRObjectUtils.isEmpty(ruleColls) && ruleColls.size()>0){
            for(int i=0;i<ruleColls.size();i++){
           if(i == ruleColls.size() -1 ) {
               // The last term gets no trailing "+". Percent is rounded to 2 places half-up, so
               // rows Q1/60 and Q2/40 give "Q1*60.00%+Q2*40.00%".
               ruleBuilder.append(ruleColls.get(i).getString("ruletimetag")).append(MULTI)
                       .append(((DynamicObject)ruleColls.get(i)).getBigDecimal("percent").setScale(2, 4)).append(PER);
            }else{ ruleBuilder.append(((DynamicObject)ruleColls.get(i)).getString("ruletimetag")).append(MULTI)
                       .append(((DynamicObject)ruleColls.get(i)).getBigDecimal("percent").setScale(2, 4)).append(PER)
                       .append(ADD);
           }
            }
        }else{
            // Average form: each timetag is appended followed by "+", the final "+" is removed,
            // and the row count is appended as the divisor.
            ruleBuilder.append("(");
            for (int i=0;i<calColls.size();i++){
                String rulename = ((DynamicObject)calColls.get(i)).getString("mpcalcitem.timetag") ;
                if(i == ruleColls.size() - 1){ruleBuilder.append(rulename);}
                    ruleBuilder.append(rulename).append(ADD);
            }
            ruleBuilder.deleteCharAt(ruleBuilder.length()-1);
            // Two rows tagged Q1 and Q2 with no rule rows give "(Q1+Q2)/2".
            ruleBuilder.append(")").append("/").append(calColls.size());
        }
        }else {
            ruleBuilder.append("");
        }
        getModel().initValue("mpresult",ruleBuilder.toString());
        this.getView().updateView("mpresult");
    }

    /**
     * Rebuilds the rule grid from the calibration grid. It runs only in mode "2" with at least one
     * calibration row; otherwise the rule grid is emptied and hidden. beginInit and endInit
     * bracket the row changes in both branches.
     */
    private void modifyMpRule(String selectVal) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[0]);
                setter.addField("rulename");
                setter.addField("percent");
                setter.addField("ruletimetag");
       // Reads the calibration rows, so callers must fill calentryentity before calling this
       // method.
       DynamicObjectCollection calColls = getModel().getDataEntity(true).getDynamicObjectCollection("calentryentity");
       ActivityEvaluationObjectEntityService actEvalObjService = new ActivityEvaluationObjectEntityService();
        if ((!HRObjectUtils.isEmpty(calColls) && calColls.size()>0) && "2".equals(selectVal)) {
            for (DynamicObject calitem : calColls) {
                String timeTag = calitem.getString("mpcalcitem.timetag");
                // Rule names have the form "timetag.number"; sumCalcRsult matches rule rows back
                // to calibration rows by this same string.
                String rulename = timeTag+ "."+ calitem.getString("mpcalcitem.number");
                Long actObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actObjId");
                // The evaluation object and its rule are reloaded for every calibration row, using
                // the same mprealrule-then-activity-mprule order as queryMpruleByActObj.
                DynamicObject actObj = actEvalObjService.loadDynamicObject(new QFilter("id", "=", actObjId));
                DynamicObject mprule = actObj.getDynamicObject("mprealrule") != null ? actObj.getDynamicObject("mprealrule") :
                        actObj.getDynamicObject("activity").getDynamicObject("mprule");
                // Items whose timetag has no entry in the stored rule, or when there is no rule,
                // get weight 0.00.
                BigDecimal weight = new BigDecimal("0.00");
                if (mprule != null) {
                    MpRuleEntityService mpRuleEntityService = new MpRuleEntityService();
                    DynamicObject mpRule = mpRuleEntityService.loadDynamicObject(new QFilter("id", "=", mprule.getLong("id")));
                    DynamicObjectCollection ruleEntrys = mpRule.getDynamicObjectCollection("entryentity");
                    for(DynamicObject entry:ruleEntrys){
                        // If several rule entries share the timetag, the last one wins.
                        if(timeTag.equals(entry.getString("timetag"))){
                            weight = entry.getBigDecimal("weight").setScale(2, 4);
                        }
                    }
            setter.addRow(new Object[]{rulename, weight,timeTag});
                }else{
                    setter.addRow(new Object[]{rulename,weight,timeTag});
                    }
                }
            this.getView().setVisible(Boolean.TRUE, new String[]{"ruleentryentity"});
            // All existing rule rows are replaced, so percentages typed by the user are reset to
            // the stored weights whenever this runs (after picking or deleting items, or a mode
            // change).
            model.deleteEntryData("ruleentryentity");
            model.batchCreateNewEntryRow("ruleentryentity", setter);
            model.endInit();
        }else{
            model.deleteEntryData("ruleentryentity");
            model.endInit();
            this.getView().setVisible(Boolean.FALSE, new String[]{"ruleentryentity"});
        }
        this.getView().updateView("ruleentryentity");
    }

    /**
     * Rebuilds the calibration grid from stored items of this evaluation object that are flagged
     * isused, applying the cached precision and level names to each row.
     */
    private void assembleCalItem(Long actObjId) {
        //首先清空已有的校准明细
        getModel().deleteEntryData("calentryentity");
        MpCalcItemEntityService mpCalcItemEntityService = new MpCalcItemEntityService();
        DynamicObject[] calcitems = mpCalcItemEntityService.loadDynamicObjectArray(new
                QFilter[] {new QFilter("evaobj","=",actObjId),new QFilter("isused","=","1")});
        if(!HRObjectUtils.isEmpty(calcitems) && calcitems.length>0){
            // 读取精度数据
            PerfSumResultSetBo perfSumResultSetBo = getPerfSumResultSet(this.getView());
            // The cached numAccuracy is a string; it must parse as an int or the load fails here.
            int numAccuracy = Integer.parseInt(perfSumResultSetBo.getNumAccuracy());
            String scaleType = perfSumResultSetBo.getScaleType();
            for(int i=0;i<calcitems.length;i++){
                BigDecimal sopBig = calcitems[i].getBigDecimal("sop");
                // scaleType "10" maps to ROUND_UP, "20" to ROUND_DOWN and anything else to
                // ROUND_HALF_UP. With accuracy 2, a sop of 3.456 becomes 3.46, 3.45 or 3.46
                // respectively.
                sopBig = sopBig.setScale(numAccuracy,StringUtils.equals(scaleType,"10") ? 0:(StringUtils.equals(scaleType,"20") ? 1:4));
                int row = getModel().createNewEntryRow("calentryentity");
                getModel().initValue("mpcalcitem", calcitems[i].getLong("id"),row);
                getModel().initValue("perffilefield",calcitems[i].getLong("evaobj.perffile.id"),row);
                getModel().initValue("sopfield",sopBig,row);
                String lopStr = calcitems[i].getString("lop");
                // 读取绩效等级的名称
                long perfleveId = calcitems[i].getLong("perfleve.id");
                // Looks up the level name by "perfleveId_lop", for example level 100 with lop "3"
                // uses key "100_3". A missing key leaves the field null.
                getModel().initValue("lopfield", perfSumResultSetBo.getLevelNameMap().get(perfleveId+"_"+lopStr),row);
            }
            this.getView().updateView("calentryentity");
        }
    }

    /**
     * Loads the evaluation object and fills the header: perf file, photo, assessment group,
     * position type and, if present, labour relation status. The loaded object is returned for the
     * rule lookup.
     */
    private DynamicObject initPersonInfo(Long actObjId) {
        ActivityEvaluationObjectEntityService actEvalObjService = new ActivityEvaluationObjectEntityService();
        DynamicObject actObj = actEvalObjService.loadDynamicObject(new QFilter("id", "=", actObjId));
        if(!HRObjectUtils.isEmpty(actObj)){
            getModel().initValue("perffile", actObj.getLong("perffile.id"));
            Image image = (Image)this.getControl("headsculpture");
            image.setUrl(HRImageUrlUtil.getImageFullUrl(String.valueOf(actObj.getString("person" + ".headsculpture"))));
            Label assgroupLab = (Label)this.getControl("assgroup");
            assgroupLab.setText(actObj.getString("assgroup" + ".name"));
            Label postypeLab = (Label)this.getControl("postype");
            postypeLab.setText(actObj.getString("empposrel" + ".postype" + ".name"));
            DynamicObject employeeDy = actObj.getDynamicObject("employee");
            // Employee is optional; without it the labour status label is left unchanged.
            if(!HRObjectUtils.isEmpty(employeeDy)) {
                Label laborLab = (Label)this.getControl("laborrelstatus");
                laborLab.setText(employeeDy.getString("laborrelstatus" + ".name"));
            }
        }
        this.getView().updateView("infoflexpanel");
        return actObj;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // 绩效模式发生变化
        Object value = getModel().getValue(RADIOGROUP);
        if(RADIOGROUP.equals(name)){
            modifyMpRule((String)value);
            //汇总结果
            calcMpResulit();
        } else if(PERCRNT.equals(name)){
            // value is the mode radio's value here, not the edited percent.
            if("2".equals(value)){
                //汇总结果
                calcMpResulit();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate abstractOperate = (AbstractOperate)args.getSource();
        String operateKey = abstractOperate.getOperateKey();
        switch (operateKey){
            case SUMCALC:
                sumCalcRsult();
                break;
            case ADDCALCITEM:
                BasedataEdit additem = (BasedataEdit)this.getControl(MPCALCITEMS);
                // Opening the picker this way runs beforeF7Select for filtering and afterF7Select
                // for adding the picked rows.
                additem.click();
                break;
            case DELCALCITEM:
                //删除校准明细
                this.delCalEntry();
                //重新加载加权方案
                Object mpMode = getModel().getValue(RADIOGROUP);
                modifyMpRule((String)mpMode);
                //汇总结果
                calcMpResulit();
                break;
            default:
                break;
        }
    }

    /**
     * 重新加权计算
     */
    private void sumCalcRsult() {
       DynamicObjectCollection calColls =  getModel()
               .getDataEntity(true).getDynamicObjectCollection("calentryentity");
        if(calColls !=null && calColls.size()>0 ){
            String radio = (String)getModel().getValue(RADIOGROUP);
            Long actObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actObjId");
            ActivityEvaluationObjectEntityService actEvalObjService = new ActivityEvaluationObjectEntityService();
            DynamicObject actObj = actEvalObjService.loadDynamicObject(new QFilter("id", "=", actObjId));
            // nodeindex is passed with actObj to the service check that decides whether saving may
            // go ahead.
            Integer nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");
            PerfSumResultDomainService perfSumResultDomainService = new PerfSumResultDomainService();
            MpCalcItemEntityService mpCalcItemEntityService = new MpCalcItemEntityService();
            MpRuleEntityService mpRuleEntityService = new MpRuleEntityService();
            PerfSumCalDomainService perfSumCalDomainService = new PerfSumCalDomainService();
        // The save runs only when the check returns false; otherwise the else branch shows an
        // error naming the perf file and its bill number.
        if (!perfSumResultDomainService.checkEvaObjNotInToBeMP(nodeIndex, actObj)) {
            MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
            List<MpRuleSetEntryVO> mpRuleSetEntrys = new ArrayList<>(10);
            PerfSumRuleCalBo perfSumRuleCalBo = new PerfSumRuleCalBo();
            List<DynamicObject> updatecalObjs = new ArrayList<>(10);;
            List<DynamicObject> delcalObjs = new ArrayList<>(10);
           // Ids of items still in the grid. Every stored item of this object not in this list is
           // marked unused.
           List<Long> calItemIds =calColls.stream().map(cal->cal.getLong("mpcalcitem.id")).collect((Collectors.toList()));
            // Loads all items of the object, used or not, so items removed from the grid can be
            // switched off.
            DynamicObject[] allCalObjs = mpCalcItemEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("evaobj","=",actObjId)});
        for(DynamicObject calitemobj:allCalObjs){
        // A light id/isused copy is queried per item, and only that flag is written back.
        DynamicObject updateCalObj = mpCalcItemEntityService.queryOne("id,isused",new QFilter("id", "=", calitemobj.getLong("id")));
        if (calItemIds.contains(calitemobj.getLong("id"))) {
            DynamicObject calobj = calColls.stream()
                    .filter(cal->cal.getLong("mpcalcitem.id")==calitemobj.getLong("id"))
                    .findFirst().orElse(null);
            updateCalObj.set("isused",Boolean.TRUE);
            updatecalObjs.add(updateCalObj);
            //组装校准明细加权规则实体
            MpRuleSetEntryVO mpRuleSetEntryVO = new MpRuleSetEntryVO();
            mpRuleSetEntryVO.setTimetag(calobj.getString("mpcalcitem.timetag"));
             // Mode "1": every item gets weight 0.00 and the calculation is set to AVG_WEIGHT.
             if("1".equals(radio)){
                 //组装部门绩效汇总计算实体
                 BigDecimal weight = new BigDecimal("0.00").setScale(2, 4);
                 //组装加权实体
                 mpRuleSetEntryVO.setWeight(weight);
                 perfSumRuleCalBo.setMpModeEnum(MpModeEnum.AVG_WEIGHT);
                 perfSumRuleCalBo.addMpCalcItemInfo(calobj.getLong("mpcalcitem.id"), calobj.getString("mpcalcitem.timetag"), weight);
                }else{
                   //组装部门绩效汇总计算实体
                    //部门绩效保存校准规则
                      DynamicObjectCollection ruleColls = getModel().getDataEntity(true).getDynamicObjectCollection("ruleentryentity");
                      if (!HRObjectUtils.isEmpty(ruleColls) && ruleColls.size() > 0) {
                          // Percentages are summed after 2-place half-up rounding and compared to
                          // 100 with compareTo, which ignores scale. For example 33.33+33.33+33.34
                          // passes, but 33.33 three times (99.99) is rejected.
                          BigDecimal totalPer = BigDecimal.valueOf(0.0);
                          BigDecimal sumPer = BigDecimal.valueOf(100.0);
                          for (DynamicObject rule : ruleColls) {
                              totalPer = totalPer.add(rule.getBigDecimal("percent").setScale(2, 4));
                          }
                          // 是否进行自定义权重校验,默认进行校验
                          boolean isCustWeightValidationRequired = MpExtPoint.isCustomWeightValidationRequired(this.getView(),
                                  this.getView().getFormShowParameter());
                          if (isCustWeightValidationRequired && sumPer.compareTo(totalPer) != 0) {
                              this.getView().showTipNotification(ResManager.loadKDString(
                                      "各汇总项的“权重”之和须等于100%。", "MpModifyRulePlugin_0", "opmc-epa-formplugin", new Object[0]));
                              // Returning here, before the transaction, means nothing is written
                              // when the weights are invalid.
                              return;
                          }
                          for (DynamicObject rule : ruleColls) {
                              String rulename = calobj.getString("mpcalcitem.timetag") + "." + calobj.getString("mpcalcitem.number");
                              // The weight comes only from the rule row whose name equals
                              // "timetag.number" for this item. Without a match, the entry keeps
                              // no weight and the item is not added to the calculation.
                              if (rulename.equals(rule.getString("rulename"))) {
                                  //组装加权实体
                                  mpRuleSetEntryVO.setWeight(rule.getBigDecimal("percent").setScale(2, 4));
                                  perfSumRuleCalBo.setMpModeEnum(MpModeEnum.CUSTOM_PROPORTION);
                                  perfSumRuleCalBo.addMpCalcItemInfo(calobj.getLong("mpcalcitem.id"), calobj.getString("mpcalcitem.timetag"), rule.getBigDecimal("percent").setScale(2, 4));
                              }
                          }
                      }
                  }
                // 加权实体添加校准项
                mpRuleSetEntryVO.setCalcitem(calitemobj);
                mpRuleSetEntrys.add(mpRuleSetEntryVO);
        } else{
            updateCalObj.set("isused",Boolean.FALSE);
            delcalObjs.add(updateCalObj);
        }
        }
        mpRuleSetVO.setEntryentities(mpRuleSetEntrys);
        mpRuleSetVO.setMpmode(Integer.parseInt((String) this.getModel().getValue(RADIOGROUP)));
        // The saved formula is the current mpresult text from calcMpResulit.
        mpRuleSetVO.setMpformula((String)this.getModel().getValue("mpresult"));
        //是否开启汇总先删后计
        mpRuleSetVO.setErdealrule(1);
        // Item updates, the rule save and the object update share one required transaction. Any
        // exception marks it for rollback and is rethrown.
        TXHandle txHandle = TX.required();
        try {
            //保存校准明细以及加权规则详情
            DynamicObject[] updateCalItems = updatecalObjs.stream().toArray(DynamicObject[]::new);
          mpCalcItemEntityService.update(updateCalItems);
            // 删除未使用的校准项
            DynamicObject[] delCalItems = delcalObjs.stream().toArray(DynamicObject[]::new);
            // Items removed from the grid are kept but written back with isused false, so
            // assembleCalItem no longer loads them.
            mpCalcItemEntityService.update(delCalItems);
          // The rule is saved from the assembled value object, using the object's current mprule
          // id.
          DynamicObject mpSaveVO =  mpRuleEntityService.saveByVo(mpRuleSetVO,actObj.getLong("mprule.id"));
            // 绩效汇总加权规则回写对象
            DynamicObject updateActObj = actEvalObjService.queryOne("id,ismprmodify,mprsource,mprule,mprealrule"
                    ,new QFilter("id","=",actObjId));
            // Both mprule and mprealrule on the evaluation object are pointed at the saved rule,
            // and ismprmodify is set.
            updateActObj.set("ismprmodify",Boolean.TRUE);
            updateActObj.set("mprsource","1");
            updateActObj.set("mprule",mpSaveVO);
            updateActObj.set("mprealrule",mpSaveVO);
            actEvalObjService.updateOne(updateActObj);
           //再次进行绩效汇总计算
            perfSumRuleCalBo.setEvalObjId(actObjId);
            perfSumRuleCalBo.setActicityId(actObj.getLong("activity.id"));
          // A non-empty string from the calculation is an error message; it is shown and the form
          // stays open.
          String perfSumRes = perfSumCalDomainService.ruleCalPerfSumData(perfSumRuleCalBo);
          if (HRStringUtils.isNotEmpty(perfSumRes)) {
              this.getView().showErrorNotification(perfSumRes);
              return;
          }
          // The dirty flag is cleared first so closing does not prompt about unsaved changes.
          this.getModel().setDataChanged(false);
          this.getView().close();
          //刷新父页面
          this.getView().getParentView().invokeOperation("refresh");
          this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("修改成功，且汇总结果已重新计算。",
                  "MpModifyRulePlugin_1", "opmc-epa-formplugin", new Object[0]));
          // Sends the queued actions to the parent, so its refresh and success message reach the
          // client.
          this.getView().sendFormAction(this.getView().getParentView());
        } catch (Exception ex) {
            LOG.error(ex);
            txHandle.markRollback();
            throw ex;
        } finally {
            txHandle.close();
        }
        }else {
            String name = actObj.getString("perffile.name");
            String billno = actObj.getString("perffile.billno");
            this.getView().showErrorNotification(ResManager.loadKDString("{0}（{1}）：“结果汇总>待汇总”列表中找不到该数据，请检查后再执行。",
                    "MpModifyRulePlugin_2", "opmc-epa-formplugin", new Object[]{name, billno}));
            return;
        }
        }else{
            this.getView().showErrorNotification(ResManager.loadKDString("至少保留一条汇总数据。",
                    "MpModifyRulePlugin_3", "opmc-epa-formplugin", new Object[0]));
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = ((Control)evt.getSource()).getKey();
        switch (fieldKey){
            case MPCALCITEMS:
                Long actObjId = (Long)this.getView().getFormShowParameter().getCustomParam("actObjId");
                ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
                showParameter.setCustomParam("activity",this.getView().getFormShowParameter().getCustomParam("activity"));
                showParameter.setCustomParam("evaobj",actObjId);
                //查询已有的校准明细
                DynamicObjectCollection calColls = getModel().getDataEntity(true)
                        .getDynamicObjectCollection("calentryentity");
                List<Long> calItemIds = calColls.stream().map(cal->cal.getLong("mpcalcitem.id")).collect((Collectors.toList()));
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("evaobj","=",actObjId));
                // Already-listed ids are excluded here; addCalEntry still skips duplicates on its
                // side.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id","not in",calItemIds));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        String fieldKey = ((Control)evt.getSource()).getKey();
        switch (fieldKey){
            case MPCALCITEMS:
                DynamicObjectCollection calcItemColls = (DynamicObjectCollection)getModel().getValue(MPCALCITEMS);
                addCalEntry(calcItemColls);
                //重新加载加权方案
                Object mpMode = getModel().getValue(RADIOGROUP);
                modifyMpRule((String)mpMode);
                //汇总结果
                calcMpResulit();
                break;
            default:
                break;
        }
    }

    /**
     * 添加校准项时回填校准明细信息
     * @param calcItemColls 校准明细对象集合
     */
    private void addCalEntry(DynamicObjectCollection calcItemColls) {
        //查询已有的校准明细
        DynamicObjectCollection calColls = getModel().getDataEntity(true)
                .getDynamicObjectCollection("calentryentity");
        MpCalcItemEntityService mpCalcItemEntityService = new MpCalcItemEntityService();
        for(DynamicObject calcItem:calcItemColls){
            // The picker row holds only a reference, read from fbasedataid_id; the full item is
            // reloaded to get sop, lop, level and timetag.
            DynamicObject calcObj = mpCalcItemEntityService.loadDynamicObject(new QFilter("id", "=", calcItem.getLong("fbasedataid_id")));
        Boolean isExistCal = Boolean.FALSE;
            for(DynamicObject cal:calColls){
                // An item already in the grid is skipped, so picking it twice never creates a
                // second row.
                if(cal.getLong("mpcalcitem.id") == calcObj.getLong("id")){
                    isExistCal = Boolean.TRUE;
                }
            }
            if(!isExistCal){
                // 读取精度数据
                PerfSumResultSetBo perfSumResultSetBo = getPerfSumResultSet(this.getView());
                int numAccuracy = Integer.parseInt(perfSumResultSetBo.getNumAccuracy());
                String scaleType = perfSumResultSetBo.getScaleType();
                BigDecimal sopBig = calcObj.getBigDecimal("sop");
                sopBig = sopBig.setScale(numAccuracy,StringUtils.equals(scaleType,"10") ? 0:(StringUtils.equals(scaleType,"20") ? 1:4));
                String lopStr = calcObj.getString("lop");
                int row = getModel().createNewEntryRow("calentryentity");
                // This row's item is written with setValue, while the other fields use initValue,
                // matching assembleCalItem's layout.
                getModel().setValue("mpcalcitem", calcObj.getLong("id"),row);
                getModel().initValue("perffilefield",calcObj.getLong("evaobj.perffile.id"),row);
                getModel().initValue("sopfield",sopBig,row);
                // 读取绩效等级的名称
                long perfleveId = calcObj.getLong("perfleve.id");
                getModel().initValue("lopfield", perfSumResultSetBo.getLevelNameMap().get(perfleveId+"_"+lopStr),row);
            }
        }
        // Clears the picker so the next selection starts empty and earlier picks are not added
        // again.
        getModel().setValue(MPCALCITEMS,null);
        this.getView().updateView("calentryentity");
    }

    /**
     * 删除不用的校准项
     */
    private void delCalEntry(){
        // Runs after the delcalcitem operation; it only confirms with a message and clears the
        // grid's entry state, then afterDoOperation rebuilds the rule grid and formula.
        DynamicObjectCollection calColls = getModel().getDataEntity(true)
                .getDynamicObjectCollection("calentryentity");
        if(calColls != null) {
            String deleteMsg = ResManager.loadKDString("删除成功","MpModifyRulePlugin_4","opmc-epa-formplugin",new Object[0]);
            this.getView().showSuccessNotification(deleteMsg);
            EntryGrid calentryentity = (EntryGrid)this.getControl("calentryentity");
            calentryentity.clearEntryState();
        }
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        BasedataEdit mpCalsitems = (BasedataEdit)this.getView().getControl(MPCALCITEMS);
        mpCalsitems.addBeforeF7SelectListener(this);
        mpCalsitems.addAfterF7SelectListener(this);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        //关闭前不再校验数据是否修改
        this.getView().getModel().setDataChanged(false);

    }
}
