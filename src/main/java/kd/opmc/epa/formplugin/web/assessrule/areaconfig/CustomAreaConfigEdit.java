/*
 * Edits a custom area of an assessment form, whose entry rows each hold a chosen area field with a
 * display name, type and length. After binding it refreshes each row's fieldlength from its area
 * field, clears the dirty flag and caches the loaded area name. On save it rejects a renamed area
 * whose name is already in the grandparent view's cached name set. It also rejects an area with no
 * entry rows. No fields are locked.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaconfig;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.opmc.epa.formplugin.web.utils.HashSetToStringUtils;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

public class CustomAreaConfigEdit
        extends AbstractMiddleConfigEdit {

    /**
     * Appends one entry row for the given area field and fills its defaults from that field's
     * name, proptype and max.
     */
    @Override
    protected void addFields(DynamicObject areaField){
        int index = getModel().createNewEntryRow("entryentity");
        getModel().setValue("areafield", areaField, index);
        getModel().setValue("fieldcustname", areaField.get("name"), index);
        // The type defaults to "1" and becomes "0" only when proptype equals the Attachment enum
        // value; every other property type stays "1".
        String fieldType  = "1";
        if(FieldTypeEnum.Attachment.getValue().equals(areaField.getString("proptype"))) {
            fieldType = "0";
        }
        getModel().setValue("fieldtype", fieldType, index);
        getModel().setValue("fieldlength", areaField.getInt("max"), index);
    }


    @Override
    protected Set<String> getLockField() {
        // A new empty set on each call means no row in a custom area is locked.
        return new HashSet<>();
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if("save".equals(operateKey)){
            String name =  getModel().getDataEntity().getString("areacustname");
            //判断自定义区名是否重复
            if(!StringUtils.equals(name,getView().getPageCache().get("oriname") ) ){
                String nameString =getView().getParentView().getParentView().getPageCache().get("nameSet");
                Set<String> nameSet = HashSetToStringUtils.getHashSet(nameString);
                if(nameSet.contains(name)) {
                    getView().showErrorNotification(ResManager.loadKDString("评估表单中已存在“名称”相同的区域。"
                    , "CustomAreaConfigEdit_0"
                    , "opmc-epa-formplugin"));
                    args.setCancel(Boolean.TRUE);
                }
            }
            DynamicObject dynamicObject = this.getModel().getDataEntity(true);
            DynamicObjectCollection dynamicObjectCollections = dynamicObject.getDynamicObjectCollection("entryentity");
            // This check runs even when the name check has already cancelled, so both errors can
            // appear on one save.
            if(dynamicObjectCollections.isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("请添加一个字段。"
                , "CustomAreaConfigEdit_1"
                , "opmc-epa-formplugin"));
                args.setCancel(Boolean.TRUE);
            }

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++){
            DynamicObject areaFieldRegDynObj = (DynamicObject)entryEntity.get(i);
            // Only fieldlength is refreshed here, and it is taken from the area field's max on row
            // i.
            this.getModel().setValue("fieldlength",areaFieldRegDynObj.getInt("areafield.max"),i);
        }
        // Reset after the setValue loop, because those writes mark the model as changed; the page
        // cache write that follows does not touch the model.
        getModel().setDataChanged(false);
         getView().getPageCache().put("oriname",getModel().getDataEntity().getString("areacustname"));
    }
}
