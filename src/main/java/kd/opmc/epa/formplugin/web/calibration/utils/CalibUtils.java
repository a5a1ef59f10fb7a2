/*
 * Checks whether the current user holds specific permission items on calibration forms, and
 * whether a record is locked for editing. Each permission check returns an empty string when the
 * user holds the item under app "epa" on the given entity. Otherwise it returns a localized denial
 * message that names the form's caption, so callers treat any non-empty result as a refusal. The
 * mutex helpers only read the lock entry for a record under "process_netctrl" and never acquire or
 * release a lock. They compare the lock holder's user id with the request's current user, and two
 * of them also show an error naming the holder on the view.
 */
package kd.opmc.epa.formplugin.web.calibration.utils;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 校准-功能性能类工具集合
 */
@SdkDeprecated
public class CalibUtils {
    //执行过程管理
    private static String PERMITEM_PROCESS_MANAGE = "37LTQSOQE94P";

    //成员列表-修改
    private static String PERMITEM_CALIBGRPMEMLIST_UPDATE = "4715a0df000000ac";
    //校准组-删除
    private static String PERMITEM_CALIBGROUP_DELETE = "4715e1f1000000ac";
    //校准组-变更处理人
    private static String PERMITEM_CALIBGROUP_CHGHANDLER = "38B7ERJG=OP1";

    /**
     * 校准-校准活动的权限校验
     */
    @SdkDeprecated
     public static String permCheck() {
        // The caption is read before the check so the denial message can name the form in the
        // user's locale; it is loaded even when permission is granted.
        String caption = FormMetadataCache.getFormConfig("epa_calibactivity").getCaption().getLocaleValue();
        long currUserId = RequestContext.get().getCurrUserId();
        // Asks the permission service about this user, app "epa", entity and permission item; a
        // false result is the only path to a message.
        boolean processManage = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_calibactivity", PERMITEM_PROCESS_MANAGE);
        if(!processManage){
            // {0} is filled with the form caption read above.
            return ResManager.loadKDString("无{0}的“执行过程管理”权限，请联系管理员。","CalibUtils_0","opmc-epa-formplugin",caption);
        }
        // An empty string signals "allowed"; callers must test for emptiness rather than null.
        return "";
    }

    /**
     * 权限校验：成员列表--修改
     */
    public static String calibGrpMemListUpdatePermCheck() {
        String caption = FormMetadataCache.getFormConfig("epa_calibgrpmemlist").getCaption().getLocaleValue();
        long currUserId = RequestContext.get().getCurrUserId();
        // Same pattern as permCheck, but against the member list entity and its modify permission
        // item.
        boolean processManage = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_calibgrpmemlist", PERMITEM_CALIBGRPMEMLIST_UPDATE);
        if(!processManage){
            return ResManager.loadKDString("无{0}的“修改”权限，请联系管理员。","CalibUtils_1","opmc-epa-formplugin",caption);
        }
        return "";
    }

    /**
     * 权限校验：校准组--删除
     */
    public static String calibGroupDeletePermCheck() {
        String caption = FormMetadataCache.getFormConfig("epa_calibgroup").getCaption().getLocaleValue();
        long currUserId = RequestContext.get().getCurrUserId();
        // Checked against the calibration group entity with its delete item; the next method
        // reuses the same caption source with a different item.
        boolean processManage = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_calibgroup", PERMITEM_CALIBGROUP_DELETE);
        if(!processManage){
            return ResManager.loadKDString("无{0}的“删除”权限，请联系管理员。","CalibUtils_2","opmc-epa-formplugin",caption);
        }
        return "";
    }

    /**
     * 权限校验：校准组--变更处理人
     */
    public static String calibGroupChgHandlerPermCheck() {
        String caption = FormMetadataCache.getFormConfig("epa_calibgroup").getCaption().getLocaleValue();
        long currUserId = RequestContext.get().getCurrUserId();
        boolean processManage = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_calibgroup", PERMITEM_CALIBGROUP_CHGHANDLER);
        if(!processManage){
            return ResManager.loadKDString("无{0}的“变更处理人”权限，请联系管理员。","CalibUtils_3","opmc-epa-formplugin",caption);
        }
        return "";
    }

    /**
     * 校验数据与当前人的互斥
     */
    public static boolean checkMutexWithCurrentUser(Object focusRowPkId,String entityId){
        DataMutex dataMutex = DataMutex.create();
        // The primary key is turned into a string lock id, so 1001L becomes "1001" and a null key
        // becomes "null".
        String lockId = focusRowPkId+"";
        // The lock entry is read only; a null or empty map means nobody holds the record.
        Map<String, String> lockInfo = dataMutex.getLockInfo(lockId, "process_netctrl", entityId);
        long currUserId = RequestContext.get().getCurrUserId();
        if(lockInfo != null && lockInfo.size() > 0){
            // The ids are compared as strings, so current user 42 matches a stored "42" and is not
            // treated as a conflict.
            if(!HRStringUtils.equals(String.valueOf(currUserId),lockInfo.get("userid"))){
                return true;
            }
            // A lock held by the current user is not a conflict.
            return false;
        }
        // No lock entry at all also reports no conflict.
        return false;
    }

    /**
     * 校验数据与当前人的互斥
     */
    public static boolean checkMutexWithCurrentUser(IFormView view,Object focusRowPkId,String entityId){
        DataMutex dataMutex = DataMutex.create();
        String lockId = focusRowPkId+"";
        Map<String, String> lockInfo = dataMutex.getLockInfo(lockId, "process_netctrl", entityId);
        long currUserId = RequestContext.get().getCurrUserId();
        if(lockInfo != null && lockInfo.size() > 0){
            if(!HRStringUtils.equals(String.valueOf(currUserId),lockInfo.get("userid"))){
                //获取用户信息
                MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
                // The holder id is parsed to a long so the cache lookup and the map key below use
                // the same boxed Long.
                long userId = Long.parseLong(lockInfo.get("userid"));
                Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[]{userId}, dt);
                DynamicObject userObj = cacheUserObjs.get(userId);
                String personName = "";
                // If the holder cannot be loaded, the name stays empty and the message is still
                // shown with a blank name.
                if(userObj != null ){
                    personName = userObj.getString("name");
                }
                String errMsg = ResManager.loadKDString("“{0}”正在PC端编辑该记录，请稍后再试或联系系统管理员。","CalibActivityList_0","opmc-epa-formplugin",personName);
                // The error is shown here, so callers only need to stop when true is returned.
                view.showErrorNotification(errMsg);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 校验数据的互斥（不区分当前人）
     */
    public static boolean checkMutexWithOutCurrentUser(IFormView view,Object focusRowPkId,String entityId){
        DataMutex dataMutex = DataMutex.create();
        String lockId = focusRowPkId+"";
        Map<String, String> lockInfo = dataMutex.getLockInfo(lockId, "process_netctrl", entityId);
        // Unlike the methods above, any lock counts as a conflict, including one held by the
        // current user.
        if(lockInfo != null && lockInfo.size() > 0){
            //获取用户信息
            MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
            long userId = Long.parseLong(lockInfo.get("userid"));
            Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[]{userId}, dt);
            DynamicObject userObj = cacheUserObjs.get(userId);
            String personName = "";
            if(userObj != null ){
                personName = userObj.getString("name");
            }
            String errMsg = ResManager.loadKDString("“{0}”正在PC端编辑该记录，请稍后再试或联系系统管理员。","CalibActivityList_0","opmc-epa-formplugin",personName);
            view.showErrorNotification(errMsg);
            return true;
        }
        return false;
    }
}
