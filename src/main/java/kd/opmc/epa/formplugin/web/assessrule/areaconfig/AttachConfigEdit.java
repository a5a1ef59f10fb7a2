/*
 * Configures an attachment area of an assessment form. After data binding it records the loaded
 * area name in the page cache and fills each entry row's proptype and fieldlength from its linked
 * area field. Before operations it blocks deleting the row whose area field is keyactname. On save
 * it rejects a changed area name that already appears in the name set cached by the grandparent
 * view. The same keyactname key is handed to the base class as the locked field set.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaconfig;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.opmc.epa.formplugin.web.utils.HashSetToStringUtils;

/**
 * 评估表单附件配置插件
 *
 *
 */
public class AttachConfigEdit extends AbstractMiddleConfigEdit {
    /**
     * Wrapped as unmodifiable, so getLockField always hands out this one shared set and attempts
     * to change it throw.
     */
    private static final Set<String> LOCK_FIELD_SET = Collections.unmodifiableSet(Sets.newHashSet("keyactname"));
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Keeps the name as loaded, so save runs the duplicate check only when the user has
        // changed it.
        getView().getPageCache().put("oriname",getModel().getDataEntity().getString("areacustname"));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++){
            DynamicObject areaFieldRegDynObj = (DynamicObject)entryEntity.get(i);
            // Row i of the collection is row i of the grid, so each display column is filled from
            // that row's own linked area field.
            this.getModel().setValue("proptype",areaFieldRegDynObj.getString("areafield.proptype"),i);
            this.getModel().setValue("fieldlength",areaFieldRegDynObj.getInt("areafield.max"),i);
        }
        // The setValue calls above mark the model as changed, so the flag is reset to keep a
        // freshly opened form unmodified.
        getModel().setDataChanged(false);
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
       String name =  getModel().getDataEntity().getString("areacustname");
       //判断自定义区名是否重复
        if ("deleteentry".equals(source.getOperateKey())) {
            EntryGrid entryGrid = this.getControl("entryentity");
            // Every selected row is checked, and one keyactname row cancels the whole deletion,
            // including any other selected rows.
            int[] rowsIndex = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            for (int index : rowsIndex) {
                if("keyactname".equals(entryEntity.get(index).getString("areafield.number"))) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "“关键举措名称”为必选字段，不支持删除。",
                            "AttachConfigEdit_0",
                            "opmc-epa-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        } else if(StringUtils.equals(source.getOperateKey(),"save")) {
            // Example: loaded as "A" and saved as "A" skips the check, while a rename to "B"
            // cancels the save when "B" is in the cached set.
            if(!StringUtils.equals(name,getView().getPageCache().get("oriname") ) ){
               // The name set is read from the page cache two views up, not from this view's
               // cache.
               String nameString =getView().getParentView().getParentView().getPageCache().get("nameSet");
                Set<String> nameSet = HashSetToStringUtils.getHashSet(nameString);
                if(nameSet.contains(name)) {
                    getView().showErrorNotification(ResManager.loadKDString("评估表单区域名称不能重复。"
                            , "AttachConfigEdit_1"
                            , "opmc-epa-formplugin"));
                    args.setCancel(Boolean.TRUE);
               }
            }
        }
    }

    @Override
    protected Set<String> getLockField() {
        return LOCK_FIELD_SET;
    }

}
