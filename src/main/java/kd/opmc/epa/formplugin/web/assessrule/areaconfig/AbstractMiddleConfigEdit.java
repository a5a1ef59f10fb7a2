/*
 * Base of the configuration forms of the middle areas of an assessment form (normal, plus/minus,
 * attachment and custom areas). Each row of entryentity is bound to an area field; the rows of the
 * fields a subclass locks (getLockField) keep their area field. Fields are added through the
 * multi-select areaclickfield (addfield operation), which offers only fields not listed yet and
 * adds a row per chosen field (addFields). A saved configuration returns its id to the area form.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaconfig;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public abstract class AbstractMiddleConfigEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final String ENTRY = "entryentity";

    private static final String AREA_CLICK_FIELD = "areaclickfield";

    /**
     * @return 不可更换字段的分录行的字段编码
     */
    protected abstract Set<String> getLockField();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit areaClickField = this.getView().getControl(AREA_CLICK_FIELD);
        areaClickField.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Set<String> lockFields = getLockField();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY);
        for (int i = 0; i < entryEntity.size(); i++) {
            if (lockFields.contains(entryEntity.get(i).getString("areafield.number"))) {
                this.getView().setEnable(Boolean.FALSE, i, "areafield");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if (!AREA_CLICK_FIELD.equals(beforeF7SelectEvent.getProperty().getName())) {
            return;
        }
        List<String> numbers = new ArrayList<>(16);
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
            numbers.add(row.getString("areafield.number"));
        }
        beforeF7SelectEvent.addCustomQFilter(new QFilter("number", "not in", numbers));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        if (!AREA_CLICK_FIELD.equals(propertyChangedArgs.getProperty().getName())) {
            return;
        }
        Object newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
        if (newValue != null) {
            for (DynamicObject selected : (DynamicObjectCollection) newValue) {
                addFields(selected.getDynamicObject("fbasedataid"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("addfield".equals(key)) {
            ((DynamicObjectCollection) this.getModel().getValue(AREA_CLICK_FIELD)).clear();
            BasedataEdit areaClickField = this.getControl(AREA_CLICK_FIELD);
            areaClickField.click();
        } else if ("save".equals(key) && args.getOperationResult().isSuccess()) {
            // 保存后返回配置id给区域页面
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }
    }

    /**
     * 按区域字段新增一行，名称、类型、长度取自字段
     */
    protected void addFields(DynamicObject areaField) {
        int index = this.getModel().createNewEntryRow(ENTRY);
        this.getModel().setValue("areafield", areaField, index);
        this.getModel().setValue("fieldcustname", areaField.get("name"), index);
        this.getModel().setValue("proptype", areaField.getString("proptype"), index);
        this.getModel().setValue("fieldlength", areaField.getInt("max"), index);
    }
}
