/*
 * Sets, per assessment activity and workflow node, which assessment-form areas and fields are
 * shown, editable or required, and which score display scopes apply. queryInitDynPermissionConfig
 * loads one DynamicPermissionConfigVO, and afterBindData builds the activity cards, the workflow
 * combo and the node cards from it. Every node's settings live in two page-cache JSON maps keyed
 * by node id text: contentAreaPageCache holds area and field rows, and evalulatescope holds scope
 * rows. Each switch of card, workflow or finish assessment serializes the visible grids under the
 * old key, then rebuilds them for the new key. Saving merges the visible grid with all cached
 * nodes into a new VO.
 */
package kd.opmc.epa.formplugin.web.permission;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.ContentAreaUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetUtils;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.per.AllFieldEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.dynpermission.BatchPermissionProperInfo;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionBatchVo;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * Serves as its own row-click listener for the activity cards, the node cards and the area grid.
 * It is also the F7 listener that filters the scoreshowarea picker, and plain label clicks reach
 * it through click. Every field here is a static constant, so state between events is kept only in
 * the page cache, under the keys below, and in the model.
 */
public class ActivityPermissionDynamicSettingPlugin extends HRDataBaseEdit implements RowClickEventListener, BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(ActivityPermissionDynamicSettingPlugin.class);

    /**
     * Helper over "epa_dynamicpermission". It reloads the assessform, excutescheme and
     * perfworkflow references of a permission record by its id, both when loading from the
     * workflow cache and when saving from a "Process" or "WorkFlow" source.
     */
    private static final HRBaseServiceHelper dynPermitService = new HRBaseServiceHelper("epa_dynamicpermission");
    /**
     * Page-cache key whose value is an activity node id as text, not a row index. It is set from
     * the clicked activity's id, from the selectAct parameter or to EVALUATION_COMPLETED. Save, F7
     * filtering and edit locking branch on it, for example on "1", "4" or "8".
     */
    private static final String LAST_SELECT_ACT_ROW = "lastSelectActRow";
    /**
     * Page-cache key holding the row index of the selected node card as text. It is reset to "0"
     * whenever the node cards are rebuilt. It is read to find which flownode id the visible grids
     * belong to before they are cached.
     */
    private static final String LAST_SELECT_NODE_ROW = "lastSelectNodeRow";
    /**
     * Page-cache key of a JSON object mapping node key text to the serialized contentareaentry
     * rows, nested contentfieldentry rows included. savePermissionSettingCache seeds it,
     * saveLastPermissSetting updates it, and dealOtherNodePermissionSet and
     * setContentAreaEntriesMap read it back.
     */
    private static final String CONTENTAREAPAGECACHE = "contentAreaPageCache";
    private static final String INITAREAFIELDPAGECACHE = "InitAreaFieldPageCache";
    /**
     * Page-cache key of a JSON object mapping activity id text to the workflow combo value chosen
     * for that activity. buildWorkFlow uses it to restore the workflow when the user returns to an
     * activity.
     */
    private static final String WORKFLOWNODEMAPCACHE = "workFlowNodeMapPageCache";
    /**
     * Holds "true" while the grids are rebuilt by code. propertyChanged does nothing while it
     * holds "true", so loading a node's rows is not treated as a user edit.
     */
    private static final String ISCLICKACTORNODE = "isClickActOrNode";
    /**
     * Becomes "true" once the user changes any permission cell. beforeClosed asks for confirmation
     * while it holds "true", and a save or a confirmed exit removes it.
     */
    private static final String IS_MODIFY = "isModify";
    /**
     * Becomes "true" once a field-level cell has changed. dealAreaDisplayItemClose uses it to
     * choose between clearing the area quietly and asking for confirmation first.
     */
    private static final String IS_SUB_MODIFY = "isSubModify";
private static final String SCOPEAREA = "scopearea";
    private static final String CONTENTAREA = "contentarea";
    private static final String WORKFLOW = "workflow";
    private static final String ISBATCH = "isbatch";
    /**
     * Becomes "true" when at least one activity card was built. It decides whether start-up
     * selects the first activity card or clicks finish assessment, and which node key
     * showRightConfList starts from.
     */
    private static final String ISCONTAINACT = "isContainAct";
    private static final String CUSTOMCONTROLAP = "customcontrolap";
    private static final String CANCEL_CHANGE = "cancelchange";
    private static final String DYNPERMISSKEY = "dynpermiss";
    private static final String DYNPERMISSID = "dynpermissId";
    private static final String OP_BTNQUIT = "btnquit";
    private static final String OP_SAVEPERM = "donothing_savepermission";
    private static final String FROM_CARDPAGE = "cardPage";
    private static final String FROM_WORKFLOW = "workFlow";
    private static final String ASSESSFORM  = "assessform";
    /**
     * Holds "true" when there is no assessment form or the workflow has no shown TARGET_FORMU_LATE
     * node. The confirm and finish-assessment layouts then hide the scope and content tabs.
     */
    private static final String ISSUMMARY = "isSummary";
    /**
     * Area field ids whose settings are overwritten with "20" when the assessment form has
     * hasnotscore set and the node's type equals the fixed type id compared in the load methods.
     * FIELD_ID_1 and FIELD_ID_2 get all three settings, FIELD_ID_3 only display and update.
     */
    private static final long FIELD_ID_1 = 1539763738477875200L;
    private static final long FIELD_ID_2 = 1539870165678709760L;
    private static final long FIELD_ID_3 = 1539882436073115648L;

  //批量授权会有所有考核方案基本信息，右侧label得用代码循环进行渲染
    @Override
    public void beforeBindData(EventObject e) {
        // In batch mode BATCH_SETTING is true and currentSelectMap is JSON with parallel lists
        // exeIds and exeNames, and one label is rendered per selected scheme. With more than six
        // schemes the first six go to baseexcuteschem and the rest to excuteschemext, which is
        // hidden until the expand label is clicked. For example, eight schemes put labels 0 to 5
        // in the first container and labels 6 and 7 in the second. With six or fewer, all labels
        // go to excuteschemext and both the expand and collapse panels are hidden.
        super.beforeBindData(e);
        Object isBatch = getView().getFormShowParameter().getCustomParam("BATCH_SETTING");
        String exeSchemeId = (String) getView().getFormShowParameter().getCustomParam("executeschemeId");
        if (!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)) {
            String currentSelectMap = (String) getView().getFormShowParameter().getCustomParam("currentSelectMap");
            Map<String, Object> idNameMap = (Map<String, Object>) SerializationUtils.fromJsonString(currentSelectMap, Map.class);
            // exeIds and exeNames are read with the same index, so both lists must have the same
            // length and order.
            List<Long>  exeSchemeList = (List<Long>)idNameMap.get("exeIds");
            List<String>  exeSchemeName = (List<String>)idNameMap.get("exeNames");
            //当超过6个时，大于6个的内容存五行label里
            int num = 6;
            if(exeSchemeList.size() > num){
                //前六个存五行的label里
                Container fiveNum = getView().getControl("baseexcuteschem");
                List<Map<String, Object>> fiveControls = Lists.newArrayListWithCapacity(10);

                // Label keys are "excuteschemext" plus the running index, and the second loop
                // continues from six, so keys stay unique across both containers.
                for (int i = 0; i < num; i++) {
                    LabelAp orgFieldAp = createColorLabelField("excuteschemext"+i, exeSchemeName.get(i), "100%", 12, "#666666", "400");
                    fiveControls.add(orgFieldAp.createControl());

                }
                fiveNum.addControls(fiveControls);
                //大于六个的存五行label的框内
                Container contentAp = getView().getControl("excuteschemext");
                List<Map<String, Object>> controls = Lists.newArrayListWithCapacity(10);

                for (int i = num; i < exeSchemeList.size(); i++) {
                    LabelAp orgFieldAp = createColorLabelField("excuteschemext"+i, exeSchemeName.get(i), "100%", 12, "#666666", "400");
                    controls.add(orgFieldAp.createControl());
                }
                contentAp.addControls(controls);
                // Only the expand panel stays visible. Clicking explanitem later shows
                // excuteschemext and the collapse panel through showMoreExecuteSchemeLabel.
                this.getView().setVisible(false, new String[]{"packuppanel","excuteschemext"});
            }else{
                //小于等于6个的，直接全都存五行label里
                Container contentAp = getView().getControl("excuteschemext");
                List<Map<String, Object>> controls = Lists.newArrayListWithCapacity(10);
                for (int i = 0; i < exeSchemeList.size(); i++) {
                    LabelAp orgFieldAp = createColorLabelField("excuteschemext"+i, exeSchemeName.get(i), "100%",  12, "#666666", "400");
                    controls.add(orgFieldAp.createControl());
                }
                contentAp.addControls(controls);
                this.getView().setVisible(false, new String[]{"explanpanel","packuppanel"});
            }
            // The first scheme is written into excutescheme because the batch save reads
            // excutescheme.assessform and excutescheme.perfworkflow from the model.
            // queryInitDynPermissionConfig also builds the preset from the first id, so all
            // selected schemes are configured with the first scheme's form and workflow.
            this.getView().setVisible(false, new String[]{"timeflagpanel","name","excutescheme"});
            this.getModel().setValue("excutescheme",exeSchemeList.get(0));


        } else {
            // Single mode hides all batch panels. excutescheme is filled only when executeschemeId
            // is passed, and the save path for sources other than "Process" and "WorkFlow" reads
            // the workflow and form from that value.
            this.getView().setVisible(false, new String[]{"explanpanel","packuppanel","excuteschemepanel","batchsetting"});
            if (HRStringUtils.isNotEmpty(exeSchemeId)) {
                getModel().setValue("excutescheme", Long.valueOf(exeSchemeId));
            }

        }

    }

    /**
     * Builds label metadata for one scheme name. Id and key are the same text, and the text is
     * left aligned, not wrapped, padded 5px on top and not shrinkable. The caller turns the result
     * into a control map with createControl before adding it to a container.
     */
    public LabelAp createColorLabelField(String id, String name, String width, int fontSize ,String color, String fontWeight){
        LabelAp labelAp = new LabelAp();
        labelAp.setId(id);
        labelAp.setKey(id);
        labelAp.setName(new LocaleString(name));
        labelAp.setTextAlign("left");
        labelAp.setFontSize(fontSize);
        labelAp.setForeColor(color);
        labelAp.setWidth(new LocaleString(width));
        labelAp.setAutoTextWrap(false);
        Style style = new Style();
        Padding padding = new Padding();
        padding.setTop("5px");
        style.setPadding(padding);
        labelAp.setStyle(style);
        labelAp.setFontWeight(fontWeight);
        labelAp.setShrink(0);

        return labelAp;
    }

    @Override
    public void afterBindData(EventObject e) {
        // The order is required. queryInitDynPermissionConfig puts WORKFLOW, ASSESSFORM and
        // ISSUMMARY into the page cache that addAllCard and buildWorkFlow read. addAllCard fills
        // the node cards that showRightConfList uses to choose the starting node, and
        // showRightConfList seeds both node caches before any click can read them. The
        // modification flags are reset last, so the setValue calls made during set-up do not count
        // as user edits.
        super.afterBindData(e);
        //获取右侧配置信息(区域和字段)
        DynamicPermissionConfigVO dynamicPermissionConfigVO = queryInitDynPermissionConfig();
        //添加界面所有卡片
        addAllCard();
        showRightConfList(dynamicPermissionConfigVO);
        chooseFirstActCard();
        this.setEditPermissionConfig(false);
        this.hidePermissionPageInfo();
        this.setColumnFit();
        this.getView().getPageCache().put(IS_SUB_MODIFY, "false");
        this.getView().getPageCache().put(IS_MODIFY, "false");
    }
    @Override
    public void registerListener(EventObject e) {
        // Both card entries and the area grid report to entryRowClick, and the four labels plus
        // the explan and packup labels report to click. The scoreshowarea basedata field calls
        // beforeF7Select before its picker opens.
        super.registerListener(e);
        CardEntry actEntry = getView().getControl("actentryentity");
        actEntry.addRowClickListener(this);
        CardEntry nodeEntry = getView().getControl("nodeentryentity");
        nodeEntry.addRowClickListener(this);
        String[] lab = new String[]{"finishassessflex","finishassess","scopearea","contentarea"};
        addClickListeners(lab);
        Label explanItem = getView().getControl("explanitem");
        explanItem.addClickListener(this);
        Label packupItem = getView().getControl("packupitem");
        packupItem.addClickListener(this);
        EntryGrid areaEntry = getView().getControl("contentareaentry");
        areaEntry.addRowClickListener(this);
        BasedataEdit scoreshowarea = this.getView().getControl("scoreshowarea");
        scoreshowarea.addBeforeF7SelectListener(this);



    }
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Dispatches by the source control. For activity cards, the clicked activity id is
        // compared with lastSelectActRow, and a repeat click returns before anything is saved.
        // Otherwise isactselected is set on the clicked row only, the old grids are cached and the
        // new activity is loaded. For node cards the same repeat check uses a row index. A click
        // on the area grid only refreshes field names and column visibility.
        RowClickEventListener.super.entryRowClick(evt);
        Object source = evt.getSource();
        //点击计划卡片
        if (source instanceof CardEntry) {
            if(HRStringUtils.equals("actentryentity",((CardEntry)source).getKey())){
                // This literal key is the same text as LAST_SELECT_ACT_ROW.
                String lastSelectActStr = getView().getPageCache().get("lastSelectActRow");
                int row = evt.getRow();
                DynamicObjectCollection actEntry = this.getModel().getEntryEntity("actentryentity");
                if(actEntry != null && actEntry.get(row).getDynamicObject("activitynode") != null){
                    Object pkValue = actEntry.get(row).getDynamicObject("activitynode").getPkValue();
                    if (!ObjectUtils.isEmpty(lastSelectActStr)) {
                        long lastSelectRow = Long.parseLong(lastSelectActStr);
                        long rowId = Long.parseLong(String.valueOf(pkValue));
                        if(lastSelectRow == rowId){
                            return;
                        }
                    }
                    for (int i = 0; i < actEntry.size(); i++) {
                        this.getView().getModel().setValue("isactselected",row == i,i);
                    }
                }

                DynamicObject activitynode = (DynamicObject) this.getModel().getValue("activitynode", row);
                dealEntryRowClickByAct( lastSelectActStr, activitynode);

                // When the form was opened with a selectAct parameter, the layout always follows
                // that activity, whatever card was clicked.
                String selectAct = (String) getView().getFormShowParameter().getCustomParam("selectAct");
                if (HRObjectUtils.isEmpty(selectAct)) {
                    refreshPageByActNode(activitynode.getLong("id"));
                }else{
                    refreshPageByActNode(Long.valueOf(selectAct));
                }
                // Editability is recomputed for the new activity. It only takes effect for the
                // "Process" source.
                this.setEditPermissionConfig(false);

            }else if(HRStringUtils.equals("nodeentryentity",((CardEntry)source).getKey())){
                //点击节点卡片
                String lastSelectRowStr = getView().getPageCache().get("lastSelectNodeRow");
                int row = evt.getRow();
                DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
                // An empty cached row, before any node was chosen, skips the repeat check.
                if (!ObjectUtils.isEmpty(lastSelectRowStr)) {
                    int lastSelectRow = Integer.parseInt(lastSelectRowStr);
                    if(lastSelectRow == row){
                        return;
                    }
                }
                // Exactly one node card keeps isnodeselected. The save and column-visibility code
                // rely on this flag to find the visible node.
                for (int i = 0; i < nodeEntry.size(); i++) {
                    this.getView().getModel().setValue("isnodeselected",row == i,i);
                }
                dealEntryRowClickByNode( lastSelectRowStr, row, nodeEntry);
            }
            // The rebuild flag is cleared so later user edits reach propertyChanged. Then the
            // first area row is selected and clicked, so the field names and permission columns
            // match the newly loaded node.
            this.getView().getPageCache().put(ISCLICKACTORNODE, "false");
            EntryGrid entryGrid = this.getControl("contentareaentry");
            // Firing row 0 goes through the EntryGrid branch below into
            // dealEntryRowClickByContentArea.
            entryGrid.selectRows(0);
            entryGrid.entryRowClick(0);
        }
        //点击授权配置区域
        else if (source instanceof EntryGrid) {
            if(HRStringUtils.equals("contentareaentry",((EntryGrid)source).getKey())){
                dealEntryRowClickByContentArea();
            }
        }
    }

    /**
     * When no area row is selected, row 0 is selected and clicked again, so this method runs once
     * more with a selection. It then loads localized field names for the selected area and sets
     * the visibility of the permission columns. Only activities SET_INDICATOR, EVALUATE_PERF and
     * CONFIRM_PERFRESULT change columns here, and only when the selected area has field rows.
     * Other activities keep the columns set by the layout methods.
     */
    private void dealEntryRowClickByContentArea() {
        EntryGrid entryGrid = this.getControl("contentareaentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            entryGrid.selectRows(0);
            entryGrid.entryRowClick(0);
            return;
        }
        DynamicObject areaContent = (DynamicObject) entryGrid.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").get(selectRows[0]);
        dealContentFieldByAreaId(areaContent,selectRows[0]);
        // The activity key falls back to the selectAct parameter when no card has been chosen yet.
        String lastSelectActStr = getView().getPageCache().get("lastSelectActRow");
        if (HRStringUtils.isEmpty(lastSelectActStr)) {
            lastSelectActStr = (String) getView().getFormShowParameter().getCustomParam("selectAct");
        }
        long lastSelectRow = Long.parseLong(lastSelectActStr);
        // Finish assessment only manages display, so both field permission columns are hidden.
        boolean equal = lastSelectRow == PassNodeConstants.EVALUATION_COMPLETED;
        if(equal){
            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmodifyitem"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmustinputitem"});
        }else{
            DynamicObject actNode = null;
            DynamicObjectCollection actentryentity = this.getModel().getEntryEntity("actentryentity");
            if(actentryentity != null){
                for (DynamicObject act:actentryentity) {
                    if(act.getBoolean("isactselected")){
                        actNode = act.getDynamicObject("activitynode");
                        break;
                    }
                }
            }
            // The flagged activity card gives the id, or 0 when no card is flagged, and a passed
            // selectAct overrides it.
            long actId = actNode != null ? actNode.getLong("id") : 0;
            String selectAct = (String) getView().getFormShowParameter().getCustomParam("selectAct");
            if (!HRObjectUtils.isEmpty(selectAct)) {
               actId = Long.parseLong(selectAct);
            }
            if(actId == PassNodeConstants.SET_INDICATOR || actId == PassNodeConstants.EVALUATE_PERF || actId == PassNodeConstants.CONFIRM_PERFRESULT){
                DynamicObjectCollection contentareaEntrys = entryGrid.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry");
                if (contentareaEntrys != null && contentareaEntrys.size() > 0) {
                    DynamicObjectCollection fieldEntry = contentareaEntrys.get(selectRows[0]).getDynamicObjectCollection("contentfieldentry");
                    if (fieldEntry != null && fieldEntry.size() > 0) {
                        long areaId = areaContent.getLong("areapageid");
                        if(actId == PassNodeConstants.CONFIRM_PERFRESULT){
                            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmodifyitem"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmustinputitem"});
                        }else{
                            // Activity id 1 uses the formulate rules. Any other id reaching this
                            // point uses dealContentAreaFieldForOtherAct.
                            if (actId == 1) {
                                dealContentAreaFieldFormulateAct(areaId);
                            } else {
                                dealContentAreaFieldForOtherAct(areaId);
                            }
                        }

                        // Both grids are refreshed because the visibility changes apply to their
                        // columns.
                        this.getView().updateView("contentfieldentry");
                        this.getView().updateView("scopeareaentry");
                    }
                }
            }
        }
    }

    /**
     * @description: 处理目标制定节点
     * @Param: [areaId]
     * @return: void
     */
    private void dealContentAreaFieldFormulateAct(long areaId){
        // Finds the flownode of the flagged node card (0 when none) and reads its node type (0
        // when no definition is found). INDICATOR_CONFIRM hides all three permission columns.
        // INDICATOR_AUDIT defers to the role setting in dealContentAreaFieldForIndicatorAudit. Any
        // other type shows area modify, and also field modify and must-input except for area id 1.
        // For example, area 2 on such a node shows all three columns, while area 1 shows only
        // areamodifyitem.
        DynamicObject flowNode = null;
        DynamicObjectCollection nodeentryentity = this.getModel().getEntryEntity("nodeentryentity");
        if(nodeentryentity != null){
            for (DynamicObject node:nodeentryentity) {
                if(node.getBoolean("isnodeselected")){
                    flowNode = node.getDynamicObject("flownode");
                    break;
                }
            }
        }
        long flowNodeId = flowNode != null ? flowNode.getLong("id") : 0;

        FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
        DynamicObject flowDefNode = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(flowNodeId);
        long nodeTypeId = 0;
        if (flowDefNode != null) {
            DynamicObject nodetype = flowDefNode.getDynamicObject("nodetype");
            nodeTypeId = nodetype.getLong("id");
        }
            if (nodeTypeId == NodeTypeConstants.INDICATOR_CONFIRM) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"areamodifyitem"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmodifyitem"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmustinputitem"});
            } else if (nodeTypeId == NodeTypeConstants.INDICATOR_AUDIT) {
                this.dealContentAreaFieldForIndicatorAudit(areaId, flowNodeId);
            } else {
                if (areaId == 1) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"areamodifyitem"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmodifyitem"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmustinputitem"});
                }else{
                    this.getView().setVisible(Boolean.TRUE, new String[]{"areamodifyitem"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"fieldmodifyitem"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"fieldmustinputitem"});
                }
            }
    }

    /**
     * @description: 处理节点不同区域不同字段录入方式
     * @Param: [areaId]
     * @return: void
     */
    private void dealContentAreaFieldForOtherAct(long areaId) {
        // Uses the same node lookup as the formulate rules. For BATCH_ADJUSTSUMSCORE and
        // BATCH_EVALUSUMSCORE node types, only area id 5 shows field modify and must-input; every
        // other area hides them. For other node types, only area id 1 hides them. For example,
        // area 3 hides both columns on a batch-adjust node but shows them on any other node.
        // areamodifyitem is left as the layout set it.
        DynamicObject flowNode = null;
        DynamicObjectCollection nodeentryentity = this.getModel().getEntryEntity("nodeentryentity");
        if(nodeentryentity != null){
            for (DynamicObject node:nodeentryentity) {
                if(node.getBoolean("isnodeselected")){
                    flowNode = node.getDynamicObject("flownode");
                    break;
                }
            }
        }
        long flowNodeId = flowNode != null ? flowNode.getLong("id") : 0;
        FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
        DynamicObject flowDefNode = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(flowNodeId);
        long nodeTypeId = 0;
        if (flowDefNode != null) {
            DynamicObject nodetype = flowDefNode.getDynamicObject("nodetype");
            nodeTypeId = nodetype.getLong("id");
        }
        if(nodeTypeId == NodeTypeConstants.BATCH_ADJUSTSUMSCORE || nodeTypeId == NodeTypeConstants.BATCH_EVALUSUMSCORE){
            if(areaId == 5){
                this.getView().setVisible(Boolean.TRUE, new String[]{"fieldmodifyitem"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"fieldmustinputitem"});
            }else{
                this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmodifyitem"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmustinputitem"});
            }
        }else{
            if (areaId == 1) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmodifyitem"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmustinputitem"});
            }else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"fieldmodifyitem"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"fieldmustinputitem"});
            }
        }
    }

    /**
     * 处理 评估_指标确认 节点 指标制定人权限
     * @param areaId
     * @param flowNodeId
     */
    private void dealContentAreaFieldForIndicatorAudit(long areaId, long flowNodeId) {
        // Reads the node's role definitions and uses reviewercanedit of the first one. When it is
        // true, the area modify column is shown, and field modify and must-input are shown for
        // every area except id 1. When it is false, all three are hidden. With no role rows
        // nothing changes, so the previous visibility stays.
        FlowDefRoleEntityService FLOWDEFROLE_ENTITY_SERVICE = new FlowDefRoleEntityService();
        DynamicObject[] defRoleByDefNode = FLOWDEFROLE_ENTITY_SERVICE.getDefRoleByDefNodeId(flowNodeId);
        boolean reviewercanedit = false;
        if (defRoleByDefNode != null && defRoleByDefNode.length > 0) {
            reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit");
            if (reviewercanedit) {
                //设置控制区域字段可修改
                this.getView().setVisible(Boolean.TRUE, new String[]{"areamodifyitem"});
                if (areaId == 1) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmodifyitem"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmustinputitem"});
                }else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"fieldmodifyitem"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"fieldmustinputitem"});
                }
            } else {
                //设置区域字段行设置为不可修改
                this.getView().setVisible(Boolean.FALSE, new String[]{"areamodifyitem"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmodifyitem"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmustinputitem"});
            }

        }
    }


    /**
     * @description: 点击流程节点dealEntryRowClickByNode
     * @Param: [lastSelectRowStr, row, nodeEntry]
     * @return: void
     */
    private void dealEntryRowClickByNode(String lastSelectRowStr, int row, DynamicObjectCollection nodeEntry) {
        // Sets the rebuild flag first, so the setValue calls made while rebuilding the grids for
        // the clicked node skip the edit handling in propertyChanged.
        this.getView().getPageCache().put(ISCLICKACTORNODE, "true");
        // The visible grids belong to the node at the previous row index, so they are cached under
        // that row's flownode id. Passing a null activity makes saveLastPermissSetting use this
        // key as given.
        String lastNodeId =  nodeEntry.get(Integer.parseInt(lastSelectRowStr)).getString("flownode.id");
        this.saveLastPermissSetting(null, lastNodeId);
        long newNodeId = Long.parseLong(nodeEntry.get(row).getString("flownode.id"));
        // Rebuilds the area, field and scope grids for the new node from the page caches.
        this.dealContentAreaAndFieldSetter(null,false,newNodeId);
        //staffAssessInfo 节点切换评估对象查询范围不重新设置查询范围
        if (!"1".equals(this.getPageCache().get("lastSelectActRow"))) {
            evalulateScopePermissionsSet(null, newNodeId, false);
        }else{
            String selectAct = (String) getView().getFormShowParameter().getCustomParam("selectAct");
            if (!HRObjectUtils.isEmpty(selectAct) && !"1".equals(selectAct)) {
                evalulateScopePermissionsSet(null, newNodeId, false);
            }
        }
        // The new row index is stored only after the old grids were cached, so the next switch
        // knows which node the grids now show.
        this.getView().getPageCache().put(LAST_SELECT_NODE_ROW, String.valueOf(row));
    }

    /**
     * @description: 点击考核计划dealEntryRowClickByAct
     * @Param: [lastSelectActStr, activitynode]
     * @return: void
     */
    private void dealEntryRowClickByAct( String lastSelectActStr, DynamicObject activitynode) {
        // On the first call lastSelectActRow is empty and the grids already show the start-up
        // node, so only the keys are set. The activity key comes from selectAct when FromWhere is
        // "WorkFlow", otherwise from the clicked activity, and the node row becomes "0". Later
        // calls do more: they cache the old grids, remember the workflow chosen for the old
        // activity, rebuild the workflow combo and node cards, and load the first node's settings.
        if (ObjectUtils.isEmpty(lastSelectActStr)) {
            //第一次加载保存第一个考核计划和节点缓存
            Object FromWhere = getView().getFormShowParameter().getCustomParam("FromWhere");
            if (!HRObjectUtils.isEmpty(FromWhere) && FromWhere.equals("WorkFlow")) {
                String selectAct = (String) getView().getFormShowParameter().getCustomParam("selectAct");
                this.getView().getPageCache().put(LAST_SELECT_ACT_ROW, selectAct);
            }else  {
                this.getView().getPageCache().put(LAST_SELECT_ACT_ROW, activitynode.getString("id"));
            }
            this.getView().getPageCache().put(LAST_SELECT_NODE_ROW, "0");
        } else {
            String lastNodeKey = "";
            //保存上一个节点权限配置信息
            this.saveLastPermissSetting(lastSelectActStr, lastNodeKey);
            this.getView().getPageCache().put(ISCLICKACTORNODE, "true");
            // CONFIRM_PERFRESULT has no workflow or node cards, so the combo and the nodes are
            // left unchanged.
            if (activitynode.getLong("id") != PassNodeConstants.CONFIRM_PERFRESULT) {
                //保存上一个选中的考核计划对应流程信息
                String workflowMapString = this.getView().getPageCache().get(WORKFLOWNODEMAPCACHE);
                // The combo value is stored as getValue returns it. buildWorkFlow later casts it
                // to String and parses it, so the map values are expected to be numeric text.
                Map workflowMap = (Map) JSON.parseObject(workflowMapString, Map.class);
                workflowMap.put(lastSelectActStr, this.getModel().getValue(WORKFLOW));
                String newworkflowMapString = JSON.toJSONString(workflowMap);
                this.getView().getPageCache().put(WORKFLOWNODEMAPCACHE, newworkflowMapString);
                // buildWorkFlow must run before addNodeCard, because dealWithNodeSetter builds the
                // node rows from the WORKFLOW value that buildWorkFlow sets.
                this.buildWorkFlow(activitynode.getLong("id"));//先获取到工作流缓存内容，再往流程下拉框赋值
                //加载当前选中考核计划对应流程节点信息
                this.addNodeCard();
            }

            // The keys are updated before loading, so the "1" check below and later saves see the
            // new activity.
            this.getView().getPageCache().put(LAST_SELECT_ACT_ROW, activitynode.getString("id"));
            this.getView().getPageCache().put(LAST_SELECT_NODE_ROW, "0");
            //获取当前选中的节点
            String selectedNodeKey = "";
            // CONFIRM_PERFRESULT is cached under the key "8". Any other activity loads the
            // flownode id of node row 0, which is the first node of the workflow just restored for
            // it.
            if (activitynode.getLong("id") == PassNodeConstants.CONFIRM_PERFRESULT) {
                selectedNodeKey = "8";
            } else {
                DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
                int nodeIndex = 0;
                String newNodeId = nodeEntry.get(nodeIndex).getString("flownode.id");
                selectedNodeKey = newNodeId;
            }
            // The chosen key is parsed to a number, so "8" becomes 8 here.
            this.dealContentAreaAndFieldSetter(null, false,Long.valueOf(selectedNodeKey));
            //staffAssessInfo 节点切换评估对象查询范围重新设置
            if (!"1".equals(this.getPageCache().get("lastSelectActRow"))) {
                evalulateScopePermissionsSet(null, Long.valueOf(selectedNodeKey), false);
            }
        }
    }

    /**
     * @description: 缓存评估对象查询范围
     * @Param: [dynamicPermissionConfigVO, nodeId, isFirst]
     * @return: void
     */
    private void evalulateScopePermissionsSet(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long nodeId, Boolean isFirst) {
        // Always empties scopeareaentry first. With isFirst true, every node's ScopeAreaEntry list
        // from the VO is serialized into the evalulatescope map under its node id text, and then
        // the rows for nodeId are written to the grid. With isFirst false, the rows for nodeId are
        // deserialized from that map. When the key is missing or empty, the grid stays empty.
        IEntryOperate entryOperate = this.getModel();
        getModel().getEntryEntity("scopeareaentry");
        entryOperate.deleteEntryData("scopeareaentry");
        if(isFirst) {
            Map<String, String> permissMap = new HashMap<>(16);
            this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry");
            // A new epa_act_permissionsetting object only supplies a scopeareaentry collection for
            // creating rows of the right type. Its rows pile up across nodes, but each node's
            // serialized list holds only that node's rows.
            DynamicObject permobj = BusinessDataServiceHelper.newDynamicObject("epa_act_permissionsetting");

            DynamicObjectCollection contentareaColl = permobj.getDynamicObjectCollection("scopeareaentry");
            for (Map.Entry<Long, List<ScopeAreaEntry>> entry : dynamicPermissionConfigVO.getScopeAreaEntriesMap().entrySet()) {
                List<DynamicObject> scopeList = new ArrayList<>(10);
                // Sorting happens only when the first entry has a seq. scopeseq is then rewritten
                // as the 0-based position: for example, seqs 3, 1, 2 become the order 1, 2, 3 with
                // scopeseq 0, 1, 2.
                if (!HRObjectUtils.isEmpty(entry.getValue()) && entry.getValue().size() > 0 && entry.getValue().get(0).getSeq() != null) {
                    entry.getValue().sort(Comparator.comparingInt(ScopeAreaEntry::getSeq));//排下序
                }
                for (int i = 0; i < entry.getValue().size(); i++) {
                    DynamicObject dynamicObject = contentareaColl.addNew();
                    ScopeAreaEntry scopeAreaEntry = entry.getValue().get(i);
                    dynamicObject.set("score", scopeAreaEntry.getScoreContentId());
                    dynamicObject.set("scope",scopeAreaEntry.getScoreShowAreaId());
                    dynamicObject.set("scopeseq", i);
                    scopeList.add(dynamicObject);
                }
                // Rows are serialized with the grid's own row type, so the non-first branch and
                // setScopeAreaEntriesMap can deserialize them.
                String areaListStr = DynamicObjectSerializeUtil.serialize(scopeList.toArray(), this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry").getDynamicObjectType());
                permissMap.put(String.valueOf(entry.getKey()), areaListStr);
            }
            String selectActMap = JSON.toJSONString(permissMap);
            // The whole map is replaced, so any scope rows cached before this first load are
            // dropped.
            this.getView().getPageCache().put("evalulatescope", selectActMap);
            List<ScopeAreaEntry> scopeAreaEntryS = dynamicPermissionConfigVO.getScopeAreaEntriesMap().get(nodeId);
            if( null == scopeAreaEntryS || HRObjectUtils.isEmpty(scopeAreaEntryS) || scopeAreaEntryS.size() == 0){
                return;
            }
            // The visible node's list is sorted again because this list is the one written to the
            // grid.
            if ( scopeAreaEntryS.get(0).getSeq() != null) {
                scopeAreaEntryS.sort(Comparator.comparingInt(ScopeAreaEntry::getSeq));//排下序
            }
            for(int i = 0; i < scopeAreaEntryS.size(); i++){
                int row = entryOperate.createNewEntryRow("scopeareaentry");
                // Both the displayed basedata fields and the plain id fields are set, because
                // serialization and save read score, scope and scopeseq.
                this.getModel().setValue("scorecontent", scopeAreaEntryS.get(i).getScoreContentId(), row);
                this.getModel().setValue("scoreshowarea",scopeAreaEntryS.get(i).getScoreShowAreaId(), row);
                this.getModel().setValue("score", scopeAreaEntryS.get(i).getScoreContentId(),row);
                this.getModel().setValue("scope", scopeAreaEntryS.get(i).getScoreShowAreaId(),row);
                //排序位置
                this.getModel().setValue("scopeseq", i,row);
            }
            this.getView().updateView("scopeareaentry");
        }else{
            String selectMapString = this.getView().getPageCache().get("evalulatescope");
            Map<String, String> permissMap = (Map<String, String>) JSON.parseObject(selectMapString, Map.class);
            //第一次或切换总等级和总等级说明没有历史内容，直接返回，避免空指针
            if(StringUtils.isEmpty(permissMap.get(nodeId.toString()))){
                return;
            }
            // Rows are deserialized with the grid's row type, matching how they were serialized.
            Object[] cacheScopeEntry = DynamicObjectSerializeUtil.deserialize(permissMap.get(nodeId.toString()), this.getView()
                    .getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry").getDynamicObjectType());
            if(null == cacheScopeEntry){
                return;
            }
            for (int i = 0; i < cacheScopeEntry.length; i++) {
                int row = entryOperate.createNewEntryRow("scopeareaentry");
                this.getModel().setValue("scorecontent", ((DynamicObject) cacheScopeEntry[i]).get("score"), row);
                this.getModel().setValue("scoreshowarea", ((DynamicObject) cacheScopeEntry[i]).get("scope"), row);
                this.getModel().setValue("score", ((DynamicObject) cacheScopeEntry[i]).get("score"),row);
                this.getModel().setValue("scope", ((DynamicObject) cacheScopeEntry[i]).get("scope"),row);
                this.getModel().setValue("scopeseq", ((DynamicObject) cacheScopeEntry[i]).get("scopeseq"),row);
            }

        }

    }

    /**
     * @description: 设置视图
     * @Param: [actId]
     * @return: void
     */
    private void refreshPageByActNode(Long actId) {
        // Chooses one of three layouts: activity id 1, CONFIRM_PERFRESULT, or any other id. It
        // then resets the finish-assessment card to its unselected white background and dark text,
        // since an activity is now shown.
        if (actId == 1) {
            this.refreshPageByActNodeFormulate();
        }else if(actId.equals(PassNodeConstants.CONFIRM_PERFRESULT)){
            this.refreshPageByActNodeConfirm();
        }else{
            this.refreshPageByActNodeOther();
        }
        Map<String, Object> bcstyle = new HashMap<String, Object>(16);
        bcstyle.put("bc", "#ffffff");
        Map<String, Object> fcstyle = new HashMap<String, Object>(16);
        fcstyle.put("fc","#212121");
        this.getView().updateControlMetadata("finishassessflex", bcstyle);
        this.getView().updateControlMetadata("finishassess", fcstyle);
    }
    /**
     * @description: 设置视图
     * @Param: []
     * @return: void
     */
    private void refreshPageByActNodeOther(){
        // Shows the workflow combo, the node cards and both field permission columns, and hides
        // the area modify column and the result panel. Tips are added to the area and content
        // containers.
        this.getView().setVisible(true, new String[]{"workflow"});
        this.getView().setVisible(true, new String[]{"nodeentryentity"});
        this.getView().setVisible(false, new String[]{"areamodifyitem"});
        this.getView().setVisible(true, new String[]{"fieldmodifyitem"});
        this.getView().setVisible(true, new String[]{"fieldmustinputitem"});
        this.getView().setVisible(false, new String[]{"flexpanelap11"});
        this.getView().setVisible(true, new String[]{"contentarea"});
        this.getView().setVisible(true, new String[]{"scopearea"});
        this.getView().setVisible(true, new String[]{"flexpanelap21"});
        this.getView().setVisible(true, new String[]{"tabpageap"});
        Label label = this.getView().getControl("scopearea");
        // Firing the label click runs this plugin's click handler for scopearea, which styles both
        // tab labels and activates tabpageap.
        label.click();
        Tab tabap = this.getView().getControl("tabap");
        tabap.activeTab("tabpageap");

        AdvContainer areaContainer = this.getControl("advconap");
        Tips areaTips = new Tips();
        areaTips.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域在当前节点的显示权限", "ActivityPermissionDynamicSettingPlugin_0",
                "opmc-epa-formplugin", new Object[0])));
        areaTips.setType("text");
        areaContainer.addTips(areaTips);

        AdvContainer contentContainer = this.getControl("advconap1");
        Tips contentTips = new Tips();
        contentTips.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域内字段在当前节点的显示、编辑、必填权限",
                "ActivityPermissionDynamicSettingPlugin_1", "opmc-epa-formplugin", new Object[0])));
        contentTips.setType("text");
        contentContainer.addTips(contentTips);

        Map<String, Object> otherbcstyle = new HashMap<String, Object>(16);
        otherbcstyle.put("bc", "#f3f5f8");
        this.getView().updateControlMetadata("flexpanelap8", otherbcstyle);

    }
    /**
     * @description: 设置视图
     * @Param: []
     * @return: void
     */
    private void refreshPageByActNodeConfirm(){
        // Confirmation has no workflow, so the combo, the node cards and all three permission
        // columns are hidden, and the result text panel is shown instead.
        this.getView().setVisible(false, new String[]{"workflow"});
        this.getView().setVisible(false, new String[]{"nodeentryentity"});
        this.getView().setVisible(false, new String[]{"areamodifyitem"});
        this.getView().setVisible(false, new String[]{"fieldmodifyitem"});
        this.getView().setVisible(false, new String[]{"fieldmustinputitem"});
        this.getView().setVisible(true, new String[]{"flexpanelap11"});
        Label resultLab = this.getControl("labelap6");
        resultLab.setText(ResManager.loadKDString("控制结果确认被考核人的评估记录、评估表单内容、汇总信息区内容。",
                "ActivityPermissionDynamicSettingPlugin_2", "opmc-epa-formplugin", new Object[0]));
        AdvContainer areaContainer = this.getControl("advconap");
        Tips areaTips = new Tips();
        areaTips.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域在当前节点的显示权限","ActivityPermissionDynamicSettingPlugin_0",
                "opmc-epa-formplugin", new Object[0])));
        areaTips.setType("text");
        areaContainer.addTips(areaTips);
        AdvContainer contentContainer = this.getControl("advconap1");
        Tips contentTips = new Tips();
        contentTips.setContent(new LocaleString(ResManager.loadKDString("控制当前节点区域字段显隐。","ActivityPermissionDynamicSettingPlugin_3",
                "opmc-epa-formplugin", new Object[0])));
        contentTips.setType("text");
        contentContainer.addTips(contentTips);
        // ISSUMMARY was set by queryInitDynPermissionConfig. When it is "true", the scope and
        // content tabs are hidden entirely; otherwise the scope tab is activated.
        String isSummary = (String) this.getView().getPageCache().get(ISSUMMARY);
        if ("true".equals(isSummary)) {
            this.getView().setVisible(false, new String[]{"tabpageap"});
            this.getView().setVisible(false, new String[]{"scopearea"});
            this.getView().setVisible(false, new String[]{"contentarea"});
            this.getView().setVisible(false, new String[]{"flexpanelap21"});
        } else {
            this.getView().setVisible(true, new String[]{"contentarea"});
            this.getView().setVisible(true, new String[]{"scopearea"});
            this.getView().setVisible(true, new String[]{"flexpanelap21"});
            this.getView().setVisible(true, new String[]{"tabpageap"});
            Label label = this.getView().getControl("scopearea");
            label.click();
            Tab tabap = this.getView().getControl("tabap");
            tabap.activeTab("tabpageap");
        }
        Map<String, Object> bcstyle = new HashMap<String, Object>(16);
        bcstyle.put("bc", "#E1EFFF");
        this.getView().updateControlMetadata("flexpanelap8", bcstyle);
    }
    /**
     * @description: 设置视图
     * @Param: []
     * @return: void
     */
    private void refreshPageByActNodeFormulate(){
        // Shows all permission columns but hides the scope tab and both tab labels, leaving only
        // the area and field grids. Clicking contentarea runs click, which activates tabpageap1.
        this.getView().setVisible(true, new String[]{"workflow"});
        this.getView().setVisible(true, new String[]{"nodeentryentity"});
        this.getView().setVisible(true, new String[]{"areamodifyitem"});
        this.getView().setVisible(true, new String[]{"fieldmodifyitem"});
        this.getView().setVisible(true, new String[]{"fieldmustinputitem"});
        this.getView().setVisible(false, new String[]{"tabpageap"});
        this.getView().setVisible(false, new String[]{"scopearea"});
        this.getView().setVisible(false, new String[]{"contentarea"});
        this.getView().setVisible(false, new String[]{"flexpanelap21"});
        this.getView().setVisible(false, new String[]{"flexpanelap11"});
        Label label = this.getView().getControl("contentarea");
        label.click();

        AdvContainer areaContainer = this.getControl("advconap");
        Tips areaTips = new Tips();
        areaTips.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域在当前节点的显示、修改权限。", "ActivityPermissionDynamicSettingPlugin_4",
                "opmc-epa-formplugin", new Object[0])));
        areaTips.setType("text");
        areaContainer.addTips(areaTips);

        AdvContainer contentContainer = this.getControl("advconap1");
        Tips contentTips = new Tips();
        contentTips.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域内字段在当前节点的显示、编辑、必填权限",
                "ActivityPermissionDynamicSettingPlugin_1", "opmc-epa-formplugin", new Object[0])));
        contentTips.setType("text");
        contentContainer.addTips(contentTips);

        Map<String, Object> otherbcstyle = new HashMap<String, Object>(16);
        otherbcstyle.put("bc", "#f3f5f8");
        this.getView().updateControlMetadata("flexpanelap8", otherbcstyle);

    }

    /**
     * When activity cards exist, the first one is selected. When none exist, a click listener is
     * added to finishassess and its click is fired.
     */
    private void chooseFirstActCard() {
        String isContainAct = (String) this.getView().getPageCache().get(ISCONTAINACT);
        if ("true".equals(isContainAct)) {

            CardEntry nodeCard = getControl("actentryentity");
            nodeCard.selectCard(0);

        } else {
            Label finishassessflex = this.getView().getControl("finishassess");
            if (finishassessflex instanceof ISuportClick) {
                ((ISuportClick)finishassessflex).addClickListener(this);
            }
            // The click reaches click with key finishassess. That loads the finish-assessment
            // settings and unlocks the grids through setEditPermissionConfig(true).
            finishassessflex.click();
        }

    }

    /**
     * Builds the activity cards, then fills the workflow combo for the first activity type
     * present, in this order: activity 1, EVALUATE_PERF, SUMMARY_PERFORMANCE. If none is present,
     * the combo is not built, WORKFLOW stays empty and addNodeCard adds no rows.
     */
    private void addAllCard() {

        //构建考核计划卡片
        addActivityCard();

        //获取当前考核活动的考核计划
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        // activityId must be passed as a custom parameter; the cast unboxes it.
        long activityId = (long) this.getView().getFormShowParameter().getCustomParam("activityId");

        // The first node type found wins, so a later type in this order never decides the combo.
        boolean isExistFomulateNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, 1L);    //考核计划是否包含目标制定节点指标流程
        if (isExistFomulateNode) {
            //构建工作流
            buildWorkFlow(1L);
        } else {
            boolean isExistEvaluateNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.EVALUATE_PERF);//考核计划是否包含结果评估节点评分和评估流程
            if (isExistEvaluateNode) {
                //构建工作流
                buildWorkFlow(PassNodeConstants.EVALUATE_PERF);
            } else {
                boolean isExistSumNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SUMMARY_PERFORMANCE);//考核计划是否包含汇总绩效节点
                if (isExistSumNode) {
                    //构建工作流
                    buildWorkFlow(PassNodeConstants.SUMMARY_PERFORMANCE);
                }
            }

        }
        //构建流程节点卡片
        addNodeCard();
    }

    /**
     * Rebuilds the node cards for the current WORKFLOW value between beginInit and endInit. Old
     * rows are deleted before the new batch is created, and the view is refreshed afterwards.
     */
    private void addNodeCard() {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[0]);
        this.dealWithNodeSetter(setter);
        model.deleteEntryData("nodeentryentity");
        model.batchCreateNewEntryRow("nodeentryentity", setter);
        model.endInit();
        this.getView().updateView("nodeentryentity");

    }
    //构建当前流程的节点行，默认选中第一行
    private void dealWithNodeSetter(TableValueSetter setter) {
        // Each row carries the node definition id, a selected flag that is true only for the first
        // row (seq stays 0), and a 1-based nodeseq. For a workflow source, the node ids cached for
        // this workflow are used in ascending order: {30, 10, 20} gives rows 10 (selected, nodeseq
        // 1), 20 and 30. When the cache has none, or for other sources, all node definitions of
        // the workflow are queried.
        setter.addField("flownode", new Object[0]);
        setter.addField("isnodeselected", new Object[0]);
        setter.addField("nodeseq", new Object[0]);
        int seq = 0;
        Object workflow = this.getModel().getValue(WORKFLOW);
        if (!ObjectUtils.isEmpty(workflow)) {
            // The combo value is text, so it is parsed to the workflow id.
            long workflowId = Long.parseLong((String)this.getModel().getValue(WORKFLOW));
            Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
            FlowDefProcDomainService FLOWDEFPROC_DOMAIN_SERVICE = new FlowDefProcDomainService();
            if (!HRObjectUtils.isEmpty(FromWhere) && FromWhere.equals("WorkFlow")) {
                DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
                String permissCacheKey = (String) getView().getFormShowParameter().getCustomParam("permissCacheKey");
                String dynamicPermissionString = (String) commonRegionCache.get(permissCacheKey);
                DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionString, DynamicPermissionConfigVO.class);
                // The cached node ids are used only when this workflow has a non-empty entry in
                // the cached map.
                if (dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap() != null && dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().get(workflowId) != null && dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().get(workflowId).size() > 0){
                    Set<Long> allDefNodes = dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().get(workflowId);
                    List<Long> defNodesList = allDefNodes.stream().collect(Collectors.toList());
                    Collections.sort(defNodesList);
                    for (int i = 0; i < defNodesList.size(); i++) {
                        setter.addRow(new Object[]{defNodesList.get(i), seq == i, i + 1});
                    }
                } else {
                    DynamicObjectCollection allNodeDefs = FLOWDEFPROC_DOMAIN_SERVICE.getAllNodeDefByWorkflowId(workflowId);
                    for (int i = 0; i < allNodeDefs.size(); i++) {
                        setter.addRow(new Object[]{allNodeDefs.get(i).getPkValue(), seq == i, i + 1});
                    }
                }
            } else {
                DynamicObjectCollection allNodeDefs = FLOWDEFPROC_DOMAIN_SERVICE.getAllNodeDefByWorkflowId(workflowId);
                for (int i = 0; i < allNodeDefs.size(); i++) {
                    setter.addRow(new Object[]{allNodeDefs.get(i).getPkValue(), seq == i, i + 1});
                }
            }
        }

    }

    /**
     * Loads the perf workflow whose id queryInitDynPermissionConfig put into the WORKFLOW page
     * cache. Items are added only when the workflow shows a SET_INDICATOR or EVALUATE_PERF
     * activity or, for a workflow source, when selectAct is "1" or "4". Finally the combo value is
     * restored from WORKFLOWNODEMAPCACHE for actId, or set to the first item.
     */
    private void buildWorkFlow(Long actId) {
        //加载考核方案选择流程数据
        String workflowCache = this.getView().getPageCache().get(WORKFLOW);
        long perfWorkFlowId = Long.parseLong(workflowCache);
        PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = new PerfWorkFlowDomainService();
        DynamicObject workFlowDynObj = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(perfWorkFlowId);
        DynamicObjectCollection flowEntryEntity = workFlowDynObj.getDynamicObjectCollection("flowentry");
        Set<String> flowIdSet = new HashSet<>(16);
        List<ComboItem> combos = new ArrayList<>(10);
        List<DynamicObject> flowColls = new ArrayList<>(10);
        if (!HRObjectUtils.isEmpty(flowEntryEntity) && flowEntryEntity.size() > 0) {
            // The sort key is the text "!isdefaultflow;id". A default flow gets a key starting
            // "false", which sorts before "true", so default flows come first. Ids are compared as
            // text.
            flowColls = flowEntryEntity.stream().sorted(Comparator.comparing(obj -> !obj.getBoolean("isdefaultflow") + ";" + obj.getLong("id"))).collect(Collectors.toList());
        }
        Boolean isContainTarOrEval = false;
        Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
        if (HRObjectUtils.isEmpty(FromWhere) || !FromWhere.equals("WorkFlow")) {
            DynamicObjectCollection actColls = workFlowDynObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject act : actColls) {
                if ((act.getLong("node.id") == PassNodeConstants.SET_INDICATOR || act.getLong("node.id") == PassNodeConstants.EVALUATE_PERF) && act.getBoolean("isshow")) {
                    isContainTarOrEval = true;
                    break;
                }
            }
        } else {
            String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
            if (!HRObjectUtils.isEmpty(selectAct) && ("1".equals(selectAct) || "4".equals(selectAct))) {
                isContainTarOrEval = true;
            }
        }
        if (isContainTarOrEval) {
            WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService() ;
            if (!HRObjectUtils.isEmpty(FromWhere) && FromWhere.equals("WorkFlow")) {
                // For a workflow source the combo gets a single item for the passed WorkFlow id.
                // Its caption comes from the workflow mapped in flowIdMap when there is one, while
                // its id and value stay the passed workflow's.
                Long pbsWorkFlowId = (Long) getView().getFormShowParameter().getCustomParam("WorkFlow");
                DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflowById(pbsWorkFlowId);
                Map<Long, Long> flowIdMap = (Map<Long, Long>) this.getView().getFormShowParameter().getCustomParam("flowIdMap");
                if (!HRObjectUtils.isEmpty(workflow) && !flowIdSet.contains(String.valueOf(workflow.getPkValue()))) {
                    String name = workflow.getString("name");
                    if (!HRObjectUtils.isEmpty(flowIdMap) && !HRObjectUtils.isEmpty(flowIdMap.get(pbsWorkFlowId))) {
                        DynamicObject workflowByIdObj = WORK_FLOW_APPLICATION_SERVICE.getWorkflowById(flowIdMap.get(pbsWorkFlowId));
                        name = workflowByIdObj.getString("name");
                    }
                    ComboItem item = new ComboItem();
                    item.setId(String.valueOf(workflow.getPkValue()));
                    item.setCaption(new LocaleString(name));
                    item.setValue(String.valueOf(workflow.getPkValue()));
                    combos.add(item);
                }
            } else {
                // For other sources, only flow entries whose passnode equals actId are considered.
                // When flowDeleteMap holds false for the flowvid, the workflow is added if
                // publishstatus is 20 and enable is 1. Otherwise it is added if publishstatus is
                // 20 and the entry's isenable is set.
                for (DynamicObject flowEntry : flowColls) {
                    if (flowEntry.getLong("passnode") == actId) {
                        Boolean isPublishAndEnable = Boolean.FALSE;
                        Long flowId = flowEntry.getLong("flowvid");
                        if (!HRObjectUtils.isEmpty(FromWhere) && FromWhere.equals("WorkFlow")) {
                            DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
                            String permissCacheKey = (String) this.getView().getFormShowParameter().getCustomParam("permissCacheKey");
                            String dynamicPermissionString = commonRegionCache.get(permissCacheKey);
                            DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionString, DynamicPermissionConfigVO.class);
                            //缓存中不含该流程版本时改用流程id
                            if(dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap() != null && !dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().containsKey(flowId)) {
                                flowId = flowEntry.getLong("flowid");
                            }
                        }
                        Map<Long, Boolean> flowDeleteMap = (Map<Long, Boolean>) this.getView().getFormShowParameter().getCustomParam("flowDeleteMap");
                        //判断是否被删除
                        if (!HRObjectUtils.isEmpty(flowDeleteMap) && flowDeleteMap.get(flowId) != null && !flowDeleteMap.get(flowId)) {
                            DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflowById(flowId);
                            if (!ObjectUtils.isEmpty(workflow)) {
                                if (!HRObjectUtils.isEmpty(FromWhere) && FromWhere.equals("WorkFlow")) {
                                    isPublishAndEnable = Boolean.TRUE;
                                } else if (workflow.getInt("publishstatus") == 20 && workflow.getInt("enable") == 1) {
                                    isPublishAndEnable = Boolean.TRUE;
                                }
                                if (isPublishAndEnable) {
                                    flowIdSet.add(String.valueOf(workflow.getPkValue()));
                                    String name = workflow.getString("name");
                                    ComboItem item = new ComboItem();
                                    item.setId(String.valueOf(workflow.getPkValue()));
                                    item.setCaption(new LocaleString(name));
                                    item.setValue(String.valueOf(workflow.getPkValue()));
                                    combos.add(item);

                                }
                            }
                        } else {
                            if (flowEntry.getLong("passnode") == actId) {
                                DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflowById(flowEntry.getLong("flowvid"));
                                if (!ObjectUtils.isEmpty(workflow)) {
                                    if (workflow.getInt("publishstatus") == 20 && flowEntry.getBoolean("isenable")) {
                                        String name = workflow.getString("name");
                                        ComboItem item = new ComboItem();
                                        item.setId(String.valueOf(workflow.getPkValue()));
                                        item.setCaption(new LocaleString(name));
                                        item.setValue(String.valueOf(workflow.getPkValue()));
                                        combos.add(item);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
        //构建流程下拉
        ComboEdit comboEdit = this.getControl(WORKFLOW);
        comboEdit.setComboItems(combos);
        //缓存考核计划和流程的对应关系
        String workflowMapString = this.getView().getPageCache().get(WORKFLOWNODEMAPCACHE);
        Map workflowMap = (Map) JSON.parseObject(workflowMapString, Map.class);
        // Values from the map are numeric text and are parsed back to the id.
        if (workflowMap != null) {
            if (workflowMap.get(String.valueOf(actId)) != null) {
                this.getModel().setValue(WORKFLOW, Long.parseLong((String)workflowMap.get(String.valueOf(actId))));
            }else {
                //第一次选择考核计划默认加载第一个流程
                if(combos != null && combos.size() > 0){
                    this.getModel().setValue(WORKFLOW, combos.get(0).getId());
                }
            }
        } else {
            //第一次选择考核计划默认加载第一个流程
            if(combos != null && combos.size() > 0){
                this.getModel().setValue(WORKFLOW, combos.get(0).getId());
            }
            //构建考核计划和流程的Map
            Map<String, String> flowNodeMap = Maps.newHashMapWithExpectedSize(2);
            // Creating the empty map here initialises the cache that dealEntryRowClickByAct and
            // dealPropertyChangeByWorkFlow later update.
            String flowNodeMapString = JSON.toJSONString(flowNodeMap);
            this.getView().getPageCache().put(WORKFLOWNODEMAPCACHE, flowNodeMapString);
        }
        this.getView().updateView(WORKFLOW);




    }

    /**
     * Rebuilds the activity cards inside the same init bracket that addNodeCard uses.
     */
    private void addActivityCard() {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[0]);
        this.dealWithActivitySetter(setter);
        model.deleteEntryData("actentryentity");
        model.batchCreateNewEntryRow("actentryentity", setter);
        model.endInit();
        this.getView().updateView("actentryentity");

    }

    /**
     * Adds one card per workflow activity whose node id is SET_INDICATOR, EVALUATE_PERF or
     * CONFIRM_PERFRESULT and whose isshow is set. The card shows its customname, or empty text
     * when that is null. Only the first card added is selected. For example, a shown
     * SET_INDICATOR, a hidden EVALUATE_PERF and a shown CONFIRM_PERFRESULT give two cards, the
     * first selected, and ISCONTAINACT becomes "true".
     */
    private void dealWithActivitySetter(TableValueSetter setter) {
        setter.addField("activitynode", new Object[0]);
        setter.addField("isactselected", new Object[0]);
        setter.addField("activityname", new Object[0]);
        //加载考核方案选择数据
        String workflowCache = this.getView().getPageCache().get(WORKFLOW);
        long perfWorkFlowId = Long.parseLong(workflowCache);
        PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = new PerfWorkFlowDomainService();
        DynamicObject workFlowDynObj = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(perfWorkFlowId);
        DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("entryentity");
        Map<Long, String> nodeNameMap = workEntryEntity.stream().collect(Collectors.toMap(data -> data.getDynamicObject("node").getLong("id"),
                data -> data.getString("customname") == null ? "" : data.getString("customname"),
                (key1, key2) -> key2));

        //构建显示的考核计划行
        this.getView().getPageCache().put(ISCONTAINACT, "false");
        long[] ids = {PassNodeConstants.SET_INDICATOR, PassNodeConstants.EVALUATE_PERF, PassNodeConstants.CONFIRM_PERFRESULT};
        int seq = 0;
        int actseq = 0;
        for (int i = 0; i < workEntryEntity.size(); i++) {
            // index copies i so the lambda gets an effectively final variable.
            int index = i;
            if (Arrays.stream(ids).anyMatch(actId -> actId == workEntryEntity.get(index).getLong("node.id"))
                    && workEntryEntity.get(index).getBoolean("isshow")) {
                this.getView().getPageCache().put(ISCONTAINACT, "true");
                long id = workEntryEntity.get(i).getLong("node.id");
                setter.addRow(new Object[]{id, seq == actseq, nodeNameMap.get(id)});
                actseq++;
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Does nothing while a rebuild is in progress. A workflow change rebuilds the nodes. Every
        // other handled property marks the form modified and keeps the flags consistent:
        // must-input implies modify and display, and clearing modify clears must-input. Each
        // setValue here can fire this handler again, which is how the cascades chain: turning
        // must-input on sets field display, whose handler then sets areadisplayitem.
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        String isClickActOrNode = this.getView().getPageCache().get(ISCLICKACTORNODE);
        if (!"true".equals(isClickActOrNode)) {
            //切换流程处理
            if (HRStringUtils.equals(name, WORKFLOW)) {
                this.dealPropertyChangeByWorkFlow();
                this.setEditPermissionConfig(false);
            } else {
                //修改区域行权限处理
                int row = args.getChangeSet()[0].getRowIndex();
                // The row index comes from the first change only. For area properties it is the
                // area row; for field properties it is the field row within the current area.
                if ("areadisplayitem".equals(name)) {
                    this.getView().getPageCache().put(IS_MODIFY, "true");
                    Boolean isSelect = (Boolean) this.getModel().getValue("areadisplayitem", args.getChangeSet()[0].getRowIndex());
                    DynamicObjectCollection subentry = this.getModel().getEntryEntity("contentfieldentry");
                    // These are the field rows of the currently focused area. Turning the area on
                    // while some field is already shown changes nothing else; otherwise the area's
                    // defaults are loaded.
                    long subCount = subentry.stream().filter(sub -> {
                        Boolean issubSelect = (Boolean) sub.get("fielddisplayitem");
                        return issubSelect;
                    }).count();//已勾选显示的字段数
                    if (isSelect) {
                        if (subCount > 0) {
                            return;
                        }
                        this.dealAreaDisplayItemOpen(row);
                    } else {
                        this.dealAreaDisplayItemClose(subentry);
                    }
                } else if ("areamodifyitem".equals(name)) {
                    this.getView().getPageCache().put(IS_MODIFY, "true");
                    Boolean isSelect = (Boolean) this.getModel().getValue("areamodifyitem", args.getChangeSet()[0].getRowIndex());
                    if (isSelect) {
                        // areadisplayitem is set without a row index, so it goes to the current
                        // area row.
                        this.getModel().setValue("areadisplayitem", true);
                    }
                } else if ("fielddisplayitem".equals(name)) {
                    this.getView().getPageCache().put(IS_MODIFY, "true");
                    Boolean isSelect = (Boolean) this.getModel().getValue("fielddisplayitem", args.getChangeSet()[0].getRowIndex());
                    if (!isSelect) {
                        this.dealFieldDisplayItemClose(row);
                    }else{
                        this.dealFieldDisplayItemOpen(args, row);
                    }
                    this.getView().getPageCache().put(IS_SUB_MODIFY, "true");

                } else if ("fieldmodifyitem".equals(name)) {
                    this.getView().getPageCache().put(IS_MODIFY, "true");
                    Boolean isSelect = (Boolean) this.getModel().getValue("fieldmodifyitem", args.getChangeSet()[0].getRowIndex());
                    if (isSelect) {
                        this.dealFieldModifyItemOpen(args, row);
                    } else {
                        // Clearing modify also clears must-input, so must-input only ever stays on
                        // editable fields.
                        this.getModel().setValue("fieldmustinputitem", false, row);
                    }
                    this.getView().getPageCache().put(IS_SUB_MODIFY, "true");
                } else if ("fieldmustinputitem".equals(name)) {
                    this.getView().getPageCache().put(IS_MODIFY, "true");
                    Boolean isSelect = (Boolean) this.getModel().getValue("fieldmustinputitem", args.getChangeSet()[0].getRowIndex());
                    if (isSelect) {
                        // Must-input implies display and modify for the same row.
                        this.getModel().setValue("fielddisplayitem", true,row);
                        this.getModel().setValue("fieldmodifyitem", true,row);
                    }
                    this.getView().getPageCache().put(IS_SUB_MODIFY, "true");
                }else  if("scoreshowarea".equals(name)){
                    // The plain scope id is kept in sync with the picked basedata. The form is
                    // marked modified only when both old and new values exist and differ, so a
                    // first pick or a clear does not count.
                    ChangeData changeData = args.getChangeSet()[0];
                    DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
                    DynamicObject newValue = (DynamicObject) changeData.getNewValue();
                    ((DynamicObject) this.getModel().getEntryEntity("scopeareaentry").get(args.getChangeSet()[0].getRowIndex())).set("scope", newValue != null ? newValue.getPkValue() : null);
                    if( oldValue != null && newValue != null && oldValue.getLong("id") != newValue.getLong("id")){
                        this.getView().getPageCache().put(IS_MODIFY, "true");
                    }

                }
                // The field grid is refreshed so cascaded flag changes appear.
                this.getView().updateView("contentfieldentry");
            }
        }
    }


    /**
     * 子字段点勾选逻辑处理
     * @param args
     * @param row
     */
    private void dealFieldDisplayItemOpen(PropertyChangedArgs args, int row) {
        // Showing a field also shows its area. When the node's first role allows reviewer edits
        // and the field is NORAML_EVALMODE, modify and must-input are set for that row too.
        // flownode is read without a row index, so the current node card row is used.
        this.getModel().setValue("areadisplayitem", true);
        DynamicObject flowNode = (DynamicObject) this.getModel().getValue("flownode");
        long flowNodeId = flowNode != null ? flowNode.getLong("id") : 0;
        FlowDefRoleEntityService FLOWDEFROLE_ENTITY_SERVICE = new FlowDefRoleEntityService();
        DynamicObject[] defRoleByDefNode = FLOWDEFROLE_ENTITY_SERVICE.getDefRoleByDefNodeId(flowNodeId);
        boolean reviewercanedit = false;
        if (defRoleByDefNode != null && defRoleByDefNode.length > 0) {
            reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit");
            if (reviewercanedit) {
                // The field id comes from the data entity of the changed row.
                long fieldId = args.getChangeSet()[0].getDataEntity().getLong("areafieldid");
                if (fieldId == AllFieldEnum.NORAML_EVALMODE.getValue()) {
                    //审核人可编辑时，评估方式同时勾选编辑和必填
                    this.getModel().setValue("fieldmodifyitem",true, row);
                    this.getModel().setValue("fieldmustinputitem",true, row);
                }
            }
        }
    }

    /**
     * Counts the fields still shown in the current area. When none is left, allFiledClose is set
     * before areadisplayitem is cleared, so the re-entered area handler clears area modify without
     * asking.
     */
    private void dealFieldDisplayItemClose(int row) {
        //子集都取消则自动全部取消
        long countClose = this.getModel().getEntryEntity("contentfieldentry").stream().filter(node -> {
            Boolean isnodeSelect = (Boolean) node.get("fielddisplayitem");
            if (isnodeSelect) {
                return true;
            }
            return false;
        }).count();
        if (countClose == 0) {
            this.getView().getPageCache().put("allFiledClose", "true");
            this.getModel().setValue("areadisplayitem", false);
        }
        //子集显示取消编辑权限必填权限取消
        this.getModel().setValue("fieldmodifyitem",false, row);
        // A hidden field cannot stay editable or required.
        this.getModel().setValue("fieldmustinputitem",false, row);
    }

    /**
     * @description: 编辑选中同时勾选显示，特定字段设为必填
     * @Param: [args, row]
     * @return: void
     */
    private void dealFieldModifyItemOpen(PropertyChangedArgs args, int row) {
        // Editing implies display. When the node's first role allows reviewer edits,
        // NORAML_WEIGHT, NORAML_INDICATOR_SCORE, NORAML_NAME, NORAML_EVALUATION_TYPE and
        // PLUS_MINUS_EVALUATION_TYPE become required. SUM_OSE becomes required whatever the role
        // says.
        this.getModel().setValue("fielddisplayitem", true, row);
        DynamicObject flowNode = (DynamicObject) this.getModel().getValue("flownode");
        long flowNodeId = flowNode.getLong("id");
        FlowDefRoleEntityService FLOWDEFROLE_ENTITY_SERVICE = new FlowDefRoleEntityService();
        DynamicObject[] defRoleByDefNode = FLOWDEFROLE_ENTITY_SERVICE.getDefRoleByDefNodeId(flowNodeId);
        boolean reviewercanedit = false;
        long fieldId = args.getChangeSet()[0].getDataEntity().getLong("areafieldid");
        if (defRoleByDefNode != null && defRoleByDefNode.length > 0) {
            reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit");
            if (reviewercanedit) {
                if (fieldId == AllFieldEnum.NORAML_WEIGHT.getValue() || fieldId == AllFieldEnum.NORAML_INDICATOR_SCORE.getValue() ||
                        fieldId == AllFieldEnum.NORAML_NAME.getValue() || fieldId == AllFieldEnum.NORAML_EVALUATION_TYPE.getValue()) {
                    //审核人可编辑时，这些字段必填
                        this.getModel().setValue("fieldmustinputitem", true, row);
                }
                if (fieldId == AllFieldEnum.PLUS_MINUS_EVALUATION_TYPE.getValue()) {
                    //加减分，评估类型必填
                        this.getModel().setValue("fieldmustinputitem", true, row);

                }
            }
        }
        if (fieldId == AllFieldEnum.SUM_OSE.getValue()) {
            //汇总OSE必填
            this.getModel().setValue("fieldmustinputitem", true, row);
        }
    }

    /**
     * 关闭区域勾选逻辑处理
     * @param subentry
     */
    private void dealAreaDisplayItemClose( DynamicObjectCollection subentry) {
        //修改下级字段后集合会全部变成默认值，所以添加一个判断
        Boolean isSubModify = Boolean.valueOf((String) getView().getPageCache().get(IS_SUB_MODIFY));
        // After field edits in this session, the user is asked before the area's field flags are
        // reset. The exception is when every field was already switched off (allFiledClose); then
        // only area modify is cleared. Without field edits, area modify and every field flag are
        // cleared at once, directly on the row objects.
        if (isSubModify) {
            Boolean allFiledClose = Boolean.valueOf((String) getView().getPageCache().get("allFiledClose"));
            if (allFiledClose) {
                this.getModel().setValue("areamodifyitem", false);
            } else {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("closeAreadisplay", this);
                this.getView().showConfirm(ResManager.loadKDString("关闭区域显示，区域内权限恢复默认值，请确认。",
                        "ActivityPermissionDynamicSettingPlugin_5", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel,confirmCallBackListener );

            }
        } else {
            this.getModel().setValue("areamodifyitem", false);
            subentry.forEach(sub -> {
                sub.set("fielddisplayitem", false);
                sub.set("fieldmodifyitem", false);
                sub.set("fieldmustinputitem", false);
            });
        }
        // allFiledClose is a one-shot flag and is removed in every path.
        getView().getPageCache().remove("allFiledClose");
    }

    /**
     * 打开区域勾选逻辑处理
     * @param row
     */
    private void dealAreaDisplayItemOpen(int row) {
        // Returns when no assessment form is cached. Otherwise it finds the form's area config
        // entry whose areaconf equals the row's areapageinsid and asks
        // ContentAreaUtils.processOthersArea for that area's default settings. The defaults are
        // written back to area modify and to the area's field rows in seq order.
        String assessFormId = getView().getPageCache().get(ASSESSFORM);
         if (HRStringUtils.isEmpty(assessFormId)) {
            return;
        }
        AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = new AssessFormDomainService();
        DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE.queryScoreSystemByAssessForm(Long.parseLong(assessFormId));
        EntryGrid entryGrid = getControl("contentareaentry");
        DynamicObject selectArea = (DynamicObject) entryGrid.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").get(row);
        // Only the first area config with a matching areaconf is used. When none matches,
        // processOthersArea gets an empty collection.
        DynamicObjectCollection areaColls = areaForm.getDynamicObjectCollection("areaconfentry");
        DynamicObjectCollection selectAreaColls = new DynamicObjectCollection();
        for (DynamicObject area : areaColls) {
            if (area.getLong("areaconf") == selectArea.getLong("areapageinsid")) {
                selectAreaColls.add(area);
                break;
            }
        }
        AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(selectAreaColls);
        List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
        String laseSelectActRow = this.getView().getPageCache().get(LAST_SELECT_ACT_ROW);
        Object FromWhere = getView().getFormShowParameter().getCustomParam("FromWhere");
        if (!HRObjectUtils.isEmpty(FromWhere) && FromWhere.equals("WorkFlow")) {
            String selectAct = (String) getView().getFormShowParameter().getCustomParam("selectAct");
            if (!HRObjectUtils.isEmpty(selectAct)) {
               laseSelectActRow = selectAct;
            }
        }
        // The activity key is lastSelectActRow, replaced by selectAct for a workflow source. For
        // keys "8" and EVALUATION_COMPLETED the call gets zero node ids and empty maps; for any
        // other key it gets the selected node definition and its node type.
        if ("8".equals(laseSelectActRow) || String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(laseSelectActRow)) {
            ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls, Long.valueOf(Long.parseLong(laseSelectActRow)), areaCollBO, 0L, 0L, Maps.newHashMap(), Maps.newHashMap());
        }else{
            DynamicObjectCollection nodeEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("nodeentryentity");
            String laseSelectNodeRow = this.getView().getPageCache().get(LAST_SELECT_NODE_ROW);
            String lastNodeId =  nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode_id");
            FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
            DynamicObject flowDefNodeObj = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(Long.parseLong(lastNodeId));
            Long nodeTypeId = flowDefNodeObj.getLong("nodetype.id");
            ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls, Long.valueOf(Long.parseLong(laseSelectActRow)), areaCollBO, Long.valueOf(flowDefNodeObj.getLong("id")), nodeTypeId);
        }
        //设置字段
        if (contentAreaEntryList != null && contentAreaEntryList.size() > 0) {
            // Area modify takes the default area display value.
            this.getModel().setValue("areamodifyitem", contentAreaEntryList.get(0).getAreaDisplay(), row);
            HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowdefnode");
            boolean isScoreNode = false;
            // Score-node detection is skipped for the EVALUATION_COMPLETED and CONFIRM_PERFRESULT
            // ids. For other nodes the node type is compared with the fixed type id.
            if (!"8".equals(laseSelectActRow) && !String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(laseSelectActRow)) {
                String laseSelectNodeRow = this.getView().getPageCache().get(LAST_SELECT_NODE_ROW);
                DynamicObjectCollection nodeEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("nodeentryentity");
                String lastNodeId =  nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode_id");
                DynamicObject nodeDyn = nodeHelper.queryOne(lastNodeId);
                isScoreNode = nodeDyn != null && 1732060830863766528L == nodeDyn.getLong("nodetype.id");
            }
            List<ContentFieldEntry> contentfieldEntrys = contentAreaEntryList.get(0).getFieldEntries();
            // Defaults are written by index in seq order, so the field grid rows are expected to
            // be in the same order as the default list.
            List<ContentFieldEntry> fieldList = contentfieldEntrys.stream().sorted(Comparator.comparing(obj -> obj.getSeq())).collect(Collectors.toList());
            for (int i = 0; i < fieldList.size(); i++) {
                // The two trailing arguments address field row i inside area row row.
                this.getModel().setValue("areafieldid", fieldList.get(i).getAreaFieldId(), i, row);
                this.getModel().setValue("areafieldinsid", fieldList.get(i).getAreaFieldInsId(), i, row);
                this.getModel().setValue("fielddisplayitem", fieldList.get(i).getFieldDisplay(), i, row);
                this.getModel().setValue("fieldmodifyitem", fieldList.get(i).getFieldModify(), i, row);
                this.getModel().setValue("fieldmustinputitem", fieldList.get(i).getFieldMustInput(), i, row);
                this.getModel().setValue("fielddissettings", fieldList.get(i).getFieldDisplaySetting(), i, row);
                this.getModel().setValue("fieldupsettings", fieldList.get(i).getFieldUpdateSetting(), i, row);
                this.getModel().setValue("requiredsettings",   fieldList.get(i).getFieldRequiredSetting(), i, row);
                this.getModel().setValue("fieldseq",   fieldList.get(i).getSeq(), i, row);
                // Applies the same hasnotscore override as the load methods, so reloaded defaults
                // match the cached settings.
                if (areaForm != null && areaForm.getBoolean("hasnotscore") && isScoreNode) {
                    long areaFieldId = fieldList.get(i).getAreaFieldId();
                    //指标1指标2分数指标清空设置
                    if (areaFieldId == FIELD_ID_1 || areaFieldId == FIELD_ID_2) {
                        this.getModel().setValue("fielddissettings", "20", i, row);
                        this.getModel().setValue("fieldupsettings", "20", i, row);
                        this.getModel().setValue("requiredsettings", "20", i, row);
                    }
                    //绩效分数隐藏
                    if (areaFieldId == FIELD_ID_3) {
                        this.getModel().setValue("fielddissettings", "20", i, row);
                        this.getModel().setValue("fieldupsettings", "20", i, row);
                    }
                }
            }
        }

    }

    /**
     * Runs after the combo already holds the new workflow, so the new value is recorded for the
     * current activity. The old grids must be cached before addNodeCard replaces the node rows,
     * because their key is the flownode id at lastSelectNodeRow. Scope rows are cached here
     * unconditionally, even for activity "1". Then the new workflow's first node is loaded under
     * the rebuild flag, and the first area row is clicked.
     */
    private void dealPropertyChangeByWorkFlow() {
        //切换流程之前先保存上一个选中的考核计划对应流程信息，并保存当前选中的流程，再根据工作流和选中的考核计划初始化流程节点
        String workflowMapString = this.getView().getPageCache().get(WORKFLOWNODEMAPCACHE);
        Map workflowMap = (Map) JSON.parseObject(workflowMapString, Map.class);
        String actId = this.getView().getPageCache().get(LAST_SELECT_ACT_ROW);

        workflowMap.put(actId, this.getModel().getValue(WORKFLOW));
        String newworkflowMapString = JSON.toJSONString(workflowMap);
        this.getView().getPageCache().put(WORKFLOWNODEMAPCACHE, newworkflowMapString);
        //保存上一个选中的流程节点对应的权限配置信息,选中第一个卡片，并重新加载流程节点信息
        DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
        String lastSelectNodeRow = this.getView().getPageCache().get(LAST_SELECT_NODE_ROW);
        if (HRStringUtils.isEmpty(lastSelectNodeRow)) {
            lastSelectNodeRow = "0";
        }
        // Falls back to row 0 when no node row was recorded.
        String lastNodeKey = nodeEntry.get(Integer.parseInt(lastSelectNodeRow)).getString("flownode.id");
        this.saveLastPermissSetting(null, lastNodeKey);

        this.cacheLastNodeScopePermissionsInfo(lastNodeKey);
        this.addNodeCard();
        this.getView().getPageCache().put(ISCLICKACTORNODE, "true");
        this.getView().getPageCache().put(LAST_SELECT_NODE_ROW, "0");
        //选中第一个卡片，并重新加载流程节点信息
        DynamicObjectCollection newNodeEntry = this.getModel().getEntryEntity("nodeentryentity");
        // The first node of the new workflow is loaded; its row index was just reset to "0".
        this.dealContentAreaAndFieldSetter(null, false, newNodeEntry.get(0).getLong("flownode.id"));
        this.getView().getPageCache().put(ISCLICKACTORNODE, "false");

        EntryGrid entryGrid = this.getControl("contentareaentry");
        // The grid listener is added again before the row click is fired by code.
        entryGrid.addRowClickListener(this);
        entryGrid.selectRows(0);
        entryGrid.entryRowClick(0);
    }

    @Override
    public void click(EventObject evt) {
        // Keys containing "finishassess" cover both the finish card panel and its label, and
        // finishing also unlocks the grids. The two tab labels restyle each other through
        // getStyleMap and switch between tabpageap and tabpageap1. The explan and packup labels
        // expand or collapse the extra scheme labels.
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (key.contains("finishassess")) {
            this.dealClickFinishAct();
            this.setEditPermissionConfig(true);
        }else if(HRStringUtils.equals(key, "scopearea")){
            this.getView().updateControlMetadata("scopearea", this.getStyleMap("scopearea", true));
            this.getView().updateControlMetadata("contentarea", this.getStyleMap("contentarea", false));
            Tab tab = this.getControl("tabap");
            tab.activeTab("tabpageap");
        }else if(HRStringUtils.equals(key, "contentarea")){
            this.getView().updateControlMetadata("contentarea", this.getStyleMap("contentarea",true));
            this.getView().updateControlMetadata("scopearea",this.getStyleMap("scopearea", false));
            Tab tab = this.getControl("tabap");
            tab.activeTab("tabpageap1");
        }else if(HRStringUtils.equals(key, "explanitem")){
            showMoreExecuteSchemeLabel();
        }else if(HRStringUtils.equals(key, "packupitem")){
            pickUpExecuteSchemeLabel();

        }

    }

    /**
     * @description: 点击完成考核
     * @Param: []
     * @return: void
     */
    private void dealClickFinishAct() {
        // A repeat click on finish assessment returns at once. Otherwise the previous grids are
        // cached when activity cards exist, and the EVALUATION_COMPLETED settings are loaded. The
        // layout then hides the workflow combo, the node cards and all modify and must-input
        // columns, and clears the card selection flags.
        String lastSelectActStr = this.getView().getPageCache().get(LAST_SELECT_ACT_ROW);
        if (!ObjectUtils.isEmpty(lastSelectActStr)) {
            long lastSelectRow = Long.parseLong(lastSelectActStr);
            if(lastSelectRow == PassNodeConstants.EVALUATION_COMPLETED){
                return;
            }
        }
        // The key changes before the save below. saveLastPermissSetting picks its cache key from
        // the old value passed in, but its scope-caching check reads this new value.
        this.getView().getPageCache().put(LAST_SELECT_ACT_ROW, String.valueOf(PassNodeConstants.EVALUATION_COMPLETED));
        String isContainAct = (String) this.getView().getPageCache().get(ISCONTAINACT);
        // Without activity cards, the grids already hold the EVALUATION_COMPLETED settings from
        // start-up, so nothing needs caching and only the first area row is clicked.
        if ("false".equals(isContainAct)) {
        EntryGrid areaEntry = this.getView().getControl("contentareaentry");
        areaEntry.addRowClickListener(this);
        EntryGrid entryGrid = this.getControl("contentareaentry");
        entryGrid.selectRows(0);
        entryGrid.entryRowClick(0);
        } else {
            this.getView().getPageCache().put(ISCLICKACTORNODE, "true");
            //保存上一个点击的计划或流程对应的配置信息
            String lastNodeKey = "";
            this.saveLastPermissSetting(lastSelectActStr, lastNodeKey);
            this.getView().getPageCache().put(LAST_SELECT_NODE_ROW, "0");
            // Loads the EVALUATION_COMPLETED settings from the cache, where the first load or an
            // earlier visit stored them.
            this.dealContentAreaAndFieldSetter(null, false,PassNodeConstants.EVALUATION_COMPLETED);
            //点击结束评估，选中第一个区域行，作用于评估对象查询范围权限设置
            this.evalulateScopePermissionsSet(null, PassNodeConstants.EVALUATION_COMPLETED, false);
            this.getView().getPageCache().put(ISCLICKACTORNODE, "false");
            EntryGrid entryGrid = this.getControl("contentareaentry");
            entryGrid.selectRows(0);
            entryGrid.entryRowClick(0);
        }

        this.getView().setVisible(true, new String[]{"flexpanelap11"});
        Label resultLab = this.getControl("labelap6");
        resultLab.setText(ResManager.loadKDString("控制完成考核被考核人的评估记录、评估表单内容、汇总信息区内容。",
                "ActivityPermissionDynamicSettingPlugin_6", "opmc-epa-formplugin", new Object[0]));
        String isSummary = (String) this.getView().getPageCache().get(ISSUMMARY);
        if ("true".equals(isSummary)) {
            this.getView().setVisible(false, new String[]{"tabpageap"});
            this.getView().setVisible(false, new String[]{"scopearea"});
            this.getView().setVisible(false, new String[]{"contentarea"});
            this.getView().setVisible(false, new String[]{"flexpanelap21"});
        } else {
            this.getView().setVisible(true, new String[]{"contentarea"});
            this.getView().setVisible(true, new String[]{"scopearea"});
            this.getView().setVisible(true, new String[]{"flexpanelap21"});
            this.getView().setVisible(true, new String[]{"tabpageap"});
            Label label = this.getView().getControl("scopearea");
            label.click();
            Tab tabap = this.getView().getControl("tabap");
            tabap.activeTab("tabpageap");
        }
        AdvContainer areaContainer = this.getControl("advconap");
        Tips areaTips = new Tips();
        areaTips.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域在当前节点的显示权限", "ActivityPermissionDynamicSettingPlugin_0",
                "opmc-epa-formplugin", new Object[0])));
        areaTips.setType("text");
        areaContainer.addTips(areaTips);

        AdvContainer contentContainer = this.getControl("advconap1");
        Tips contentTips = new Tips();
        contentTips.setContent(new LocaleString(ResManager.loadKDString("控制当前节点区域字段显隐。",
                "ActivityPermissionDynamicSettingPlugin_3", "opmc-epa-formplugin", new Object[0])));
        contentTips.setType("text");
        contentContainer.addTips(contentTips);
        Map<String, Object> bcstyle = new HashMap<String, Object>(16);
        bcstyle.put("bc", "themeColor|12");
        Map<String, Object> fcstyle = new HashMap<String, Object>(16);
        fcstyle.put("fc","themeColor");
        Map<String, Object> finshbcstyle = new HashMap<String, Object>(16);
        finshbcstyle.put("bc", "#E1EFFF");
        this.getView().updateControlMetadata("flexpanelap8", finshbcstyle);
        this.getView().updateControlMetadata("finishassessflex", bcstyle);
        this.getView().updateControlMetadata("finishassess", fcstyle);
        // A non-null isactselected means activity rows exist, and the current row is unflagged.
        // With no rows, the card list is hidden instead.
        if (this.getModel().getValue("isactselected") != null) {
            this.getModel().setValue("isactselected", false);
            this.getView().updateView("actentryentity");
        } else {
            this.getView().setVisible(false, new String[]{"actentryentity"});
        }
        if (this.getModel().getValue("isnodeselected") != null) {
            this.getModel().setValue("isnodeselected", false);
            this.getView().updateView("nodeentryentity");
        }
        this.getView().setVisible(false, new String[]{"workflow"});
        this.getView().setVisible(false, new String[]{"nodeentryentity"});
        this.getView().setVisible(false, new String[]{"areamodifyitem"});
        this.getView().setVisible(false, new String[]{"fieldmodifyitem"});
        this.getView().setVisible(false, new String[]{"fieldmustinputitem"});
        this.getView().updateView("contentfieldentry");

    }

    private void pickUpExecuteSchemeLabel() {
        this.getView().setVisible(true, new String[]{"explanpanel"});
        this.getView().setVisible(false, new String[]{"packuppanel","excuteschemext"});
    }
    private void showMoreExecuteSchemeLabel() {

        this.getView().setVisible(false, new String[]{"explanpanel"});
        this.getView().setVisible(true, new String[]{"packuppanel","excuteschemext"});
    }

    /**
     * Builds the style map for a tab label: a selected label gets the theme font colour and a
     * theme border on all sides. An unselected label gets grey top and bottom borders; scopearea
     * also gets a grey left border and contentarea a grey right border, so one grey line separates
     * them. For example, getStyleMap("contentarea", false) gives r "1px_solid_#D9D9D9" and l "".
     */
    private Map<String, Object> getStyleMap(String lab, boolean isSelect) {
        Map<String, Object> personStyleMap = new HashMap<>(16);
        personStyleMap.put("fc", isSelect ? "themeColor" : "");
        Map<String, Object> personStyle = new HashMap<>(16);
        Map<String, Object> personBorder = new HashMap<>(16);
        personBorder.put("r", isSelect ? "1px_solid_themeColor" : (lab.equals("scopearea") ? "" : "1px_solid_#D9D9D9"));
        personBorder.put("l", isSelect ? "1px_solid_themeColor" : (lab.equals("scopearea") ? "1px_solid_#D9D9D9" : ""));
        personBorder.put("t", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
        personBorder.put("b", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
        personStyle.put("b", personBorder);
        personStyleMap.put("s", personStyle);
        return personStyleMap;
    }


    /**
     * Picks the starting node key. It is EVALUATION_COMPLETED when there is no activity card.
     * Otherwise it is the flagged node card's flownode id, or CONFIRM_PERFRESULT when no node card
     * is flagged. It then fills the grids and seeds both caches from the VO.
     */
    private void showRightConfList(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
        String isContainAct = (String) this.getView().getPageCache().get(ISCONTAINACT);
        Long selectNodeId = PassNodeConstants.EVALUATION_COMPLETED;
        if ("true".equals(isContainAct)) {
            //查询勾选的节点
            List<DynamicObject> selectednode = this.getModel().getEntryEntity("nodeentryentity").stream().filter(data -> data.getBoolean("isnodeselected")).collect(Collectors.toList());
            if (!ObjectUtils.isEmpty(selectednode) && selectednode.size() > 0) {
                selectNodeId = selectednode.get(0).getLong("flownode.id");
            } else {
                selectNodeId = PassNodeConstants.CONFIRM_PERFRESULT;
            }
        }
        this.dealContentAreaAndFieldSetter(dynamicPermissionConfigVO, true, selectNodeId);
    }
    /**
     * The first load fills the grids from the VO and seeds both page-cache maps; later loads read
     * only the maps. Both paths end by refreshing all three grids.
     */
    private void dealContentAreaAndFieldSetter(DynamicPermissionConfigVO dynamicPermissionConfigVO, Boolean isFirst, Long nodeId) {
        if(isFirst == true) {
            //第一次加载分录和首个节点权限配置，并缓存所有的区域和字段配置内容
                this.dealFirstNodePermissionSet(dynamicPermissionConfigVO, nodeId);
                this.evalulateScopePermissionsSet(dynamicPermissionConfigVO, nodeId,isFirst);
                this.savePermissionSettingCache(dynamicPermissionConfigVO);
        }else{
            // 从缓存里取权限配置信息设置界面和分录（点击事件保存；点击结束评估保存事件）
            this.dealOtherNodePermissionSet(nodeId);
            this.evalulateScopePermissionsSet(null, nodeId,false);
        }
        //刷新分录
        getView().updateView("contentareaentry");
        getView().updateView("contentfieldentry");
        getView().updateView("scopeareaentry");
    }
    /**
     * Rebuilds the area grid and each area's field rows from the cached rows for nodeId, sorted by
     * areaseq and fieldseq. When the key is missing or has no rows, the grids are left as they
     * are. nodeId must name a node definition unless it is EVALUATION_COMPLETED or
     * CONFIRM_PERFRESULT.
     */
    private void dealOtherNodePermissionSet(Long nodeId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_assessform");
        HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowdefnode");
        boolean isScoreNode = false;
        if (!Objects.equals(nodeId, PassNodeConstants.EVALUATION_COMPLETED) && !Objects.equals(nodeId, PassNodeConstants.CONFIRM_PERFRESULT)) {
            DynamicObject nodeDyn = nodeHelper.queryOne(nodeId);
            isScoreNode = 1732060830863766528L == nodeDyn.getLong("nodetype.id");
        }
        String assessFormId = getView().getPageCache().get(ASSESSFORM);
        DynamicObject areaForm = HRStringUtils.isEmpty(assessFormId) ? null : helper.queryOne(Long.parseLong(assessFormId));
        String selectMapString = this.getView().getPageCache().get(CONTENTAREAPAGECACHE);
        Map<String, String> permissMap = (Map<String, String>) JSON.parseObject(selectMapString, Map.class);
        if(permissMap.get(String.valueOf(nodeId)) != null){
            Object[] areaColl = DynamicObjectSerializeUtil.deserialize(permissMap.get(String.valueOf(nodeId))
                    ,this.getModel().getDataEntity(true)
                            .getDynamicObjectCollection("contentareaentry").getDynamicObjectType());
            // Sorting by areaseq keeps the configured order whatever order the rows were cached
            // in.
            List<Object> areaList = Arrays.stream(areaColl).sorted(Comparator.comparing(obj -> ((DynamicObject)obj).getInt("areaseq"))).collect(Collectors.toList());//排下序
            if(areaColl != null && areaList.size() > 0){
                 this.getModel().deleteEntryData("contentareaentry");
                for (int i = 0; i < areaList.size(); i++) {
                    int parentRow = i;
                    DynamicObject area = (DynamicObject) areaList.get(i);
                    int row = this.getModel().createNewEntryRow("contentareaentry");
                    this.getModel().setValue("areapageid",area.getLong("areapageid"),row);
                    this.getModel().setValue("areapageinsid",area.getLong("areapageinsid"),row);
                    this.getModel().setValue("areapageinsname",area.getString("areapageinsname"),row);
                    this.getModel().setValue("areadisplayitem",area.getBoolean("areadisplayitem"),row);
                    this.getModel().setValue("areamodifyitem",area.getBoolean("areamodifyitem"),row);
                    this.getModel().setValue("displaysettings",area.getString("displaysettings"),row);
                    this.getModel().setValue("updatesettings",area.getString("updatesettings"),row);
                    this.getModel().setValue("areaseq",area.getInt("areaseq"),row);

                    IEntryOperate entryOperate = this.getModel();
                    // The current area row must be set before deleting and creating
                    // contentfieldentry rows, since those calls act on the child entry of the
                    // current parent row.
                    this.getModel().setEntryCurrentRowIndex("contentareaentry", parentRow);
                    DynamicObjectCollection fieldColls = area.getDynamicObjectCollection("contentfieldentry");
                    List<DynamicObject> fieldList = fieldColls.stream().sorted(Comparator.comparing(obj -> obj.getInt("fieldseq"))).collect(Collectors.toList());//排下序
                    entryOperate.deleteEntryData("contentfieldentry");
                    for (int sub = 0; sub < fieldList.size(); sub++) {
                        int subRow = entryOperate.createNewEntryRow("contentfieldentry");
                        this.getModel().setValue("areafieldid", fieldList.get(sub).getLong("areafieldid"), subRow, parentRow);
                        this.getModel().setValue("areafieldinsid", fieldList.get(sub).getLong("areafieldinsid"), subRow, parentRow);
                        this.getModel().setValue("areafieldname", fieldList.get(sub).getString("areafieldname"), subRow, parentRow);
                        this.getModel().setValue("fielddisplayitem", fieldList.get(sub).getBoolean("fielddisplayitem"), subRow, parentRow);
                        this.getModel().setValue("fieldmodifyitem", fieldList.get(sub).getBoolean("fieldmodifyitem"), subRow, parentRow);
                        this.getModel().setValue("fieldmustinputitem", fieldList.get(sub).getBoolean("fieldmustinputitem"), subRow, parentRow);
                        this.getModel().setValue("fielddissettings", fieldList.get(sub).getString("fielddissettings"), subRow, parentRow);
                        this.getModel().setValue("fieldupsettings", fieldList.get(sub).getString("fieldupsettings"), subRow, parentRow);
                        this.getModel().setValue("requiredsettings", fieldList.get(sub).getString("requiredsettings"), subRow, parentRow);
                        this.getModel().setValue("fieldseq", fieldList.get(sub).getInt("fieldseq"), subRow, parentRow);
                        // The hasnotscore override: FIELD_ID_1 and FIELD_ID_2 get "20" in all
                        // three settings, and FIELD_ID_3 in display and update only.
                        if (areaForm != null && areaForm.getBoolean("hasnotscore") && isScoreNode) {
                            long areaFieldId = fieldList.get(sub).getLong("areafieldid");
                            //指标1指标2分数指标清空设置
                            if (areaFieldId == FIELD_ID_1 || areaFieldId == FIELD_ID_2) {
                                this.getModel().setValue("fielddissettings", "20", subRow, parentRow);
                                this.getModel().setValue("fieldupsettings", "20", subRow, parentRow);
                                this.getModel().setValue("requiredsettings", "20", subRow, parentRow);
                            }
                            //绩效分数隐藏
                            if (areaFieldId == FIELD_ID_3) {
                                this.getModel().setValue("fielddissettings", "20", subRow, parentRow);
                                this.getModel().setValue("fieldupsettings", "20", subRow, parentRow);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Works like dealOtherNodePermissionSet but reads the VO's ContentAreaEntry lists for nodeId.
     * The lists are sorted in place, so savePermissionSettingCache later serializes them in the
     * same order. With no entries for nodeId, the grids stay untouched.
     */
    private void dealFirstNodePermissionSet(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long nodeId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_assessform");
        String assessFormId = getView().getPageCache().get(ASSESSFORM);
        DynamicObject areaForm = HRStringUtils.isEmpty(assessFormId) ? null : helper.queryOne(Long.parseLong(assessFormId));
        HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowdefnode");
        boolean isScoreNode = false;
        if (!Objects.equals(nodeId, PassNodeConstants.EVALUATION_COMPLETED) && !Objects.equals(nodeId, PassNodeConstants.CONFIRM_PERFRESULT)) {
            DynamicObject nodeDyn = nodeHelper.queryOne(nodeId);
            isScoreNode = 1732060830863766528L == nodeDyn.getLong("nodetype.id");
        }
        this.getView().getPageCache().get(CONTENTAREAPAGECACHE);
        List<ContentAreaEntry> firstContenAreaEntrys = dynamicPermissionConfigVO.getContentAreaEntriesMap().get(nodeId);
        if(!HRObjectUtils.isEmpty(firstContenAreaEntrys) && firstContenAreaEntrys.size() > 0) {
            firstContenAreaEntrys.sort(Comparator.comparingInt(ContentAreaEntry::getSeq));//排下序
            // The entry collection is cleared directly before the new area rows are created.
            this.getModel().getEntryEntity("contentareaentry").clear();
            for (int parentRow = 0; parentRow < firstContenAreaEntrys.size(); parentRow++) {
                int row = this.getModel().createNewEntryRow("contentareaentry");
                this.getModel().setValue("areapageid", firstContenAreaEntrys.get(parentRow).getAreapageId(), row);
                this.getModel().setValue("areapageinsid", firstContenAreaEntrys.get(parentRow).getAreapageInsId(), row);
                this.getModel().setValue("areapageinsname", firstContenAreaEntrys.get(parentRow).getAreapageInsname(), row);
                this.getModel().setValue("areadisplayitem", firstContenAreaEntrys.get(parentRow).getAreaDisplay(), row);
                this.getModel().setValue("areamodifyitem", firstContenAreaEntrys.get(parentRow).getAreaModify(), row);
                this.getModel().setValue("displaysettings", firstContenAreaEntrys.get(parentRow).getAreaDisplaySetting(), row);
                this.getModel().setValue("updatesettings", firstContenAreaEntrys.get(parentRow).getAreaUpdateSetting(), row);
                this.getModel().setValue("areaseq", firstContenAreaEntrys.get(parentRow).getSeq(), row);

                IEntryOperate entryOperate = this.getModel();
                this.getModel().setEntryCurrentRowIndex("contentareaentry", parentRow);
                entryOperate.deleteEntryData("contentfieldentry");
                List<ContentFieldEntry> contentFieldEntries = firstContenAreaEntrys.get(parentRow).getFieldEntries();
                contentFieldEntries.sort(Comparator.comparingInt(ContentFieldEntry::getSeq));//排下序
                if (contentFieldEntries != null && contentFieldEntries.size() > 0) {
                    for (int sub = 0; sub < contentFieldEntries.size(); sub++) {
                        int subRow = entryOperate.createNewEntryRow("contentfieldentry");
                        this.getModel().setValue("areafieldid", contentFieldEntries.get(sub).getAreaFieldId(), subRow, parentRow);
                        this.getModel().setValue("areafieldinsid", contentFieldEntries.get(sub).getAreaFieldInsId(), subRow, parentRow);
                        this.getModel().setValue("areafieldname", contentFieldEntries.get(sub).getAreaFieldName(), subRow, parentRow);
                        this.getModel().setValue("fielddisplayitem", contentFieldEntries.get(sub).getFieldDisplay(), subRow, parentRow);
                        this.getModel().setValue("fieldmodifyitem", contentFieldEntries.get(sub).getFieldModify(), subRow, parentRow);
                        this.getModel().setValue("fieldmustinputitem", contentFieldEntries.get(sub).getFieldMustInput(), subRow, parentRow);
                        this.getModel().setValue("fielddissettings", contentFieldEntries.get(sub).getFieldDisplaySetting(), subRow, parentRow);
                        this.getModel().setValue("fieldupsettings", contentFieldEntries.get(sub).getFieldUpdateSetting(), subRow, parentRow);
                        this.getModel().setValue("requiredsettings", contentFieldEntries.get(sub).getFieldRequiredSetting(), subRow, parentRow);
                        this.getModel().setValue("fieldseq", contentFieldEntries.get(sub).getSeq(), subRow, parentRow);
                        if (areaForm != null && areaForm.getBoolean("hasnotscore") && isScoreNode) {
                            long areaFieldId = contentFieldEntries.get(sub).getAreaFieldId();
                            //指标1指标2分数指标清空设置
                            if (areaFieldId == FIELD_ID_1 || areaFieldId == FIELD_ID_2) {
                                this.getModel().setValue("fielddissettings", "20", subRow, parentRow);
                                this.getModel().setValue("fieldupsettings", "20", subRow, parentRow);
                                this.getModel().setValue("requiredsettings", "20", subRow, parentRow);
                            }
                            //绩效分数隐藏
                            if (areaFieldId == FIELD_ID_3) {
                                this.getModel().setValue("fielddissettings", "20", subRow, parentRow);
                                this.getModel().setValue("fieldupsettings", "20", subRow, parentRow);
                            }
                        }

                    }

                }


            }
        }

    }

    /**
     * Converts every node's ContentAreaEntry list in the VO into area rows with nested field rows
     * and serializes them under the node id text. A scratch epa_act_permissionsetting object
     * supplies the row types. Its area collection is cleared before each addNew, so it holds one
     * row at a time, while areaList keeps every area object for serialization.
     */
    private void savePermissionSettingCache(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
        Map<String, String> permissMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObject permobj = BusinessDataServiceHelper.newDynamicObject("epa_act_permissionsetting");

        for (Map.Entry<Long, List<ContentAreaEntry>> entry : dynamicPermissionConfigVO.getContentAreaEntriesMap().entrySet()) {
            List<DynamicObject> areaList = new ArrayList<>(10);

            DynamicObjectCollection contentareaColl = permobj.getDynamicObjectCollection("contentareaentry");
            List<ContentAreaEntry> contentAreaEntry = entry.getValue();
            for (ContentAreaEntry contentArea : contentAreaEntry) {
                contentareaColl.clear();
                DynamicObject area = contentareaColl.addNew();
                area.set("areapageid", contentArea.getAreapageId());
                area.set("areapageinsid", contentArea.getAreapageInsId());
                area.set("areapageinsname", contentArea.getAreapageInsname());
                area.set("areadisplayitem", contentArea.getAreaDisplay());
                area.set("areamodifyitem", contentArea.getAreaModify());
                area.set("displaysettings", contentArea.getAreaDisplaySetting());
                area.set("updatesettings", contentArea.getAreaUpdateSetting());
                area.set("areaseq", contentArea.getSeq());

                List<ContentFieldEntry> fieldEntries = contentArea.getFieldEntries();
                DynamicObjectCollection contentfieldColl = area.getDynamicObjectCollection("contentfieldentry");
                contentfieldColl.clear();
                for (ContentFieldEntry fieldEntry : fieldEntries) {
                    DynamicObject field = contentfieldColl.addNew();
                    field.set("areafieldid", fieldEntry.getAreaFieldId());
                    field.set("areafieldinsid", fieldEntry.getAreaFieldInsId());
                    field.set("areafieldname", fieldEntry.getAreaFieldName());
                    field.set("fielddisplayitem", fieldEntry.getFieldDisplay());
                    field.set("fieldmodifyitem", fieldEntry.getFieldModify());
                    field.set("fieldmustinputitem", fieldEntry.getFieldMustInput());
                    field.set("fielddissettings", fieldEntry.getFieldDisplaySetting());
                    field.set("fieldupsettings", fieldEntry.getFieldUpdateSetting());
                    field.set("requiredsettings", fieldEntry.getFieldRequiredSetting());
                    field.set("fieldseq", fieldEntry.getSeq());


                }
                areaList.add(area);
            }
            String areaListStr = DynamicObjectSerializeUtil.serialize(areaList.toArray(), this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").getDynamicObjectType());
            permissMap.put(String.valueOf(entry.getKey()), areaListStr);

        }
        String selectActMap = JSON.toJSONString(permissMap);
        this.getView().getPageCache().put(CONTENTAREAPAGECACHE, selectActMap);
    }


    /**
     * Resolves the cache key. With a non-null activity, "8" stays "8", EVALUATION_COMPLETED stays
     * itself, and any other activity uses the flownode id at lastSelectNodeRow (row 0 when empty);
     * activity "4" with node row 2 gives that row's flownode id. With a null activity the given
     * key is used. The visible grids are then stored under the key, scope rows only when the
     * current activity key is not "1" or a selectAct other than "1" was passed.
     */
    private void saveLastPermissSetting(String lastSelectActStr, String lastNodeKey) {
        //根据上次选中的计划确定缓存键
        if (lastSelectActStr != null) {
            if ("8".equals(lastSelectActStr)) {
                lastNodeKey = "8";
            } else if (String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(lastSelectActStr)) {
                lastNodeKey = String.valueOf(PassNodeConstants.EVALUATION_COMPLETED);
            } else {
                DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
                String laseSelectNodeRow = this.getView().getPageCache().get(LAST_SELECT_NODE_ROW);
                if (ObjectUtils.isEmpty(laseSelectNodeRow)) {
                    laseSelectNodeRow = "0";
                }
                String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode.id");
                lastNodeKey = lastNodeId;
            }
        }
        DynamicObjectCollection lastSelectColls = this.getModel().getEntryEntity("contentareaentry");
        String selectMapString = this.getView().getPageCache().get(CONTENTAREAPAGECACHE);
        //重新赋值缓存
        Map newmap = (Map) JSON.parseObject(selectMapString, Map.class);
        // Serialized with the collection's own type, nested field rows included, which is the
        // format the loaders read back.
        newmap.put(lastNodeKey, DynamicObjectSerializeUtil.serialize(lastSelectColls.toArray(), lastSelectColls.getDynamicObjectType()));
        String selectActMap = JSON.toJSONString(newmap);
        this.getView().getPageCache().put(CONTENTAREAPAGECACHE, selectActMap);

        //目标制定计划不缓存评估对象查询范围
        if (!"1".equals(this.getPageCache().get(LAST_SELECT_ACT_ROW))) {
            this.cacheLastNodeScopePermissionsInfo(lastNodeKey);
        }else{
            String selectAct = (String) getView().getFormShowParameter().getCustomParam("selectAct");
            if (!HRObjectUtils.isEmpty(selectAct) && !"1".equals(selectAct)) {
                this.cacheLastNodeScopePermissionsInfo(lastNodeKey);
            }
        }
    }
    /**
     * Stores the visible scope rows under the key in the evalulatescope map. The map must already
     * exist, which the first load guarantees.
     */
    private void cacheLastNodeScopePermissionsInfo(String lastNodeKey){
            DynamicObjectCollection lastSelectColls = this.getModel().getEntryEntity("scopeareaentry");
            String selectMapString = this.getView().getPageCache().get("evalulatescope");
            Map newmap = (Map) JSON.parseObject(selectMapString, Map.class);
            newmap.put(lastNodeKey, DynamicObjectSerializeUtil.serialize(lastSelectColls.toArray(), this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry").getDynamicObjectType()));
            String selectActMap = JSON.toJSONString(newmap);
            this.getView().getPageCache().put("evalulatescope", selectActMap);
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // For closeAreadisplay, Yes clears area modify and every field flag of the current area,
        // and No switches the area display back on. For changeConfirm with Yes, the modified flag
        // is removed, changeConfirm is set to "1" so beforeClosed lets the close through, and the
        // page cache is saved before closing.
        super.confirmCallBack(evt);
        if ("closeAreadisplay".equals(evt.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                DynamicObjectCollection subentry = this.getModel().getEntryEntity("contentfieldentry");
                this.getModel().setValue("areamodifyitem", false);
                subentry.forEach(sub -> {
                    sub.set("fielddisplayitem", false);
                    sub.set("fieldmodifyitem", false);
                    sub.set("fieldmustinputitem", false);
                });
                this.getView().updateView("contentfieldentry");
            } else {
                // Turning area display back on re-enters propertyChanged, which reloads defaults
                // only when no field of the area is shown.
                this.getModel().setValue("areadisplayitem", true);
            }
        } else if ("changeConfirm".equals(evt.getCallBackId()) && MessageBoxResult.Yes == evt.getResult()) {
            //清除修改标志
            this.getView().getPageCache().remove(IS_MODIFY);
            this.getView().getPageCache().put("changeConfirm", "1");
            // The page cache is saved before close so beforeClosed reads changeConfirm as "1".
            this.getView().getPageCache().saveChanges();
            this.getView().close();
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The caption is the batch title resource in batch mode. Otherwise, when executeschemeId
        // is given, the scheme name is formatted into the "{0}" template. In all other cases the
        // caption is empty.
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        //改成考核方案加工单名称-权限设置
        String executeschemeId = (String) formShowParameter.getCustomParam("executeschemeId");
        Object isBatch = formShowParameter.getCustomParam("BATCH_SETTING");
        String title = "";
        if (!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)) {
            title = ResManager.loadKDString("批量权限设置", "ActivityPermissionDynamicSettingPlugin_7", "opmc-epa-formplugin", new Object[0]);
        } else if(StringUtils.isNotBlank(executeschemeId)){
            ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
            DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryOne("id,name,timetag,assessform,perfworkflow,perfworkflow.flowentry", Long.valueOf(executeschemeId));
           title = ResManager.loadKDString("{0}-权限设置", "ActivityPermissionDynamicSettingPlugin_8", "opmc-epa-formplugin", new Object[]{executescheme.getString("name")});
        }

        formShowParameter.setCaption(title);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Cancels the close while the form is modified and not yet confirmed, and asks the user
        // with custom button captions. Only the Yes path in confirmCallBack then closes the form.
        super.beforeClosed(e);
        String close = getView().getPageCache().get("changeConfirm");
        //判断是否存在修改
        String isModify = this.getView().getPageCache().get(IS_MODIFY);
        if (isModify != null && Boolean.parseBoolean(isModify) && !"1".equals(close)) {
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(16);

                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "ActivityPermissionDynamicSettingPlugin_9", "opmc-epa-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "ActivityPermissionDynamicSettingPlugin_10", "opmc-epa-formplugin", new Object[0]));

            String msg = ResManager.loadKDString("检测到您有更改内容，确定不保存直接退出？\r\n如果不保存，将丢失这些更改。",
                    "ActivityPermissionDynamicSettingPlugin_12", "opmc-epa-formplugin", new Object[0]);
            // The resource text may contain the literal characters backslash r backslash n; these
            // are turned into a real line break.
            msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;

            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changeConfirm", this);
            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            // Cancelling keeps the form open until the user answers.
            e.setCancel(Boolean.TRUE);

        }
    }


    /**
     * There are three sources. In batch mode a preset is built from the first selected scheme.
     * With FromWhere "WorkFlow", the VO is read as JSON from the distributed common region cache
     * under permissCacheKey. Otherwise DynPermissionConfigService loads the record given by
     * processpermsetting. The WORKFLOW, ASSESSFORM and ISSUMMARY page-cache entries set at the end
     * are read by the card builders.
     */
    private DynamicPermissionConfigVO queryInitDynPermissionConfig() {
        Object isBatch = getView().getFormShowParameter().getCustomParam("BATCH_SETTING");
        Long permissId =(Long) getView().getFormShowParameter().getCustomParam("processpermsetting");
        DynamicPermissionConfigVO dynamicPermissionConfigVO = null;
        if (!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)) {
            String currentSelectMap = (String) getView().getFormShowParameter().getCustomParam("currentSelectMap");
            Map<String, Object> idNameMap = (Map<String, Object>) SerializationUtils.fromJsonString(currentSelectMap, Map.class);
            List<Long>  exeSchemeList = (List<Long>)idNameMap.get("exeIds");
            ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
            DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryOne("id,name,timetag,assessform,perfworkflow", exeSchemeList.get(0));
            dynamicPermissionConfigVO = PresetPermissionUtils.setDynamicPermissionConfigVO(executescheme);
            getView().getPageCache().put(ISBATCH, "true");
        }else{
            //来源为工作流时从缓存读取权限配置
            Object FromWhere = getView().getFormShowParameter().getCustomParam("FromWhere");
            if (!HRObjectUtils.isEmpty(FromWhere) && FromWhere.equals("WorkFlow")) {
                DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
                String permissCacheKey = (String) getView().getFormShowParameter().getCustomParam("permissCacheKey");
                String dynamicPermissionString = (String) commonRegionCache.get(permissCacheKey);
                dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionString, DynamicPermissionConfigVO.class);
                // The form, workflow and scheme references are read from the permission record
                // whose id the cached VO carries.
                DynamicObject dynPermitObj = dynPermitService.queryOne("id,assessform,excutescheme,perfworkflow", new QFilter("id", "=", dynamicPermissionConfigVO.getPermissionId()));
                dynamicPermissionConfigVO.setAssessForm(dynPermitObj.getDynamicObject("assessform"));
                dynamicPermissionConfigVO.setPerfWorkflow(dynPermitObj.getDynamicObject("perfworkflow"));
                dynamicPermissionConfigVO.setExcuteScheme(dynPermitObj.getDynamicObject("excutescheme"));
            }else{
                DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
                dynamicPermissionConfigVO = dynPermissionConfigService.getDynamicPermissions(permissId, null);
            }
            getView().getPageCache().put(ISBATCH, "false");
            // Permission id, number and name go into the model; the single-mode save reads
            // permissid back from there.
            this.getView().getModel().setValue("permissid", dynamicPermissionConfigVO.getPermissionId());
            this.getView().getModel().setValue("permissnumber", dynamicPermissionConfigVO.getPermissionNumber());
            this.getView().getModel().setValue("permissname", dynamicPermissionConfigVO.getPermissionName());
        }
        // The perf workflow id stored here is read by buildWorkFlow, dealWithActivitySetter and
        // setEditPermissionConfig.
        this.getView().getPageCache().put(WORKFLOW, dynamicPermissionConfigVO.getPerfWorkflow().getString("id"));
        if (dynamicPermissionConfigVO.getAssessForm() != null) {
            PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = new PerfWorkFlowDomainService();
            DynamicObject perfWorkFlow = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(dynamicPermissionConfigVO.getPerfWorkflow().getLong("id"));
            DynamicObjectCollection nodeCols = perfWorkFlow.getDynamicObjectCollection("entryentity");
            // Only the isshow flag of the first TARGET_FORMU_LATE node counts. A workflow without
            // that node gives false, so ISSUMMARY becomes "true".
            Boolean haveTarOrEval = nodeCols.stream().filter(dy -> dy.getDynamicObject("node").getLong("id") == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()).map(dy -> dy.getBoolean("isshow")).findFirst().orElse(Boolean.FALSE);
            if (haveTarOrEval) {
                this.getView().getPageCache().put(ISSUMMARY, "false");
            } else {
                this.getView().getPageCache().put(ISSUMMARY, "true");
            }
            getView().getPageCache().put(ASSESSFORM, dynamicPermissionConfigVO.getAssessForm().getString("id"));
        }else{
            getView().getPageCache().put(ISSUMMARY, "true");
        }
        return dynamicPermissionConfigVO;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if (OP_SAVEPERM.equals(operateKey)) {
            //校验来源对应的修改权限
            Object from = this.getView().getFormShowParameter().getCustomParam("FromWhere");
            long currUserId = RequestContext.get().getCurrUserId();
            if (!HRObjectUtils.isEmpty(from)) {
                if ("WorkFlow".equals(from)) {
                    boolean hasModfyPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "41QGVNN=M9PQ");
                    if (!hasModfyPermission) {
                        //无考核活动权限的修改绩效流程权限
                        this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“修改绩效流程”权限，请联系管理员。", "ActivityPermissionDynamicSettingPlugin_13", "opmc-epa-formplugin", new Object[0]));
                        return;
                    }
                } else if ("Process".equals(from)) {
                    boolean hasModfyPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "41QGUMQT=JKC");
                    if (!hasModfyPermission) {
                        this.getView().showErrorNotification(ResManager.loadKDString("无“权限修改”权限，请联系管理员。",
                                "ActivityPermissionDynamicSettingPlugin_14", "opmc-epa-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            String selectNodeId = "";
            Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
            DynamicObjectCollection nodeentryentity = this.getModel().getEntryEntity("nodeentryentity");
            if (nodeentryentity != null) {
                for (DynamicObject node : nodeentryentity) {
                    if (node.getBoolean("isnodeselected")) {
                        // The flagged node card's flownode id is the visible node key unless it is
                        // replaced just below.
                        selectNodeId = node.getString("flownode.id");
                        break;
                    }
                }
            }
            String lastSelectActStr = this.getView().getPageCache().get(LAST_SELECT_ACT_ROW);
            if (String.valueOf(PassNodeConstants.EVALUATION_COMPLETED).equals(lastSelectActStr)) {
                selectNodeId = String.valueOf(PassNodeConstants.EVALUATION_COMPLETED);
            } else if ("8".equals(lastSelectActStr)) {
                selectNodeId = "8";
            }
            //分录参数保存
            DynamicPermissionConfigVO permissionConfigVO = new DynamicPermissionConfigVO();
            //组装选中节点的区域、字段权限以及查询范围设置
            this.setContentAreaEntriesMap(selectNodeId, permissionConfigVO);
            this.setScopeAreaEntriesMap(selectNodeId,permissionConfigVO);

            DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
            String isBatch = this.getView().getPageCache().get(ISBATCH);
            // In batch mode, each selected scheme becomes one BatchPermissionProperInfo named
            // after the scheme, and batchSave applies the one configuration to all of them.
            if(Boolean.parseBoolean(isBatch) == true){
                DynamicPermissionBatchVo  dynamicPermissionBatchVo  = new DynamicPermissionBatchVo();
                DynamicObject assessForm = this.getModel().getDataEntity(true).getDynamicObject("excutescheme.assessform");
                permissionConfigVO.setAssessForm(assessForm);
                DynamicObject perfWorkflow = this.getModel().getDataEntity(true).getDynamicObject("excutescheme.perfworkflow");
                permissionConfigVO.setPerfWorkflow(perfWorkflow);
                dynamicPermissionBatchVo.setPermissionConfigVO(permissionConfigVO);
                List<BatchPermissionProperInfo> properInfos = new ArrayList<>(10);
                //获取选中未授权的考核方案id
                String currentSelectMap = (String) getView().getFormShowParameter().getCustomParam("currentSelectMap");
                Map<String, Object> idNameMap = (Map<String, Object>) SerializationUtils.fromJsonString(currentSelectMap, Map.class);
                List<Long>  exeSchemeList = (List<Long>)idNameMap.get("exeIds");
                for (int i = 0; i < exeSchemeList.size(); i++) {
                    //获取考核方案加工单
                    DynamicObject executeScheme = BusinessDataServiceHelper.loadSingle(exeSchemeList.get(i), "epa_executescheme");
                    String permissionName = executeScheme.getString("name");
                    // The number is the scheme id followed by "-1"; scheme 123 gives "123-1".
                    String permissionNumber = executeScheme.getString("id") + "-" + 1;
                    BatchPermissionProperInfo batchPermissionProperInfo = new BatchPermissionProperInfo(executeScheme, permissionName, permissionNumber);
                    properInfos.add(batchPermissionProperInfo);
                }
                dynamicPermissionBatchVo.setProperInfos(properInfos);
                dynPermissionConfigService.batchSave(dynamicPermissionBatchVo);
            }else{
                // In single mode the permission id comes from the model. References come from the
                // permission record for the "Process" and "WorkFlow" sources, and from the chosen
                // scheme otherwise.
                permissionConfigVO.setPermissionId(this.getView().getModel().getDataEntity(true).getLong("permissid"));
                if (!HRObjectUtils.isEmpty(FromWhere) && ("Process".equals(FromWhere) ||"WorkFlow".equals(FromWhere))) {
                    DynamicObject dynPermitObj = dynPermitService.queryOne("id,assessform,excutescheme,perfworkflow", new QFilter("id", "=", permissionConfigVO.getPermissionId()));
                    permissionConfigVO.setAssessForm(dynPermitObj.getDynamicObject("assessform"));
                    permissionConfigVO.setPerfWorkflow(dynPermitObj.getDynamicObject("perfworkflow"));
                    permissionConfigVO.setExcuteScheme(dynPermitObj.getDynamicObject("excutescheme"));
                } else {
                    permissionConfigVO.setPerfWorkflow(this.getModel().getDataEntity(true).getDynamicObject("excutescheme.perfworkflow"));
                    permissionConfigVO.setAssessForm(this.getModel().getDataEntity(true).getDynamicObject("excutescheme.assessform"));
                    permissionConfigVO.setExcuteScheme(this.getModel().getDataEntity(true).getDynamicObject("excutescheme"));
                }
                // For a workflow source the references are dropped and the cached VO's node maps
                // are kept. The result replaces the cached JSON instead of going through
                // updateDynamicPermission.
                if (!HRObjectUtils.isEmpty(FromWhere) && "WorkFlow".equals(FromWhere)) {
                    permissionConfigVO.setAssessForm(null);
                    permissionConfigVO.setPerfWorkflow(null);
                    permissionConfigVO.setExcuteScheme(null);
                    DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
                    String permissCacheKey = (String) getView().getFormShowParameter().getCustomParam("permissCacheKey");
                    String dynamicPermissionString = commonRegionCache.get(permissCacheKey);
                    DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionString, DynamicPermissionConfigVO.class);
                    permissionConfigVO.setFlowNodeWithAssnodeMap(dynamicPermissionConfigVO.getFlowNodeWithAssnodeMap());
                    permissionConfigVO.setWorkflowIdDefNodeIdsMap(dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap());
                    // The VO is stored for one day under the same key the form was opened with.
                    commonRegionCache.put(permissCacheKey, JSON.toJSONString(permissionConfigVO), 1, TimeUnit.DAYS);
                } else {
                    dynPermissionConfigService.updateDynamicPermission(permissionConfigVO);
                }
            }

            // Clearing the flag lets the form close without the unsaved-changes prompt.
            this.getView().getPageCache().remove(IS_MODIFY);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ActivityPermissionDynamicSettingPlugin_15", "opmc-epa-formplugin", new Object[0]));

        }

    }

    /**
     * Rebuilds the scope map for every node key in the evalulatescope cache. The visible node's
     * rows come from the live grid because they may not be cached yet; other nodes are
     * deserialized. A node absent from the cache map is absent from the result, even when it is
     * the visible one.
     */
    private void setScopeAreaEntriesMap( String selectNodeId, DynamicPermissionConfigVO permissionConfigVO) {
        String scopeAreaString = this.getView().getPageCache().get("evalulatescope");
        Map<String, String> scopeAreaMap = (Map<String, String>) JSON.parseObject(scopeAreaString, Map.class);
        Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = new HashMap<>(16);
        for (Map.Entry<String, String> scopeAreaMapEntry : scopeAreaMap.entrySet()) {
            ArrayList<ScopeAreaEntry> scopeAreaEntries = new ArrayList<>(16);
            if (StringUtils.equals(selectNodeId, scopeAreaMapEntry.getKey())) {
                DynamicObjectCollection scopeAreaColls = this.getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry");
                for (DynamicObject scopeArea : scopeAreaColls) {
                    assemblescopeAreaEntries(scopeAreaEntries, scopeArea);
                }
                scopeAreaEntriesMap.put(Long.valueOf(scopeAreaMapEntry.getKey()), scopeAreaEntries);
            } else {
                Object[] scopeAreaArr = DynamicObjectSerializeUtil.deserialize(scopeAreaMapEntry.getValue(), this.getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry").getDynamicObjectType());
                for (Object scopeAreaObj : scopeAreaArr) {
                    DynamicObject scopeArea = (DynamicObject) scopeAreaObj;
                    assemblescopeAreaEntries(scopeAreaEntries, scopeArea);
                }
                scopeAreaEntriesMap.put(Long.valueOf(scopeAreaMapEntry.getKey()), scopeAreaEntries);
            }

        }
        permissionConfigVO.setScopeAreaEntriesMap(scopeAreaEntriesMap);

    }

    /**
     * Rebuilds the area map for every key in contentAreaPageCache. The visible node comes from the
     * live grid and is always included; other nodes are deserialized and skipped when empty. Area
     * 5 under a BATCH_ADJUSTSUMSCORE node keeps its field names; all other fields are saved
     * without names.
     */
    private void setContentAreaEntriesMap( String selectNodeId, DynamicPermissionConfigVO permissionConfigVO) {
        String selectMapString = this.getView().getPageCache().get(CONTENTAREAPAGECACHE);
        Map<String, String> permissMap = (Map<String, String>) JSON.parseObject(selectMapString, Map.class);
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = new HashMap<>(16);

        List<Long> nodeIds = new ArrayList<>(permissMap.size());
        for(Map.Entry<String, String> contentMap : permissMap.entrySet()){
            // "8" and EVALUATION_COMPLETED are not node definition ids, so they are left out of
            // the batch node-type lookup.
            if (!StringUtils.equals("8", contentMap.getKey()) && !StringUtils.equals(String.valueOf(PassNodeConstants.EVALUATION_COMPLETED), contentMap.getKey())) {
                nodeIds.add(Long.valueOf(contentMap.getKey()));
            }
        }
        //根据节点查询节点类型
        FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
        DynamicObject[] nodes = FLOW_DEF_NODE_ENTITY_SERVICE.batchGetFlowDefNode(nodeIds);
        Map<String, Long> nodeTypeMap = new HashMap<>(16);
        for(DynamicObject node:nodes){
            nodeTypeMap.put(node.getString("id"),node.getLong("nodetype.id"));
        }

        for(Map.Entry<String, String> contentMap : permissMap.entrySet()){
            List<ContentAreaEntry> contentAreaEntries = new ArrayList<>(16);
            //批量调整专用标识
            Boolean isBatchAdjust = false;
            // nodeTypeMap is keyed by node id text, so "8" and EVALUATION_COMPLETED give null and
            // never count as batch adjust.
            if(StringUtils.equals(selectNodeId, contentMap.getKey())){
                //选中区分为批量调整，绩效得分设置可以编辑
                if(NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeTypeMap.get(selectNodeId))){
                    isBatchAdjust = true;
                }
                DynamicObjectCollection selectContentAreaColls = this.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry");
                for (DynamicObject area : selectContentAreaColls) {
                    //批量调整专用标识
                    Boolean isSetFiledName = false;
                    if (isBatchAdjust && area.getLong("areapageid") == 5) {
                        isSetFiledName = true;
                    }
                    assembleContentAreaEntries(area, contentAreaEntries,isSetFiledName);
                }
                contentAreaEntriesMap.put(Long.valueOf(contentMap.getKey()), contentAreaEntries);
            }else{
                //选中区分为批量调整，绩效得分设置可以编辑
                if(NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeTypeMap.get(contentMap.getKey()))){
                    isBatchAdjust = true;
                }
                Object[] areaColl = DynamicObjectSerializeUtil.deserialize(contentMap.getValue(), this.getModel()
                        .getDataEntity(true).getDynamicObjectCollection("contentareaentry").getDynamicObjectType());
                List<Object> areaList = Arrays.stream(areaColl).collect(Collectors.toList());
                if (areaList.size() > 0) {
                    for (int i = 0; i < areaList.size(); i++) {
                        DynamicObject area = (DynamicObject) areaList.get(i);
                        //批量调整专用标识
                        Boolean isSetFiledName = false;
                        if (isBatchAdjust && area.getLong("areapageid") == 5) {
                            isSetFiledName = true;
                        }
                        assembleContentAreaEntries(area, contentAreaEntries,isSetFiledName);
                    }
                    contentAreaEntriesMap.put(Long.valueOf(contentMap.getKey()), contentAreaEntries);
                }

            }
        }

        permissionConfigVO.setContentAreaEntriesMap(contentAreaEntriesMap);
    }
    /**
     * Copies one scope row. score and scope are cast to Long and scopeseq to Integer, so the row
     * properties must hold those types.
     */
    private void assemblescopeAreaEntries( ArrayList<ScopeAreaEntry> scopeAreaEntries, DynamicObject scopeArea) {
            ScopeAreaEntry scopeAreaEntry = new ScopeAreaEntry();
            scopeAreaEntry.setScoreContentId((Long) scopeArea.get("score"));
            scopeAreaEntry.setScoreShowAreaId((Long) scopeArea.get("scope"));
            scopeAreaEntry.setSeq((Integer) scopeArea.get("scopeseq"));
            scopeAreaEntries.add(scopeAreaEntry);


    }

    /**
     * Copies one area row and its field rows into VO entries. The field name is copied only when
     * isSetFiledName is true.
     */
    private void assembleContentAreaEntries(DynamicObject area, List<ContentAreaEntry> contentAreaEntries, Boolean isSetFiledName) {
        ContentAreaEntry contentAreaEntry = new ContentAreaEntry();
        contentAreaEntry.setAreapageId(area.getLong("areapageid"));
        contentAreaEntry.setAreapageInsId(area.getLong("areapageinsid"));
        contentAreaEntry.setAreapageInsname(area.getString("areapageinsname"));
        contentAreaEntry.setAreaDisplay(area.getBoolean("areadisplayitem"));
        contentAreaEntry.setAreaModify(area.getBoolean("areamodifyitem"));
        contentAreaEntry.setAreaDisplaySetting(area.getString("displaysettings"));
        contentAreaEntry.setAreaUpdateSetting(area.getString("updatesettings"));
        contentAreaEntry.setSeq(area.getInt("areaseq"));
        DynamicObjectCollection fieldColls = area.getDynamicObjectCollection("contentfieldentry");
        ArrayList<ContentFieldEntry> contentFieldEntries = new ArrayList<>(10);
        for (int sub = 0; sub < fieldColls.size(); sub++) {
            ContentFieldEntry contentFieldEntry = new ContentFieldEntry();
            contentFieldEntry.setAreaFieldId(fieldColls.get(sub).getLong("areafieldid"));
            contentFieldEntry.setAreaFieldInsId(fieldColls.get(sub).getLong("areafieldinsid"));
            //批量调整时放开绩效得分可以进行设置，查询方案自定义名称
            if (isSetFiledName) {
                contentFieldEntry.setAreaFieldName(fieldColls.get(sub).getString("areafieldname"));
            }
            contentFieldEntry.setFieldDisplay(fieldColls.get(sub).getBoolean("fielddisplayitem"));
            contentFieldEntry.setFieldModify(fieldColls.get(sub).getBoolean("fieldmodifyitem"));
            contentFieldEntry.setFieldMustInput(fieldColls.get(sub).getBoolean("fieldmustinputitem"));
            contentFieldEntry.setFieldDisplaySetting(fieldColls.get(sub).getString("fielddissettings"));
            contentFieldEntry.setFieldUpdateSetting(fieldColls.get(sub).getString("fieldupsettings"));
            contentFieldEntry.setFieldRequiredSetting(fieldColls.get(sub).getString("requiredsettings"));
            contentFieldEntry.setSeq(fieldColls.get(sub).getInt("fieldseq"));
            contentFieldEntries.add(contentFieldEntry);
        }
        contentAreaEntry.setFieldEntries(contentFieldEntries);
        contentAreaEntries.add(contentAreaEntry);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        // Limits the scoreshowarea picker to rows whose scorecontent matches the same grid row's
        // score content, when that is set. It also filters assessnode: 4 when the activity key is
        // "4", otherwise 0. The activity key is lastSelectActRow, replaced by selectAct when that
        // was passed.
        String fileKey = e.getProperty().getName();
        if (HRStringUtils.isNotEmpty(fileKey)) {
            if ("scoreshowarea".equals(fileKey)) {
                int row = e.getRow();
                String lastSelectActStr = getView().getPageCache().get(LAST_SELECT_ACT_ROW);
                String selectAct = (String) getView().getFormShowParameter().getCustomParam("selectAct");
                if (!HRObjectUtils.isEmpty(selectAct)) {
                    lastSelectActStr = selectAct;
                }
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                // The score content filter is added only when the row has a score content.
                if(this.getModel().getValue("scorecontent",row) != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("scorecontent.id", "=", ((DynamicObject) this.getModel().getValue("scorecontent",row)).getPkValue()));
                }
                if("4".equals(lastSelectActStr)){
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("assessnode.id", "=", Long.valueOf(4)));
                }else {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("assessnode.id", "=", Long.valueOf(0)));
                }
            }
        }
    }

    /**
     * Fills localized field names for the clicked area from the table chosen by areapageid 1 to 6;
     * any other id leaves the names unchanged. Lang.get().name() gives the locale id that is
     * matched against flocaleid.
     */
    private void dealContentFieldByAreaId( DynamicObject areaContent,  int row) {
        long areaId = areaContent.getLong("areapageid");
        String localeName = Lang.get().name();
        DynamicObjectCollection fieldColls = areaContent.getDynamicObjectCollection("contentfieldentry");
        if (areaId == 1) {
            dealEmpInfoAreaField(row, localeName, fieldColls);
        } else if (areaId == 2) {
            dealNormalAreaField(row, localeName, fieldColls);
        } else if (areaId == 3) {
            dealPlusMinusAreaField(row, localeName, fieldColls);
        } else if (areaId == 4) {
            dealAttachAreaField(row, localeName, fieldColls);
        } else if (areaId == 5) {
            dealSumAreaField(row, localeName, fieldColls);
        } else if (areaId == 6) {
            dealCustomAreaField(row, localeName, fieldColls);
        }
    }

    /**
     * For each field, looks up the custom name by locale and areafieldinsid and writes it into
     * field row index of area row areaRow. When several rows match, the last one wins; when none
     * matches, the name is left unchanged.
     */
    private void dealCustomAreaField(int areaRow, String localeName, DynamicObjectCollection fieldColls) {
        String sql = "select fentryid,ffieldcustname from t_epa_customconfentry_l where flocaleid=? and fentryid=?";
        for (int index = 0; index < fieldColls.size(); index++) {
            List<Object> paramList = new ArrayList<>(2);
            paramList.add(localeName);
            paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
            DataSet dataSet = HRDBUtil.queryDataSet(
                    null, DBRoute.of("opmc"), sql, paramList.toArray(new Object[paramList.size()]));
            for (Row data : dataSet) {
                //顺应序进行赋值
                this.getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, areaRow);
            }
            dataSet.close();
        }

    }

    /**
     * Summary-area names get special handling. A name like "x:PermissionSettings_3" is replaced by
     * the matching localized resource for suffixes 1 to 3; any other suffix gives an empty name. A
     * name already containing one of those three resources is kept. Otherwise, or when the name is
     * blank, the name is read from the table and becomes empty when no row matches.
     */
    private void dealSumAreaField(int areaRow, String localeName, DynamicObjectCollection fieldColls) {
        String sql = "select fentryid,ffieldcustname from t_epa_sumconfentry_l where flocaleid=? and fentryid=?";
        for (int index = 0; index < fieldColls.size(); index++) {
            DynamicObject field = fieldColls.get(index);
            String areafieldname = field.getString("areafieldname");
            String newAreaFieldName = "";
            if (StringUtils.isNotBlank(areafieldname)) {
                if(areafieldname.contains(":")){
                    String[] split = areafieldname.split(":");
                    switch (split[1]){
                        case "PermissionSettings_1":
                            newAreaFieldName = ResManager.loadKDString("调整分",
                                    "ActivityPermissionDynamicSettingPlugin_16", "opmc-epa-formplugin", new Object[0]);
                            break;
                        case "PermissionSettings_2":
                            newAreaFieldName = ResManager.loadKDString("调整说明",
                                    "ActivityPermissionDynamicSettingPlugin_17", "opmc-epa-formplugin", new Object[0]);
                            break;
                        case "PermissionSettings_3":
                            newAreaFieldName = ResManager.loadKDString("总等级",
                                    "ActivityPermissionDynamicSettingPlugin_18", "opmc-epa-formplugin", new Object[0]);
                            break;
                        default:
                            break;
                    }
                } else if (areafieldname.contains(ResManager.loadKDString("调整分",
                        "ActivityPermissionDynamicSettingPlugin_16", "opmc-epa-formplugin", new Object[0]))
                        || areafieldname.contains(ResManager.loadKDString("调整说明",
                        "ActivityPermissionDynamicSettingPlugin_17", "opmc-epa-formplugin", new Object[0]))
                        || areafieldname.contains(ResManager.loadKDString("总等级",
                        "ActivityPermissionDynamicSettingPlugin_18", "opmc-epa-formplugin", new Object[0])))
                        {
                    newAreaFieldName = areafieldname;
                } else {
                    List<Object> paramList = new ArrayList<>(2);
                    paramList.add(localeName);
                    paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
                    DataSet dataSet = HRDBUtil.queryDataSet(
                            null, DBRoute.of("opmc"), sql, paramList.toArray(new Object[paramList.size()]));
                    for (Row data : dataSet) {
                        newAreaFieldName = data.getString("ffieldcustname");
                    }
                    dataSet.close();
                }
            } else {
                List<Object> paramList = new ArrayList<>(2);
                paramList.add(localeName);
                paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
                DataSet dataSet = HRDBUtil.queryDataSet(
                        null, DBRoute.of("opmc"), sql, paramList.toArray(new Object[paramList.size()]));
                for (Row data : dataSet) {
                    newAreaFieldName = data.getString("ffieldcustname");
                }
                dataSet.close();
            }
            this.getModel().setValue("areafieldname", new LocaleString(newAreaFieldName), index, areaRow);
        }
    }

    /**
     * Same lookup as the custom area, against the attachment-area table.
     */
    private void dealAttachAreaField(int areaRow, String localeName, DynamicObjectCollection fieldColls) {
        String sql = "select fentryid,ffieldcustname from t_epa_attachconfentry_l where flocaleid=? and fentryid=?";
        for (int index = 0; index < fieldColls.size(); index++) {
            List<Object> paramList = new ArrayList<>(2);
            paramList.add(localeName);
            paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
            DataSet dataSet = HRDBUtil.queryDataSet(
                    null, DBRoute.of("opmc"), sql, paramList.toArray(new Object[paramList.size()]));
            for (Row data : dataSet) {
                this.getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, areaRow);
            }
            dataSet.close();
        }

    }

    /**
     * Same lookup as the custom area, against the plus-minus area table.
     */
    private void dealPlusMinusAreaField(int areaRow,  String localeName, DynamicObjectCollection fieldColls) {
        String sql = "select fentryid,ffieldcustname from t_epa_plusmnsconfentry_l where flocaleid=? and fentryid=?";
        for (int index = 0; index < fieldColls.size(); index++) {
            List<Object> paramList = new ArrayList<>(2);
            paramList.add(localeName);
            paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
            DataSet dataSet = HRDBUtil.queryDataSet(
                    null, DBRoute.of("opmc"), sql, paramList.toArray(new Object[paramList.size()]));
            for (Row data : dataSet) {
                this.getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, areaRow);
            }
            dataSet.close();
        }
    }

    /**
     * Same lookup as the custom area, against the normal area table.
     */
    private void dealNormalAreaField(int areaRow, String localeName, DynamicObjectCollection fieldColls) {
        String sql = "select fentryid,ffieldcustname from t_epa_norconfentry_l where flocaleid=? and fentryid=?";
        for (int index = 0; index < fieldColls.size(); index++) {
            List<Object> paramList = new ArrayList<>(2);
            paramList.add(localeName);
            paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
            DataSet dataSet = HRDBUtil.queryDataSet(
                    null, DBRoute.of("opmc"), sql, paramList.toArray(new Object[paramList.size()]));
            for (Row data : dataSet) {
                this.getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, areaRow);
            }
            dataSet.close();
        }
    }

    /**
     * Employee-info fields are looked up by areafieldid in the field registration table, not by
     * instance id.
     */
    private void dealEmpInfoAreaField(int areaRow, String localeName, DynamicObjectCollection fieldColls) {
        String sql = "select fid,fname from t_epa_areafieldreg_l where flocaleid=? and fid=?";
        for (int index = 0; index < fieldColls.size(); index++) {
            List<Object> paramList = new ArrayList<>(2);
            paramList.add(localeName);
            paramList.add(fieldColls.get(index).getLong("areafieldid"));
            DataSet dataSet = HRDBUtil.queryDataSet(
                    null, DBRoute.of("opmc"), sql, paramList.toArray(new Object[paramList.size()]));
            for (Row data : dataSet) {
                this.getModel().setValue("areafieldname", new LocaleString(data.getString("fname")), index, areaRow);
            }
            dataSet.close();
        }
    }
    /**
     * The "Process" source hides some header panels. The "WorkFlow" source also hides flexpanelap
     * and locks the combo to the passed workflow. It then rebuilds nodes and grids for that
     * workflow and applies the layout of the selectAct activity. A VIEW status hides the save
     * button.
     */
    private void hidePermissionPageInfo() {
        Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
        //按来源隐藏界面信息
        if (!HRObjectUtils.isEmpty(FromWhere)) {
            if (FromWhere.equals("Process")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2", "labelap4", "labelap5"});
            } else if (FromWhere.equals("WorkFlow")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2", "labelap4", "labelap5", "flexpanelap"});
                Long WorkFlowId = (Long) this.getView().getFormShowParameter().getCustomParam("WorkFlow");
                String selectAct = (String) getView().getFormShowParameter().getCustomParam("selectAct");
                //先构建流程选择型控件
                buildWorkFlow(Long.valueOf(selectAct));
                // The combo was built for selectAct just above, so the passed workflow id is
                // expected among its items before the combo is disabled.
                this.getModel().setValue(WORKFLOW, WorkFlowId);
                //流程下拉不可编辑
                this.getView().setEnable(Boolean.FALSE, new String[]{"workflow"});
                this.getView().updateView(WORKFLOW);
                // Rebuilds the node cards and grids for the passed workflow.
                this.dealPropertyChangeByWorkFlow();
                this.refreshPageByActNode(Long.valueOf(selectAct));

            }
        }
       // 查看状态下不显示保存按钮
        String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
        if (!HRObjectUtils.isEmpty(status) && OperationStatus.VIEW.toString().equals(status)) {

            this.getView().setVisible(Boolean.FALSE, new String[]{"savepermission"});

        }
    }


    /**
     * 流程和节点编辑权限设置
     */

    private void setEditPermissionConfig(Boolean isFinishAct) {
        // Acts only for the "Process" source. The three grids are locked when evaluation-object
        // records of the activity match the filters for the current activity key, and unlocked
        // otherwise. Finish assessment always unlocks them, and VIEW status locks them last, so it
        // wins.
        Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
        if (!HRObjectUtils.isEmpty(FromWhere) && FromWhere.equals("Process")) {
            //判断当前流程是否存在绩效数据，置为灰度
            long workflowvId = this.getModel().getDataEntity().getLong(WORKFLOW);
            //根据考核方案对应的流程获取所有流程
            String workflowCache = this.getView().getPageCache().get(WORKFLOW);
            long perfWorkFlowId = Long.parseLong(workflowCache);
            PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = new PerfWorkFlowDomainService();
            DynamicObject workFlowDynObj = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(perfWorkFlowId);
            DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("flowentry");
            long workflowId = 0;
            // The combo holds a flow version id. The matching flowentry row gives the flow id, so
            // the filters match records stored with either id.
            if (workflowvId != 0) {
                DynamicObject flow = workEntryEntity.stream().filter(flowentryObj -> flowentryObj.getLong("flowvid") == workflowvId).findFirst().orElse(null);
                workflowId = flow.getLong("flowid");
            }
            //获取考核活动
            long activityId = (long) this.getView().getFormShowParameter().getCustomParam("activityId");
            HRBaseServiceHelper HrBaseServiceHelper = new HRBaseServiceHelper("epa_actevalobj");
            QFilter targetworkFlowQFilter = null;
            QFilter evalworkFlowQFilter = null;
            if (workflowvId != 0 && workflowId != 0) {
                 targetworkFlowQFilter = new QFilter("formulateflow", "in", new long[]{workflowId, workflowvId});
                 evalworkFlowQFilter = new QFilter("evalflow", "in", new long[]{workflowId, workflowvId});
            }
            QFilter activityQFilter = new QFilter("activity", "=", activityId);
            // The base check locks the grids for every activity key. It matches records with
            // assessstaus 20 or 30, evalfinishtype other than 30 and 40, assessnode 0, and
            // formulateflow equal to one of the two ids.
            QFilter assessstausQFilter = new QFilter("assessstaus", "in", new String[]{"20", "30"});
            QFilter finishtypeQFilter = new QFilter("evalfinishtype", "not in", new String[]{"30", "40"});
            Boolean isEditPermiss = Boolean.TRUE;
            QFilter assessnodeQFilter = new QFilter("assessnode", "=", 0);
            DynamicObject[] finishObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter, targetworkFlowQFilter, assessstausQFilter, finishtypeQFilter, assessnodeQFilter});
            if (!HRObjectUtils.isEmpty(finishObj) && finishObj.length > 0) {
                isEditPermiss = Boolean.FALSE;
            }
            // Key "4" adds the same check on evalflow and a second one for assessnode 4 or 8. Key
            // "8" checks assessnode 0 or 8 for the activity with no flow filter. Key "1" checks
            // formulateflow with assessnode 1, 4 or 8.
            if ("4".equals(this.getView().getPageCache().get(LAST_SELECT_ACT_ROW))) {
                finishObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter, evalworkFlowQFilter, assessstausQFilter, finishtypeQFilter, assessnodeQFilter});
                if (!HRObjectUtils.isEmpty(finishObj) && finishObj.length > 0) {
                    isEditPermiss = Boolean.FALSE;
                }
                assessnodeQFilter = new QFilter("assessnode", "in", new int[]{4, 8});
                DynamicObject[] evalObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter, evalworkFlowQFilter, assessnodeQFilter, finishtypeQFilter, assessstausQFilter});
                if (!HRObjectUtils.isEmpty(evalObj) && evalObj.length > 0) {
                    isEditPermiss = Boolean.FALSE;
                }
            } else if ("8".equals(this.getView().getPageCache().get(LAST_SELECT_ACT_ROW))) {
                assessnodeQFilter = new QFilter("assessnode", "in", new int[]{0, 8});
                DynamicObject[] confirmObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter, assessstausQFilter, assessnodeQFilter});
                if (!HRObjectUtils.isEmpty(confirmObj) && confirmObj.length > 0) {
                    isEditPermiss = Boolean.FALSE;
                }
            }  else if ("1".equals(this.getView().getPageCache().get(LAST_SELECT_ACT_ROW))) {
                assessnodeQFilter = new QFilter("assessnode", "in", new int[]{1,4,8});
                DynamicObject[] formulateObjObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter, targetworkFlowQFilter, assessnodeQFilter, assessstausQFilter});
                if (!HRObjectUtils.isEmpty(formulateObjObj) && formulateObjObj.length > 0) {
                    isEditPermiss = Boolean.FALSE;
                }
            }
            //点击完成考核时不按这些条件，直接可编辑
            if(isFinishAct){
                // Finish assessment stays editable whatever the checks above found.
                this.getView().setEnable(Boolean.TRUE, new String[]{"contentareaentry"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"contentfieldentry"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"scopeareaentry"});
            }else if (!isEditPermiss) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"contentareaentry"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"contentfieldentry"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"scopeareaentry"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"contentareaentry"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"contentfieldentry"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"scopeareaentry"});
            }
            //查看状态下不可编辑
            String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
            // VIEW status overrides every earlier decision.
            if (!HRObjectUtils.isEmpty(status) && OperationStatus.VIEW.toString().equals(status)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"contentareaentry"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"contentfieldentry"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"scopeareaentry"});
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // For btnquit with operateType "workFlow", the grandparent's page cache gets "btnquit"
        // under its own page id, and the great-grandparent runs cancelchange before this form
        // closes. The close still passes through beforeClosed. For donothing_savepermission with
        // operateType "cardPage", the parent's page cache gets permconfigchange set to "true".
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        String operateType =(String)this.getView().getFormShowParameter().getCustomParam("operateType");
        switch(key) {
            case OP_BTNQUIT:
                if (HRStringUtils.equals(FROM_WORKFLOW, operateType)) {
                    //记录返回按钮并通知上级页面取消变更
                    this.getView().getParentView().getParentView().getPageCache().put(this.getView().getParentView().getParentView().getPageId(), OP_BTNQUIT);
                    this.getView().getParentView().getParentView().getParentView().invokeOperation(CANCEL_CHANGE);
                }
                this.getView().close();
                break;
            case OP_SAVEPERM:
                //标记权限配置已变更
                if (HRStringUtils.equals(FROM_CARDPAGE, operateType)) {
                        this.getView().getParentView().getPageCache().put("permconfigchange",  "true");
                }
                break;
            default:
                break;
        }

    }
    /**
     * Applies the preset column width and resize mode to both the area grid and the field grid.
     */
    private void setColumnFit() {
        Map<String, Object> map = new HashMap<>(16);
        map.put("columnWidthStyle", "preset");
        map.put("columnResizeMode", "preset");
        this.getView().updateControlMetadata("contentareaentry", map);
        this.getView().updateControlMetadata("contentfieldentry", map);
    }
}
