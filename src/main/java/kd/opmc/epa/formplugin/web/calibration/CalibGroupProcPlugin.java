/*
 * Shows and edits the ordered node list of one calibration group's flow. beforeBindData loads the
 * group named by the calibGroupId show parameter and fetches its workflow. It then sorts the nodes
 * by sequence and writes one procentry row per node with its name, calibration type and first
 * handler. The confirm operation rebuilds nodes from the rows in grid order, checks them and saves
 * them for the group, while newentry is cancelled once the row limit is reached. Saving is refused
 * when the group's data status is calibrating or completed.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.common.constants.CalibrationConstants;
import kd.opmc.epa.common.enums.calibration.CalibTypeEnum;
import kd.opmc.epa.formplugin.web.calibration.utils.CalibUtils;
import kd.opmc.epa.formplugin.web.utils.CalibActivityUtils;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * <pre>
 * 校准组流程表单插件
 * 
 * </pre>
 */
public class CalibGroupProcPlugin extends HRDynamicFormBasePlugin {
  /**
   * 流程分录参数
   */
  public static final String PROCENTRY = "procentry";

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    String calibGroupId = (String) this.getView().getFormShowParameter()
        .getCustomParam("calibGroupId");
    // The page cannot be filled without a group id, so a missing parameter aborts opening with an
    // exception rather than a notice.
    if (HRStringUtils.isBlank(calibGroupId)) {
      throw new KDBizException("param calibGroupId cannot be null");
    }
    List<Long> groupIds = new ArrayList<>(10);
    groupIds.add(Long.parseLong(calibGroupId));
    CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE = new CalibGroupApplicationService();
    DynamicObject[] groupDyds = CALIB_GROUP_APPLICATION_SERVICE
        .queryGroupById(groupIds);
    if (groupDyds == null || groupDyds.length == 0) {
      throw new KDBizException("sorry,can not find calibration group.");
    }
    // The flow map is looked up by the group's number, so the number is kept to pick this group's
    // flow.
    String number = groupDyds[0].getString("number");
    long workFlowId = groupDyds[0].getLong("workflow");
    List<Long> flowIds = new ArrayList<>(10);
    flowIds.add(workFlowId);
    Map<String, CalibrationFlowBo> calibrationFlowMap = CALIB_GROUP_APPLICATION_SERVICE
        .getCalibrationFlows(flowIds);

    // Any missing piece, such as no map, no flow for this number or no nodes, leaves the entry
    // grid unfilled.
    if (calibrationFlowMap == null) {
      return;
    }
    CalibrationFlowBo calibrationFlowBo = calibrationFlowMap.get(number);
    if (calibrationFlowBo == null) {
      return;
    }
    List<CalibrationFlowNodeBo> nodeList = calibrationFlowBo.getNodeList();
    if (nodeList == null) {
      return;
    }

    // 流程节点按照顺序排序
    nodeList.sort(new Comparator<CalibrationFlowNodeBo>() {

      @Override
      public int compare(CalibrationFlowNodeBo o1, CalibrationFlowNodeBo o2) {
        if (o1 == null || o2 == null) {
          return 0;
        }
        // Sorts by ascending nodeSeq, so seqs 3, 1, 2 become 1, 2, 3; a null node compares equal
        // to anything.
        return o1.getNodeSeq() - o2.getNodeSeq();
      }
    });

    // 流程节点中所有的处理人id及其对应basedata
    Map<Object, DynamicObject> userMap = CalibActivityUtils.getDealUserMap(nodeList);
    // 获取流程分录，进行赋值
    DynamicObjectCollection procEntryColl = this.getModel().getDataEntity(true)
        .getDynamicObjectCollection(PROCENTRY);
    // Clearing first makes the rows reflect only the stored flow, however the grid was
    // initialised.
    procEntryColl.clear();
    for (CalibrationFlowNodeBo nodeBo : nodeList) {
      if (nodeBo == null) {
        continue;
      }
      String nodeName = nodeBo.getNodeName();
      List<Long> userIdList = nodeBo.getUserIdList();
      Long nodeTypeId = nodeBo.getNodeTypeId();
      DynamicObject procEntry = procEntryColl.addNew();
      procEntry.set("customname", nodeName);
      // CALIBRATE is the default and is overwritten only for the audit node type, so a null or
      // unrecognised node type id shows as calibrate.
      procEntry.set("calibtype", CalibTypeEnum.CALIBRATE.getValue());
      // 根据校准流程节点类型映射流程对应的校准类型
      if (nodeTypeId != null) {
        if (NodeTypeConstants.CALIBRATION_CALIBRATE.longValue() == nodeTypeId.longValue()) {
          procEntry.set("calibtype", CalibTypeEnum.CALIBRATE.getValue());
        } else if (NodeTypeConstants.CALIBRATION_AUDIT.longValue() == nodeTypeId.longValue()) {
          procEntry.set("calibtype", CalibTypeEnum.AUDIT.getValue());
        }
      }
      // 处理人只取第一个
      if (userIdList != null && !userIdList.isEmpty()) {
        // Only the first handler id is shown, and each row keeps a single handler, which doConfirm
        // later writes back as a one-element list.
        procEntry.set("dealuser", userMap.get(userIdList.get(0)));
      }
    }
    // Filling the grid from stored data is marked as unchanged, so the model does not count it as
    // unsaved user edits.
    this.getModel().setDataChanged(false);
    this.getView().updateView(PROCENTRY);
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    AbstractOperate source = (AbstractOperate) args.getSource();
    String operateKey = source.getOperateKey();
    switch (operateKey) {
      case "confirm":
        this.doConfirm();
        break;
      case "newentry":
        DynamicObjectCollection procEntrys = this.getView().getModel().getDataEntity(true)
            .getDynamicObjectCollection(PROCENTRY);
        // 超出节点数量上限
        if ((procEntrys != null) && procEntrys.size() >= CalibrationConstants.MAX_CALIB_NODE_COUNT
            .intValue()) {
          this.getView()
              .showTipNotification(ResManager.loadKDString("校准流程节点数量限制：20。",
                  "CalibGroupProcPlugin_1", "opmc-epa-formplugin", new Object[0]));
          args.setCancel(true);
        }
        break;
      default:
        break;
    }

  }

  /**
   * 更新流程
   */
  private void doConfirm() {
    // Uses the member-list update permission check, and a non-empty message blocks saving.
    String permMsg = CalibUtils.calibGrpMemListUpdatePermCheck();
    if (!StringUtils.isEmpty(permMsg)) {
      this.getView().showErrorNotification(permMsg);
      return;
    }

    String calibGroupId = (String) this.getView().getFormShowParameter()
        .getCustomParam("calibGroupId");
    if (HRStringUtils.isBlank(calibGroupId)) {
      return;
    }
    CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE = new CalibGroupApplicationService();
    DynamicObject calibGroupObj = CALIB_GROUP_APPLICATION_SERVICE
        .loadCalibGroup(Long.parseLong(calibGroupId));
    String dataStatus = calibGroupObj.getString("datastatus");

    // 若校准组校准中
    if (CalibGroupDataStatusEnum.CALIBING.getValue().equals(dataStatus)) {
      this.getView().showErrorNotification(ResManager.loadKDString("校准组“校准中”，不支持此操作。",
          "CalibGroupProcPlugin_5", "opmc-epa-opplugin", new Object[0]));
      return;
    } // 若校准组已完成
    else if (CalibGroupDataStatusEnum.COMPLETED.getValue().equals(dataStatus)) {
      this.getView()
          .showErrorNotification(ResManager.loadKDString("校准组“已完成”，不支持此操作。", "CalibGroupProcPlugin_6",
              "opmc-epa-opplugin", new Object[0]));
      return;
    }

    DynamicObjectCollection procEntrys = this.getView().getModel().getDataEntity(true)
        .getDynamicObjectCollection(PROCENTRY);
    if (procEntrys != null && !procEntrys.isEmpty()) {
      List<CalibrationFlowNodeBo> nodeList = new ArrayList<>(10);
      // seqIndex advances only for non-null rows, so saved sequences run 1..n in grid order with
      // no gaps; rows A, null, B get 1 and 2.
      int seqIndex = 1;
      for (int i = 0; i < procEntrys.size(); i++) {
        DynamicObject entry = (DynamicObject) procEntrys.get(i);
        if (entry == null) {
          continue;
        }
        CalibrationFlowNodeBo nodeBo = new CalibrationFlowNodeBo();
        nodeBo.setNodeName(entry.getString("customname"));
        String calibType = entry.getString("calibtype");
        // A type that is neither calibrate nor audit leaves nodeTypeId null, which the check below
        // reports.
        if (CalibTypeEnum.CALIBRATE.getValue().equals(calibType)) {
          nodeBo.setNodeTypeId(NodeTypeConstants.CALIBRATION_CALIBRATE);
        } else if (CalibTypeEnum.AUDIT.getValue().equals(calibType)) {
          nodeBo.setNodeTypeId(NodeTypeConstants.CALIBRATION_AUDIT);
        }
        long dealUserId = entry.getLong("dealuser.id");
        List<Long> userIdList = new ArrayList<>(10);
        // Each node is saved with exactly one handler, the row's dealuser.
        userIdList.add(dealUserId);
        nodeBo.setUserIdList(userIdList);
        nodeBo.setNodeSeq(seqIndex++);
        nodeList.add(nodeBo);
      }
      // 校验节点的校准类型和名称
      if (nodeList != null) {
        for (CalibrationFlowNodeBo nodeBo : nodeList) {
          if (nodeBo == null) {
            continue;
          }
          String nodeName = nodeBo.getNodeName();
          Long nodeTypeId = nodeBo.getNodeTypeId();
          // The first invalid node stops the whole save, and type is checked before name, so a row
          // missing both reports the type.
          if (nodeTypeId == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString(
                    "请设置“校准类型”。", "CalibGroupProcPlugin_4", "opmc-epa-formplugin",
                    new Object[0]));
            return;
          }
          if (HRStringUtils.isBlank(nodeName)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请填写“自定义名称”。", "CalibGroupProcPlugin_3",
                    "opmc-epa-formplugin", new Object[0]));
            return;
          }
        }
      }
      CALIB_GROUP_APPLICATION_SERVICE.saveCalibGropProc(Long.parseLong(calibGroupId), nodeList);
    } else {
      // An empty grid still calls save, passing an empty node list.
      List<CalibrationFlowNodeBo> nodeList = new ArrayList<>(10);
      CALIB_GROUP_APPLICATION_SERVICE.saveCalibGropProc(Long.parseLong(calibGroupId), nodeList);
    }
    this.getView().getParentView()
        .showSuccessNotification(ResManager.loadKDString("保存成功。", "CalibGroupProcPlugin_0",
            "opmc-epa-formplugin", new Object[0]));
    // Sends the parent view's queued actions, including the success notice, so they take effect
    // before this form closes.
    this.getView().sendFormAction(this.getView().getParentView());
    this.getView().close();
  }
}
