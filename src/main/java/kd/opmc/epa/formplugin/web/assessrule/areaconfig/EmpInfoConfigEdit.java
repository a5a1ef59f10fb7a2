/*
 * Edits the person-information area of an assessment form, a list of entry rows each bound to an
 * area field and an isshow flag. The first six rows (headsculpture, name, number, company,
 * adminorg, position) are treated as fixed. Their isshow is disabled after binding, and move or
 * delete operations that touch indexes below six are cancelled before they run. The addfield
 * operation clears and opens the areaclickfield selector, whose choices are filtered to fields not
 * yet listed; propertyChanged then appends a row per chosen field. Save returns the primary key to
 * the parent view.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaconfig;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AreaConfigConstants;
import kd.opmc.epa.common.utils.EntryOpUtil;

/**
 * 评估表单人员信息配置插件
 *
 *
 */
public class EmpInfoConfigEdit extends HRDataBaseEdit implements AreaConfigConstants, BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Registering this plugin as the listener is what makes beforeF7Select run for
		// areaclickfield.
		BasedataEdit areaField = getControl("areaclickfield");
		areaField.addBeforeF7SelectListener(this);
	}

	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
       DynamicObjectCollection  entryEntity = this.getModel().getEntryEntity("entryentity");
        for(int i = 0 ;i < entryEntity.size() ;i++){
            // Matched by field number rather than row index, so a fixed field keeps isshow
            // disabled wherever its row sits.
            if("headsculpture".equals(entryEntity.get(i).getString("areafield.number"))||
                    "name".equals(entryEntity.get(i).getString("areafield.number"))||
                    "number".equals(entryEntity.get(i).getString("areafield.number"))||
                    "company".equals(entryEntity.get(i).getString("areafield.number"))||
                    "adminorg".equals(entryEntity.get(i).getString("areafield.number"))||
                    "position".equals(entryEntity.get(i).getString("areafield.number"))){
                this.getView().setEnable(Boolean.FALSE,i,"isshow");
            }

        }
    }

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args){
		super.beforeDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		String key = source.getOperateKey();

		switch (key){
			case "moveentrydown":
			case "deleteentry":
			case "movebottom":

			{
				int [] rowsDown = getSelectRows();
				for (int index : rowsDown) {
					// Indexes 0 to 5 hold the fixed fields, so moving one down or deleting it is
					// refused. Example: selecting rows 2 and 8 cancels at row 2.
					if(index < 6){
						this.getView().showTipNotification(ResManager.loadKDString("头像、姓名、工号、所属公司、行政组织、岗位，默认排序，不支持调整。"
								,"EmpInfoConfigEdit_0"
								, "opmc-epa-formplugin"));
						args.setCancel(true);
					    return;
					}
				}
			}
			break;
			case "moveentryup":
			case "movetop":
			{
				int [] rowsUp = getSelectRows();
				for (int index : rowsUp) {
					// The limit is 7 here because moving row 6 up would swap it with fixed row 5;
					// row 7 is the first that may move up.
					if(index < 7){
						this.getView().showTipNotification(ResManager.loadKDString("头像、姓名、工号、所属公司、行政组织、岗位，默认排序，不支持调整。"
								,"EmpInfoConfigEdit_0"
								, "opmc-epa-formplugin"));
						args.setCancel(true);
					    return;
					}
				}
			}
			break;
		}
	}

	private int[] getSelectRows() {
		EntryGrid entryGrid = this.getControl("entryentity");
		return entryGrid.getSelectRows();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String key = args.getOperateKey();
		switch (key){
			case "movetop":
				// Runs after beforeDoOperation has already refused any selected index below 7.
				moveTop();
			break;
			case "movebottom":
				EntryOpUtil.moveBottom(this.getView(), "entryentity");
			break;
			case "save":
				//保存后返回主键给父页面
				getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
			break;
			case "addfield":
				// Clearing the previous pick first means the next selection holds only new
				// choices, so propertyChanged adds just those rows; click then opens the selector.
				DynamicObjectCollection selectFields = (DynamicObjectCollection)this.getModel().getValue("areaclickfield");
				selectFields.clear();
				BasedataEdit areaField = this.getControl("areaclickfield");
				areaField.click();
			break;
			default:
				break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String f7Name = beforeF7SelectEvent.getProperty().getName();
		if("areaclickfield".equals(f7Name)){
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			// Numbers already in the grid are excluded, so the same field cannot be added twice.
			List<String> numberList = new ArrayList<>(entryEntity.size());
			for (DynamicObject row : entryEntity) {
				numberList.add(row.getString("areafield.number"));
			}
			//排除标准岗位字段
            numberList.add("stdposition");
			QFilter qFilter = new QFilter("number","not in", numberList);
			beforeF7SelectEvent.addCustomQFilter(qFilter);
		}
	}
	private void moveTop() {
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] rows = entryGrid.getSelectRows();
		// An empty selection gives a tip and moves nothing.
		if(rows.length == 0){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。"
			,"EmpInfoConfigEdit_1"
			, "opmc-epa-formplugin"));
			return;
		}
		int start =rows[0];
	  	// Each pass moves the selection up one row, start - 6 times, which stops the first
	  	// selected row at index 6, just below the fixed rows. Example: a row selected at index 9
	  	// is moved three times and ends at 6.
	  	for(int i= 6; i< start ;i++){
		 getModel().moveEntryRowsUp("entryentity", entryGrid.getSelectRows());
	   }
	}

	@Override
	public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
		super.propertyChanged(propertyChangedArgs);
        String fieldKey = propertyChangedArgs.getProperty().getName();
        // Only the first change in the change set is read.
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // A null new value ends handling here, so nothing is added.
        if(newValue == null){
            return;
        }
		if("areaclickfield".equals(fieldKey)){
			DynamicObjectCollection selectRows = (DynamicObjectCollection) newValue;

			for (DynamicObject dynamicObject : selectRows) {
				// Each selected item wraps the actual area field record under fbasedataid, and
				// that record is what gets bound to the new row.
				DynamicObject areaField = dynamicObject.getDynamicObject("fbasedataid");
				addFields(areaField);
			}
		}
	}
	protected void addFields(DynamicObject areaField){
		int index = this.getModel().createNewEntryRow("entryentity");
		this.getModel().setValue("areafield", areaField, index);
		// New rows start with isshow set to "1".
		this.getModel().setValue("isshow", "1", index);
	}
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// The dirty flag is cleared before closing, so the form is not treated as having unsaved
		// changes.
		this.getModel().setDataChanged(false);
	}
}
