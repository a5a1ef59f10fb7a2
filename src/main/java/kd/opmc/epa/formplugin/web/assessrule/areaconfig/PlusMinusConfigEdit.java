/*
 * Drives the bonus and deduction area configuration form, which is opened two views below an
 * owning page. After binding, it caches the original area name and fills each row's property type
 * and length from its area field. When the grandparent is an assessment form, it takes that form's
 * score system, and it shows the scoring-option picker only for option scoring. The picker is
 * limited to the score system's intervals. The donothing operation checks the name against the
 * grandparent's cached name set, then the option rule and the two limits, and starts save either
 * directly or after a confirm when both limits are zero.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaconfig;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.HashSetToStringUtils;

/**
 * 加减分配置编辑页面
 *
 */
public class PlusMinusConfigEdit extends AbstractMiddleConfigEdit{

	/**
	 * Area field numbers whose rows deleteentry refuses to remove, matched against each selected
	 * row's areafield.number.
	 */
	private static final Set<String> CANNOT_DEL_FIELD_SET = Collections.unmodifiableSet(
            Sets.newHashSet("indctrname", "evalscore", "subscoremin", "addscoremax"));
	
    /**
     * Handed to the parent class through getLockField.
     */
    private static final Set<String> LOCK_FIELD_SET = Collections.unmodifiableSet(Sets.newHashSet("indctrname", "evalscore", "evaldesc"));
    
    private static final String EVAL_MODE = "evalmode";
    
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		setPrecisionScale();
		
		// Cached so beforeDoOperation runs the duplicate-name check only when the name differs
		// from the one loaded here.
		getView().getPageCache().put("oriname", getModel().getDataEntity().getString("areacustname"));
		
		DynamicObjectCollection entryEntity = super.getModel().getEntryEntity("entryentity");
		// Copies the referenced area field's property type and max length onto each row, and row i
		// of the collection maps to model row i.
		for (int i = 0; i < entryEntity.size(); i++) {
		    DynamicObject areaFieldRegDynObj = (DynamicObject) entryEntity.get(i);
		    super.getModel().setValue("proptype", areaFieldRegDynObj.getString("areafield.proptype"), i);
		    super.getModel().setValue("fieldlength", areaFieldRegDynObj.getInt("areafield.max"), i);
		}
		
		// Only when the grandparent view is an assessment form does its score system replace the
		// one stored in this configuration.
		String entityId = getView().getParentView().getParentView().getEntityId();	
		if(StringUtils.endsWith(entityId, "epa_assessform")) {
			DynamicObject scoreSystemOld = (DynamicObject) getModel().getValue("scoresystem"); // 配置页面的计分体系
			DynamicObject scoreSystemNew = getView().getParentView().getParentView().getModel().getDataEntity().getDynamicObject("scoresystem"); // 评估页面的计分体系
			getView().getModel().setValue("scoresystem", scoreSystemNew);
			
			// A different score system invalidates the chosen option, so the option is cleared and
			// the mode reset to full; a previously empty score system keeps both.
			if(scoreSystemOld != null && scoreSystemOld.getLong("id") != scoreSystemNew.getLong("id")) {
				getView().getModel().setValue("evaloption", null);
				getView().getModel().setValue("evalmode", EvalModeEnum.FULL_IN.getValue());
			}
		} 
		
		String evalMode = (String) getModel().getValue(EVAL_MODE);
		if(EvalModeEnum.OPTION.getValue().equals(evalMode)) { // 选项评分
			getView().setVisible(Boolean.TRUE, new String[] {"evaloption"});
			BasedataEdit evalField = (BasedataEdit)this.getControl("evaloption");
		    evalField.setMustInput(true);
		} else {
			getView().setVisible(Boolean.FALSE, new String[] {"evaloption"});
		}
		
		// Resets the dirty flag after the programmatic setValue calls above, so opening the form
		// alone does not count as an edit.
		getModel().setDataChanged(false);
	}

	
	/**
	 * Applies one metadata map, built from the show parameter, to both the plus and minus limit
	 * controls so they get the same settings.
	 */
	private void setPrecisionScale() {
		FormShowParameter fsp = getView().getFormShowParameter();
		Map<String,Object> itemMap = DrawAreaUtils.getPcScItemMap(fsp);
		getView().updateControlMetadata("pluslimit", itemMap);
		getView().updateControlMetadata("minuslimit", itemMap);
	}
	
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		BasedataEdit evalOptionEdit = (BasedataEdit)this.getView().getControl("evaloption");
		evalOptionEdit.addBeforeF7SelectListener(this);
	}
	
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		// Only the evaloption picker is filtered here; other F7 fields keep whatever the parent
		// added.
		String fieldKey = ((Control) beforeF7SelectEvent.getSource()).getKey();
        if ("evaloption".equals(fieldKey)) {
        	DynamicObject scoreSystem = (DynamicObject) getModel().getValue("scoresystem");
        	if(scoreSystem == null) {
        		// An id in-filter over an empty list can match nothing, so without a score system
        		// the picker offers no options.
        		QFilter nullQFilter = new QFilter("id", "in", new ArrayList<>(1));
            	beforeF7SelectEvent.getCustomQFilters().add(nullQFilter);
            	return;
        	}
        	
        	DynamicObjectCollection interValColl = scoreSystem.getDynamicObjectCollection("systeminterval");
        	if(interValColl == null || interValColl.size() == 0) {
        		QFilter nullQFilter = new QFilter("id", "in", new ArrayList<>(1));
            	beforeF7SelectEvent.getCustomQFilters().add(nullQFilter);
            	return;
        	}
        	
        	// Collects the score interval id of every systeminterval row; for intervals 101 and
        	// 102 the filter becomes id in [101, 102].
        	List<Long> ids = (List<Long>) interValColl.stream().map(dy -> dy.getLong("scoreinterval.id")).collect(Collectors.toList());
        	QFilter qFilter = new QFilter("id", "in", ids);
        	beforeF7SelectEvent.getCustomQFilters().add(qFilter);
        }
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	    AbstractOperate source = (AbstractOperate)args.getSource();
	    String name = super.getModel().getDataEntity().getString("areacustname");
	    // Cancels the whole deletion if any selected row is a required field, and returns so none
	    // of the save checks below run for deleteentry.
	    if ("deleteentry".equals(source.getOperateKey())) {
	        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
	        int[] rowsIndex = entryGrid.getSelectRows();
	        
	        // 必选字段不支持删除：“名称”、“评估得分”、“加分上限”、“扣分下限”
	        DynamicObjectCollection entryEntity = super.getModel().getEntryEntity("entryentity");
	        for (int index : rowsIndex) {
	            if (CANNOT_DEL_FIELD_SET.contains(((DynamicObject)entryEntity.get(index)).getString("areafield.number"))) {
	                super.getView().showTipNotification(ResManager.loadKDString("“名称”、“评估得分”、“加分上限”、“扣分下限”为必选字段，不支持删除。",
	                        "PlusMinusConfigEdit_0", "opmc-epa-formplugin", new Object[0]));
	                args.setCancel(true);
	                break;
	            }
	        }
	        return;
	    } else if (StringUtils.equals(source.getOperateKey(), "donothing")
                && !StringUtils.equals(name, getView().getPageCache().get("oriname"))) {
            // 名称不能重复
	        String nameString = (String)getView().getParentView().getParentView().getPageCache().get("nameSet");
            Set<String> nameSet = HashSetToStringUtils.getHashSet(nameString);
            if (nameSet.contains(name)) {
                super.getView().showErrorNotification(ResManager.loadKDString("评估表单区域名称不能重复。",
                        "PlusMinusConfigEdit_1", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
                return;
            }
        }

        // donothing acts as the save button: it validates and then starts the real save operation
        // itself, after the name check above has passed.
        if (StringUtils.equals(source.getOperateKey(), "donothing")) {
        	String evalMode = (String) getModel().getValue(EVAL_MODE);
        	if(evalMode.equals(EvalModeEnum.OPTION.getValue()) && getModel().getValue("evaloption") == null) { // 选项评分时，评分选项字段必填
        		getView().showErrorNotification(ResManager.loadKDString("“指标评估形式”为“选项评分”时，“评分选项”必填。",
                        "PlusMinusConfigEdit_3", "opmc-epa-formplugin", new Object[0]));
        		args.setCancel(Boolean.TRUE);
        		return;
        	}
    		
        	// With both limits zero the area can score nothing, so the user must confirm, and the
        	// save then runs from confirmCallBack.
        	boolean plusAndMinusIsZero = valPlusAndMinusIsZero();
        	if(plusAndMinusIsZero) {
        		getView().showConfirm(ResManager.loadKDString("加减分项区：可评分值为0（“区域加分上限”和“区域扣分下限”都为0），确定保存？",
                        "PlusMinusConfigEdit_2", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("PlusMinusConfirmAction", this));
        	} else {
        		getView().invokeOperation("save");
        	}
    		
	    }
	}
	
	
	/**
	 * Treats a null limit as zero and compares by value, so plus 0.00 with minus null returns
	 * true, while plus 0.5 returns false.
	 */
	private boolean valPlusAndMinusIsZero() {
		BigDecimal pluslimit = (BigDecimal) getModel().getValue("pluslimit");
		BigDecimal minuslimit = (BigDecimal) getModel().getValue("minuslimit");
		if((null == pluslimit || pluslimit.compareTo(BigDecimal.ZERO) == 0) 
				&& (null == minuslimit || minuslimit.compareTo(BigDecimal.ZERO) == 0))	 {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	
	@Override
	protected Set<String> getLockField() {
		return LOCK_FIELD_SET;
	}
	
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		// Only OK on this specific prompt saves; cancelling leaves the form open and unsaved.
		if("PlusMinusConfirmAction".equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())) {
			getView().invokeOperation("save");		
        }
	}
	
	
	@Override
	public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
		super.propertyChanged(propertyChangedArgs);
		final String fieldKey = propertyChangedArgs.getProperty().getName();
        // Reads only the first change-set entry; a null new value returns early, so clearing the
        // mode leaves the picker's visibility as it was.
        Object newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            return;
        }
        
		if(EVAL_MODE.equals(fieldKey)) {
			showEvalOption(newValue);
		}
	}
		
	
	/**
	 * Same visibility rule as afterBindData, applied again whenever the evaluation mode changes.
	 */
	private void showEvalOption(Object value) {
		if(EvalModeEnum.OPTION.getValue().equals((String)value)) {
			getView().setVisible(Boolean.TRUE, new String[] {"evaloption"});
			BasedataEdit evalField = (BasedataEdit)this.getControl("evaloption");
		    evalField.setMustInput(true);
		} else {
			getView().setVisible(Boolean.FALSE, new String[] {"evaloption"});
		}
	}
}
