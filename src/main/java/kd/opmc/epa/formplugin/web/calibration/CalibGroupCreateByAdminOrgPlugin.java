/*
 * Lets a user pick administrative organizations, turns each into an editable row of entryentity
 * with a default group name, and then creates one calibration group per row in a single service
 * call. The addgroup operation clears the multi-select org field and opens its picker. The
 * after-selection event then appends rows for newly picked orgs. The btnok click checks and sends
 * the rows, taking the calibration activity id from the form's show parameter and the creation
 * mode from addradiogroup. On success the parent view receives refreshTree=true and this form
 * closes.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupNewByAdminOrgBO;
import kd.opmc.epa.common.enums.calibration.CalibAdminOrgRadioGroupEnum;
import kd.opmc.epa.formplugin.web.calibration.utils.CalibUtils;

/**
 * <pre>
 * 根据行政组织创建校准组表单插件
 * </pre>
 */
public class CalibGroupCreateByAdminOrgPlugin extends HRDynamicFormBasePlugin implements AfterF7SelectListener {

  private static final Log LOG = LogFactory.getLog(CalibGroupCreateByAdminOrgPlugin.class);

  /**
   * 多选行政组织
   */
  public static final String MUTIADMINORG = "mutiadminorg";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // 绑定多选行政组织F7选择后事件
    MulBasedataEdit mutiAdminOrgCtrl = (MulBasedataEdit) this.getView()
        .getControl(MUTIADMINORG);
    // Registering here is what routes the picker's confirmation to afterF7Select; without it,
    // picked orgs never become rows.
    mutiAdminOrgCtrl.addAfterF7SelectListener(this);
    // 添加按钮点击
    this.addClickListeners("btnok");
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control source = (Control) evt.getSource();
    String key = source.getKey();
    switch (key) {
      case "btnok":
        this.newGroup();
        break;
      default:
        break;
    }
  }

  /**
   * 新建校准组
   */
  public void newGroup() {
    // 权限校验
    String permMsg = CalibUtils.permCheck();
    // A non-blank message means permission is denied, and creation stops before anything is read
    // from the model.
    if (!HRStringUtils.isBlank(permMsg)) {
      this.getView().showErrorNotification(permMsg);
      return;
    }
    // 当前校准活动id
    String calibActivityIdStr = (String) this.getView().getFormShowParameter()
        .getCustomParam("calibActivityId");
    // Stays null when the page was opened without calibActivityId, so every group object then
    // carries a null activity id; a non-numeric value throws NumberFormatException.
    Long calibActivityId = null;
    if (!HRStringUtils.isBlank(calibActivityIdStr)) {
      calibActivityId = Long.parseLong(calibActivityIdStr);
    }
    String radioValue = (String) this.getModel()
        .getValue("addradiogroup");
    // 待创建的校准组列表
    List<CalibGroupNewByAdminOrgBO> boList = new ArrayList<>(10);
    // getDataEntity(true) returns the entity together with its entry rows, which are what the user
    // edited in the grid.
    DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
        .getDynamicObjectCollection("entryentity");
    // 无校准组，弹出提示
    if (entryEntity.size() == 0) {
      this.getView()
          .showErrorNotification(
              ResManager.loadKDString("您还未创建校准组，请检查后再执行。",
                  "CalibGroupCreateByAdminOrgPlugin_4",
                  "opmc-epa-formplugin", new Object[0]));
      return;
    }

    // Only null rows are skipped; no other per-row check on org, handler or name is made here.
    for (DynamicObject dyObj : entryEntity) {
      if (dyObj == null) {
        continue;
      }
      long adminOrgId = dyObj
          .getLong("adminorg.id");
      long dealUserId = dyObj
          .getLong("dealuser.id");
      CalibGroupNewByAdminOrgBO calibGroupNewByAdminOrgBO = new CalibGroupNewByAdminOrgBO();
      calibGroupNewByAdminOrgBO.setAdminOrgId(adminOrgId);
      calibGroupNewByAdminOrgBO
          .setGroupName(dyObj.getString("groupname"));
      calibGroupNewByAdminOrgBO.setCalibActivityId(calibActivityId);
      calibGroupNewByAdminOrgBO.setDealUserId(dealUserId);
      boList.add(calibGroupNewByAdminOrgBO);
    }
    // 校准组批量上限，分批创建
    int maxCount = 300;
    // The check uses >, so 300 rows pass, while 301 rows show the limit tip with {0} filled as
    // 300 and nothing is created.
    if (boList.size() > maxCount) {
      this.getView()
          .showTipNotification(
              ResManager.loadKDString(
                  "已超出单次可创建校准组的数量限制：{0}，请分批创建。",
                  "CalibGroupCreateByAdminOrgPlugin_2",
                  "opmc-epa-formplugin",
                  new Object[] {maxCount}));
      return;
    }

    // Reached only when every row was null, since an empty collection returned earlier.
    if (boList.isEmpty()) {
      return;
    }
    try {
      // The radio value selects the creation mode enum that the service receives alongside the
      // list.
      CalibAdminOrgRadioGroupEnum radioGroupEnum = CalibAdminOrgRadioGroupEnum
          .getCalibAdminOrgRadioGroupEnum(radioValue);
      CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE = new CalibGroupApplicationService();
      CALIB_GROUP_APPLICATION_SERVICE.newGroup(boList, radioGroupEnum);
      // 回传父页面并关闭表单
      Map<String, Object> returnDataMap = new HashMap<>();
      // The map is handed to the parent view before closing, and refreshTree=true is its only
      // entry.
      returnDataMap.put("refreshTree", true);
      this.getView().returnDataToParent(returnDataMap);
      this.getView().getParentView()
          .showSuccessNotification(
              ResManager.loadKDString("校准组创建成功",
                  "CalibGroupCreateByAdminOrgPlugin_1",
                  "opmc-epa-formplugin", new Object[0]));
      // Closing happens only after the service call returned normally.
      this.getView().close();
    } catch (KDBizException kdBizException) {
      // A business exception keeps the form open with its rows intact so the user can correct them
      // and retry; other exception types are not caught here.
      this.getView().showTipNotification(kdBizException.getMessage());
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    AbstractOperate source = (AbstractOperate) args.getSource();
    String operateKey = source.getOperateKey();
    switch (operateKey) {
      case "addgroup":
        // 清空多选行政组织
        this.getModel().setValue(MUTIADMINORG, null);
        // 同时弹出组织控件
        MulBasedataEdit mutiAdminOrg = (MulBasedataEdit) this
            .getControl(MUTIADMINORG);
        // click() opens the F7 picker from code; the operation itself is not cancelled.
        mutiAdminOrg.click();
        break;
      default:
        break;
    }
  }

  @Override
  public void afterF7Select(AfterF7SelectEvent evt) {
    String fieldKey = ((Control) evt.getSource()).getKey();
    switch (fieldKey) {
      case MUTIADMINORG:
        this.addRowOfEntryEntity();
        break;
      default:
        break;
    }
  }

  /**
   * 将新选择的组织添加为分录行
   */
  public void addRowOfEntryEntity() {
    // 多选的行政组织控件
    MulBasedataDynamicObjectCollection mulAdminOrgCollection = (MulBasedataDynamicObjectCollection) this
        .getModel().getValue(MUTIADMINORG);
    // Nothing is added when the picker was closed with no selection.
    if (mulAdminOrgCollection == null || mulAdminOrgCollection.isEmpty()) {
      return;
    }
    // 已添加的分录行的行政组织
    Set<Long> existsAdminOrgIdSet = new HashSet<>(16);
    DynamicObjectCollection entryDataCollect = this.getModel().getDataEntity(true)
        .getDynamicObjectCollection("entryentity");
    if (entryDataCollect != null) {
      for (DynamicObject entry : entryDataCollect) {
        if (entry == null) {
          continue;
        }
        existsAdminOrgIdSet
            .add(entry.getLong("adminorg.id"));
      }
    }
    String groupNameAppend = ResManager.loadKDString("校准组",
        "CalibGroupCreateByAdminOrgPlugin_0", "opmc-epa-formplugin",
        new Object[0]);
    for (DynamicObject mulAdminOrg : mulAdminOrgCollection) {
      if (mulAdminOrg == null) {
        continue;
      }
      // Each entry of a multi-select basedata collection wraps the chosen record under
      // fbasedataid, and the org id and name are read from that record.
      DynamicObject adminOrgDy = mulAdminOrg
          .getDynamicObject("fbasedataid");
      if (adminOrgDy == null) {
        continue;
      }
      long adminOrgId = adminOrgDy.getLong("id");
      // 若当前行政组织在已添加的分录行中，则跳过
      if (existsAdminOrgIdSet.contains(adminOrgId)) {
        // For example, if the grid holds org 101 and the user picks 101 and 102, only a row for
        // 102 is added, so re-picking never overwrites a row's edited name or handler.
        continue;
      }
      DynamicObjectCollection objectCollection = this.getModel()
          .getDataEntity(true)
          .getDynamicObjectCollection("entryentity");
      if (objectCollection != null) {
        DynamicObject newEntry = objectCollection.addNew();
        // 设置行政组织，并将行政组织名称+“校准组”作为默认校准组名称
        newEntry.set("adminorg", adminOrgDy);
        String orgName = adminOrgDy.getString("name");
        // The default name is the org name followed by the localized suffix loaded once above, and
        // the user may edit it in the grid before confirming.
        newEntry.set("groupname", orgName + groupNameAppend);
      }
    }
    // Rows were added straight to the data entity, so the grid must be refreshed to show them.
    this.getView().updateView("entryentity");
  }
}
