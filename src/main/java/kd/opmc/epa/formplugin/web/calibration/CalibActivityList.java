/*
 * List plugin for calibration activities. It guards the start, finish and delete operations and
 * the hyperlinks with mutex checks, and refreshes the list after those operations. It opens a
 * process-management page for the focused activity on the "name" and "objcount" links. It also
 * wraps the list data provider so that every loaded page gets an "objcount" column holding each
 * activity's calibration-object count. Every check and page uses getFocusRowPkId, so the focused
 * row decides which activity is acted on.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.calibration.CalibActObjApplicationService;
import kd.opmc.epa.formplugin.web.calibration.utils.CalibUtils;

public class CalibActivityList extends HRDataBaseList {

    private static final String START_CONFIRM = "startConfirm";

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Each case runs its checks in a fixed order on the process page, the activity and the
        // group keys. The first check that returns true cancels the operation and skips the rest.
        switch (operateKey) {
            case "start":
                if (CalibUtils.checkMutexWithCurrentUser(this.getView(), getFocusRowPkId(), "epa_calibactivityprocess")) {
                    args.setCancel(true);
                } else if (CalibUtils.checkMutexWithCurrentUser(this.getView(), getFocusRowPkId(), "epa_calibactivity")) {
                    args.setCancel(true);
                } else if (CalibUtils.checkMutexWithCurrentUser(this.getView(), getFocusRowPkId(), "epa_calibgroup")) {
                    args.setCancel(true);
                }
                break;
            case "finish":
                if (CalibUtils.checkMutexWithCurrentUser(this.getView(), getFocusRowPkId(), "epa_calibactivityprocess")) {
                    args.setCancel(true);
                } else if (CalibUtils.checkMutexWithCurrentUser(this.getView(), getFocusRowPkId(), "epa_calibactivity")) {
                    args.setCancel(true);
                } else if (CalibUtils.checkMutexWithCurrentUser(this.getView(), getFocusRowPkId(), "epa_calibgroup")) {
                    args.setCancel(true);
                }
                break;
            case "deleteactivity":
                // deleteactivity uses the WithOut variant for all three keys.
                if (CalibUtils.checkMutexWithOutCurrentUser(this.getView(), getFocusRowPkId(), "epa_calibactivityprocess")) {
                    args.setCancel(true);
                } else if (CalibUtils.checkMutexWithOutCurrentUser(this.getView(), getFocusRowPkId(), "epa_calibactivity")) {
                    args.setCancel(true);
                } else if (CalibUtils.checkMutexWithOutCurrentUser(this.getView(), getFocusRowPkId(), "epa_calibgroup")) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "start":
            case "finish":
                // start, finish and deleteactivity all refresh the list afterwards, so state
                // changes and removed rows show without a manual reload.
                this.getView().invokeOperation("refresh");
                break;
            case "deleteactivity":
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "name":
                // The default link navigation is always cancelled, even when a mutex blocks
                // opening the page, so the link never falls back to the framework's own behaviour.
                args.setCancel(true);
                // checkMutex runs first and shows its own message. The two CalibUtils checks then
                // cover the activity and group keys.
                if (checkMutex()) {
                    return;
                }
                if (CalibUtils.checkMutexWithCurrentUser(this.getView(), getFocusRowPkId(), "epa_calibactivity")) {
                    return;
                }
                if (CalibUtils.checkMutexWithCurrentUser(this.getView(), getFocusRowPkId(), "epa_calibgroup")) {
                    return;
                }
                showProcessManagePage("calibgroup");
                break;
            case "objcount":
                args.setCancel(true);
                if (checkMutex()) {
                    return;
                }
                if (CalibUtils.checkMutexWithCurrentUser(this.getView(), getFocusRowPkId(), "epa_calibactivity")) {
                    return;
                }
                if (CalibUtils.checkMutexWithCurrentUser(this.getView(), getFocusRowPkId(), "epa_calibgroup")) {
                    return;
                }
                // "objcount" opens the same process page as "name" after the same checks. Only the
                // default tab passed to the page differs.
                showProcessManagePage("calibobj");
                break;
            default:
                break;
        }
    }

    /**
     * Returns true and shows an error only when the "process_netctrl" lock on
     * epa_calibactivityprocess for the focused row is held by another user. A missing or empty
     * lock, or one held by the current user, returns false.
     */
    private boolean checkMutex() {
        DataMutex dataMutex = DataMutex.create();
        String lockId = getFocusRowPkId() + "";
        Map<String, String> lockInfo = dataMutex.getLockInfo(lockId, "process_netctrl", "epa_calibactivityprocess");
        long currUserId = RequestContext.get().getCurrUserId();
        // The user ids are compared as strings, because the lock info stores "userid" as text.
        if (lockInfo != null && lockInfo.size() > 0 && !HRStringUtils.equals(String.valueOf(currUserId), lockInfo.get("userid"))) {
            MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
            long userId = Long.parseLong(lockInfo.get("userid"));
            // The lock holder is read from the bos_user cache. If the user is not found there, the
            // message shows an empty name instead of failing.
            Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[]{userId}, dt);
            DynamicObject userObj = cacheUserObjs.get(userId);
            String personName = "";
            if (userObj != null) {
                personName = userObj.getString("name");
            }
            String errMsg = ResManager.loadKDString("“{0}”正在PC端编辑该记录，请稍后再试或联系系统管理员。",
                    "CalibActivityList_0", "opmc-epa-formplugin", new Object[]{personName});
            this.getView().showErrorNotification(errMsg);
            return true;
        }
        return false;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Rows are loaded by the normal provider first, then enriched. An empty page returns at
        // once without calling the count service.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                List<Object> ids=rows.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                CalibActObjApplicationService CALIB_ACT_OBJ_APPLICATION_SERVICE = new CalibActObjApplicationService();
                // One service call per page returns counts keyed by activity primary key, avoiding
                // a query per row.
                Map<Object, Long> countMap = CALIB_ACT_OBJ_APPLICATION_SERVICE.getCountByActivityId(ids);
                for (DynamicObject row : rows) {
                    // The property is added to the row's entity type only when missing. On later
                    // rows and pages of the same type the call finds it and does nothing.
                    addPropertyIfNotFound(row.getDataEntityType(), "objcount", "0");
                    Object pkValue=row.getPkValue();
                    // For example, a page with ids 11 and 12 and a countMap of {11: 3} sets row 11
                    // to "3". Row 12 is not written, and the new property's default is "0".
                    Long count=countMap.get(pkValue);
                    if (count != null) {
                        row.set("objcount", count.toString());
                    }
                }
                return rows;
            }
        });
    }

    private void showProcessManagePage(String defaultTab) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_calibactivityprocess");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(OperationStatus.VIEW);
        // The focused key is cast to Long, so the list's primary key must be a Long.
        formShowParameter.setCustomParam("calibactivityid", (Long) getFocusRowPkId());
        formShowParameter.setCustomParam("defaultTab", defaultTab);
        // The page id joins this page's id, the app id and the activity key. Opening the same
        // activity again from this list therefore produces the same page id.
        formShowParameter.setPageId(getView().getPageId() + getView().getFormShowParameter().getAppId() + getFocusRowPkId());
        // The tab caption uses the name of the list's current selected row, not a value read from
        // the focused record.
        String activityName = ((BillList) this.getControl("billlistap")).getCurrentSelectedRowInfo().getName();
        String caption = String.format(ResManager.loadKDString("校准活动-%s", "IntActivityConfList_28", "opmc-epa-formplugin", new Object[0]), activityName);
        formShowParameter.setCaption(caption);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Extends the shared entity type, so every row of that type gains the property. A null default
     * leaves the property's default unset.
     */
    private void addPropertyIfNotFound(IDataEntityType dataEntityType, String propertyName, Object defaultValue) {
        if (!dataEntityType.getProperties().containsKey(propertyName)) {
            DynamicProperty property = new DynamicProperty();
            property.setName(propertyName);
            if (Objects.nonNull(defaultValue)) property.setDefaultValue(defaultValue);
            dataEntityType.getProperties().add(property);
        }
    }
}
