/*
 * Builds the flow-node scoring card at runtime. After data binding it reads two JSON custom
 * parameters: the ordered node map and the node-score map. With no nodes it shows only the
 * empty-record panel; otherwise it builds a column container with one panel per node. Each node
 * panel has a title row (name, optional weight, optional localized node score) and a column of
 * role panels, each filled by opening the epa_actevalind_flowrole form inside it with that role's
 * data. A role counter shared across all nodes caps the total roles at maxRoleCount, and the
 * finished tree is pushed to the view in one call at the end.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;

/**
 * @Descroption:流程节点打分卡片编辑页表单插件
 */
public class ActEvalObjIndFlowNodeEdit extends HRDataBaseEdit {
    /**
     * 有记录容器
     */
    private final static String FLOWNODE_AP = "flownodeap";
    /**
     * 无记录容器
     */
    private final static String NORECORD_AP = "norecordap";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String flowNodeMapStr = (String)this.getView().getFormShowParameter().getCustomParam("flowNodeMap");
        // Parsed into a LinkedHashMap so the node panels follow the order in which the JSON lists
        // the nodes.
        LinkedHashMap<String, Object> flowNodeMap = JSON.parseObject(flowNodeMapStr, LinkedHashMap.class);
        // 获取流程节点得分对应Map
        String ndrMapStr = (String)this.getView().getFormShowParameter().getCustomParam("ndrMap");
        // When the parameter is missing or empty, ndrMap stays an empty map, so the later score
        // lookup yields null and no score label is added instead of the lookup failing.
        Map<Long, String> ndrMap = new HashMap<>(16);
        if (HRStringUtils.isNotEmpty(ndrMapStr)) {
            ndrMap = JSON.parseObject(ndrMapStr, Map.class);
        }

        // A null or empty node map shows only the no-record container and builds nothing.
        if(ObjectUtils.isEmpty(flowNodeMap)){
            this.getView().setVisible(Boolean.FALSE, new String[]{FLOWNODE_AP});
            this.getView().setVisible(Boolean.TRUE, new String[]{NORECORD_AP});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{NORECORD_AP});
            this.getView().setVisible(Boolean.TRUE, new String[]{FLOWNODE_AP});

//          (最大角色个数)
            int maxRoleCount = (int)this.getView().getFormShowParameter().getCustomParam("maxRoleCount");

            //容器：layout: column; justifyContent: flex-start;
            FlexPanelAp flexAp = new HRFlexPanelAp.Builder("nodecontainerap").setDirection("column").setAlignItems("stretch")
                    .setJustifyContent("flex-start").setWrap(false).setGrow(1).setShrink(0).build();
            // nodeIndex counts only the nodes actually appended, so the first appended node keeps
            // the key flownodeap and later ones get flownodeap_1, flownodeap_2 and so on;
            // countRole runs across all nodes, not per node.
            int nodeIndex = 0;
            //角色个数
            int countRole = 0;
            // Set to true when the role cap is reached at a node's first role, and never reset
            // afterwards, so that node and every later node, even one without roles, are left out.
            boolean isNodeFirsetRole = false;
            boolean isShowNorecordap = true;

            for (Map.Entry<String, Object> entry : flowNodeMap.entrySet()) {

                String targetKey = nodeIndex == 0 ? FLOWNODE_AP : FLOWNODE_AP + "_" + nodeIndex;

                //节点容器：layout: column; justifyContent: flex-start;
                FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder(targetKey).setDirection("column").setAlignItems("stretch")
                        .setJustifyContent("flex-start").setWrap(false).setGrow(0).setShrink(0).build();

                String labelPanelKey = nodeIndex == 0 ? "nodeap" : "nodeap_" + nodeIndex;

                //节点标志容器：layout: row; justifyContent: flex-start; alignItems: center;
                FlexPanelAp labelPanelAp = new HRFlexPanelAp.Builder(labelPanelKey).setDirection("row").setAlignItems("center")
                        .setJustifyContent("flex-start").setWrap(false)
                        .setMarginTop("12px").setMarginLeft("12px").setMarginBottom("12px").setMarginRight("12px")
                        .setOverflow("hidden")
                        .setGrow(1).setShrink(0).build();

                String nodeKey = entry.getKey();

                // Node keys are id__SEPARATOR__name with an optional third part; for example
                // "101__SEPARATOR__Review__SEPARATOR__40" gives run-node id 101 and the title
                // "Review（40%）", while a two-part key gives just "Review".
                String[] NodeInfoArr = nodeKey.split("__SEPARATOR__");
                Long flowruNodeId = Long.parseLong(NodeInfoArr[0]);

                //根据节点得到当前登录人是否可见
                ActEvalObjOverallDomainService actEvalObjOverallDomainService = new ActEvalObjOverallDomainService();
                Map<String, Object> oseMapDetail = new HashMap<>(16);
                oseMapDetail = actEvalObjOverallDomainService.querySumMapByRunnode(flowruNodeId);
                // 默认是展示，除非具体设置了不展示
                Boolean oseDisplayItem = true;
                // An empty result keeps the default of visible; otherwise the fielddisplayitem
                // flag of the "ose" entry decides whether scores for this node are shown.
                if(oseMapDetail.size() > 0){
                    // 处理最终总得分可见性
                    Map<String, Boolean> oseMap = (Map<String, Boolean>)oseMapDetail.get("ose");
                    oseDisplayItem = oseMap.get("fielddisplayitem");
                }
                //处理节点得分，没有得返回空
                String sont = ndrMap.get(flowruNodeId);
                // sontStr stays empty when the node has no recorded score, and no score label is
                // added for it.
                String sontStr = HRStringUtils.isEmpty(sont) ? "" : ResManager.loadKDString("节点得分：{0}", "ActEvalObjIndFlowNodeEdit_0", "opmc-epa-formplugin", new Object[]{sont});
                // 如果最终得分是不可见的，则界面上显示的节点得分也为空
                if(!oseDisplayItem){
                    sontStr = "";
                }

                String nodeName = NodeInfoArr.length == 2 ? NodeInfoArr[1] : NodeInfoArr[1] + "（" + NodeInfoArr[2] + "%）";
                //节点name
                LabelAp nodeAp = new LabelAp();
                // Both labels hang under the nodeap title row, with the score label placed after
                // the name and shifted by a 20px left margin.
                String nameId = labelPanelKey + "_name";
                nodeAp.setId(nameId);
                nodeAp.setKey(nameId);
                nodeAp.setName(new LocaleString(nodeName));
                nodeAp.setFontSize(12);
                nodeAp.setForeColor("#212121");
                nodeAp.setFontWeight("bold");
                nodeAp.setAutoTextWrap(false);
                nodeAp.setParentId(labelPanelKey);
                labelPanelAp.getItems().add(nodeAp);

                if (HRStringUtils.isNotEmpty(sontStr)) {
                    //节点得分
                    LabelAp ndrAp = new LabelAp();
                    nameId = labelPanelKey + "_ndr";
                    ndrAp.setId(nameId);
                    ndrAp.setKey(nameId);
                    ndrAp.setName(new LocaleString(sontStr));
                    ndrAp.setFontSize(12);
                    ndrAp.setForeColor("#212121");
                    ndrAp.setFontWeight("bold");
                    ndrAp.setAutoTextWrap(false);

                    Style style = new Style();
                    Margin margin = new Margin();
                    margin.setLeft("20px");
                    style.setMargin(margin);
                    ndrAp.setStyle(style);
                    ndrAp.setParentId(labelPanelKey);
                    labelPanelAp.getItems().add(ndrAp);
                }

                //角色容器：layout: column; justifyContent: flex-start;
                List<Map<String, Object>> roleList = (List<Map<String, Object>>) entry.getValue();

                if (roleList != null && roleList.size() > 0) {
                    FlexPanelAp roleFlexAp = new HRFlexPanelAp.Builder(nodeIndex == 0 ? "rolelistap" : "rolelistap_" + nodeIndex).setDirection("column").setAlignItems("stretch")
                            .setJustifyContent("flex-start").setWrap(false).setGrow(0).setShrink(0).build();

                    for (int i = 0; i < roleList.size(); i++) {
                        // The cap counts roles over all nodes; with maxRoleCount 3, node A with 2
                        // roles shows both, node B with 2 roles shows one and stops at i = 1, and
                        // node C stops at i = 0 and is dropped.
                        if(countRole >= maxRoleCount){
                            isNodeFirsetRole  = i == 0 ? true : false;
                            break;
                        }
                        //角色容器：layout: column; justifyContent: flex-start;
                        String roleTargetKey = nodeKey +"_role_"+i;
                        FlexPanelAp rolePanelAp = new HRFlexPanelAp.Builder(roleTargetKey)
                                .setDirection("column").setAlignItems("stretch")
                                .setJustifyContent("flex-start").setWrap(false).setGrow(0).setMarginBottom("12px").setShrink(0).build();

                        Map<String, Object> role = roleList.get(i);
                        // An isShowSoe already in the role is kept; otherwise the role inherits
                        // the node's visibility, which ActEvalObjIndFlowRoleEdit reads to set its
                        // final-score panel.
                        if(role.get("isShowSoe") == null){
                            role.put("isShowSoe",oseDisplayItem);
                        }
                        // Opens the role card in edit mode inside the container keyed
                        // nodeKey_role_i, passing the role map as JSON under the "role" parameter,
                        // the key ActEvalObjIndFlowRoleEdit reads.
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId("epa_actevalind_flowrole");
                        showParameter.setStatus(OperationStatus.EDIT);
                        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                        showParameter.getOpenStyle().setTargetKey(roleTargetKey);
                        showParameter.setCustomParam("role", JSON.toJSONString(role));
                        showParameter.setHasRight(true);
                        this.getView().showForm(showParameter);
                        roleFlexAp.getItems().add(rolePanelAp);
                        countRole++;
                    }

                    // A node whose first role hit the cap is skipped entirely, title included,
                    // while a node cut off partway keeps the roles already added.
                    if(isNodeFirsetRole){
                        continue;
                    }
                    flexPanelAp.getItems().add(labelPanelAp);
                    flexPanelAp.getItems().add(roleFlexAp);
                } else {
                    // A node with no roles still shows its title row.
                    flexPanelAp.getItems().add(labelPanelAp);
                }

                if(isNodeFirsetRole){
                    continue;
                }
                flexAp.getItems().add(flexPanelAp);
                isShowNorecordap =  false;
                nodeIndex++;
            }

            // Replaces the nodecontainerap control with the whole built tree in one push, after
            // every node has been processed.
            this.getView().updateControlMetadata(flexAp.getKey(), flexAp.createControl());
            if(isShowNorecordap){
                this.getView().setVisible(Boolean.FALSE, new String[]{FLOWNODE_AP});
                this.getView().setVisible(Boolean.TRUE, new String[]{NORECORD_AP});
                this.getView().getParentView().sendFormAction(this.getView());
            }
        }
    }

}
