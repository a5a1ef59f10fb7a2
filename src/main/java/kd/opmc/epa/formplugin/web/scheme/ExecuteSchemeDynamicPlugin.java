/*
 * Builds a card-style page of the execution plans under one assessment scheme. Cards are grouped
 * either by time tag or by object scope, and each group is shown as an embedded child form. The
 * scheme id and cycle type come from this form's show-parameter custom params. The search text and
 * the combo choice are kept in the page cache, so binding, searching and combo changes all rebuild
 * the same layout through initData and then addCardPanel. Toolbar operations open modal forms for
 * single add, batch add or permission setting, and their close callbacks refresh the cards.
 * setTipsContent compares the number of existing plans with the capacity (period count × scope
 * count) to update the tip label and enable or disable batch add.
 */
package kd.opmc.epa.formplugin.web.scheme;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;
import kd.opmc.epa.formplugin.web.utils.SchemeStatusValidateUtils;
import kd.opmc.epa.formplugin.web.utils.TimeTagUtil;

/**
 * 执行计划-动态表单插件
 */
public class ExecuteSchemeDynamicPlugin extends HRDataBaseEdit implements SearchEnterListener {

    /**
     * Maps a cycle-type number to a letter that the counting switches turn into a plan count per
     * cycle: Y adds 1, H adds 2, Q adds 4 and M adds 12. Only these four numbers are keyed.
     */
    private final Map<String, String> TAG_MAP = ImmutableBiMap.<String, String> builder()
        .put("1010_S", "Y")
        .put("1020_S", "H")
        .put("1030_S", "Q")
        .put("1040_S", "M")
        .build();

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin on the "searchap" control so that pressing Enter there calls
        // search.
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void search(SearchEnterEvent event) {
        String text = event.getText();
        // Caches the text so that afterBindData and propertyChanged rebuild with the same filter.
        // Without the cache, a rebind would drop the user's search.
        getView().getPageCache().put("searchText", text);
        this.initData(text);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //重新初始化数据
        String searchText = getView().getPageCache().get("searchText");
        // Before any search has run, nothing is cached, so the text is null; initData passes it
        // unchanged to queryListBySchemeId.
        this.initData(searchText);

        //添加 提示内容
        setTipsContent();

        //设置是否可见
        setVisible();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only a change of the combovalue field, which picks the grouping mode, triggers a
        // rebuild.
        if ("combovalue".equals(fieldKey)) {
            String searchText = getView().getPageCache().get("searchText");
            String combo = (String) this.getModel().getValue("combovalue");
            // The combo is written to the cache before initData runs, because initData prefers the
            // cached value over the model.
            getView().getPageCache().put("combovalue", combo);
            this.initData(searchText);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 校验方案状态
        SchemeStatusValidateUtils.checkSchemeStatusValidate(args, this.getView());

        // The operate key tells this check apart from other operations; schemeId is read only for
        // the permission batch.
        FormOperate source = (FormOperate)args.getSource();
        if (HRStringUtils.equals(source.getOperateKey(), "permissionbatch")) {
            Long schemeId = (Long)getView().getFormShowParameter().getCustomParam("schemeId");
            // 没数据,不可批量设置动态权限
            ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
            // An empty search text is passed so that the query checks whether the scheme has any
            // plan at all, not just matching ones.
            DynamicObject[] executeScheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId, "");
            if (ObjectUtils.isEmpty(executeScheme)) {
                getView().showErrorNotification(ResManager.loadKDString("请先新增“考核周期与执行计划”，再批量设置权限。", "ExecuteSchemeDynamicPlugin_0", "opmc-epa-formplugin", new Object[] {}));
                // Cancelling here also stops afterDoOperation from running the permissionbatch
                // branch.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Long schemeId = (Long)getView().getFormShowParameter().getCustomParam("schemeId");
        // Every handled case returns, so only unmatched operation keys reach the default refresh.
        switch (args.getOperateKey()) {
            case "addscheme":
                addShowForm("epa_executescheme", OperationStatus.ADDNEW);
                return;
            case "addbatch":
                batchAdd(schemeId);
                return;
            case "permissionbatch":{
                ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
                DynamicObject[] executeScheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId, null);
                if(ObjectUtils.isEmpty(executeScheme)){
                    return;
                }
                // 按考核表工作流分组
                Map<String, List<DynamicObject>> map =
                    Arrays.stream(executeScheme).collect(Collectors.groupingBy(
                        scheme -> scheme.getLong("assessform.id") + "-" + scheme.getLong("perfworkflow.id")));
                if (ObjectUtils.isEmpty(map)) {
                    return;
                }
                // Only when exactly one plan exists does the code open the permission page
                // directly in non-batch mode. Several plans, even if they share one form/workflow
                // pair, go through the batch selection modal.
                if ((map.size() == 1) && (executeScheme.length == 1)) {
                    // 打开动态权限维护界面
                    Map<String, Object> returnDate = Maps.newHashMap();
                    returnDate.put("executeschemeId", executeScheme[0].getString("id"));
                    // 用于判断是否批量设置
                    returnDate.put("BATCH_SETTING",false);
                    // In non-batch mode, showPermissionBatch never reads exeIdsNNames; only the
                    // executeschemeId and BATCH_SETTING values are used.
                    returnDate.put("exeIdsNNames",getPageCache().get("currentSelectMap"));
                    showPermissionBatch(returnDate);
                } else {
                    // The modal returns its choice through the "permissionbatch" close callback,
                    // which forwards it to showPermissionBatch.
                    permissionBatch(schemeId);
                }
                return;
            }
            default:
                // Rebuilds with an empty search text, so the cached search filter is not applied
                // on this path.
                initData("");
        }
    }

    /**
     * 批量设置动态权限
     * @param schemeId 方案id
     */
    private void permissionBatch(Long schemeId){
        // Opens the batch selection modal with the scheme id. When it closes with data,
        // closedCallBack routes that data to showPermissionBatch, which opens the permission page.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_permissionbatch");
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "permissionbatch"));
        getView().showForm(showParameter);
    }

    /**
     * Checks capacity before opening the batch add form. For example, period rows of Q and M give
     * 4 + 12 = 16 slots per scope, and 3 scopes give allSize 48. If 48 or more plans already
     * exist, an error is shown; otherwise epa_executescheme_add opens in EDIT status.
     */
    private void batchAdd(Long schemeId) {
        AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = new AssessSchemeApplicationService();
        DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne(
            "cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name",
            schemeId);
        DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");
        // When the scheme has no period configuration rows, the code builds one in-memory entry
        // that carries the scheme's own cycletype. The count then still reflects the main cycle.
        if (periodconfentity.size() == 0) {
            periodconfentity = new DynamicObjectCollection();
            DynamicObject periodconf =
                ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype", scheme.get("cycletype"));
            periodconfentity.add(periodconf);
        }

        // 所有可创建的数量
        int timeTagCount = 0;
        for (DynamicObject data : periodconfentity) {
            String cycle = TAG_MAP.get(data.getString("pcycletype.number"));
            switch (cycle) {
                case "Y":
                    timeTagCount += 1;
                    break;
                case "H":
                    timeTagCount += 2;
                    break;
                case "Q":
                    timeTagCount += 4;
                    break;
                case "M":
                    timeTagCount += 12;
                    break;
                default:
                    break;
            }
        }

        ObjectScopeApplicationService OBJECT_SCOPE_APPLICATION_SERVICE = new ObjectScopeApplicationService();
        DynamicObject[] objectScopes = OBJECT_SCOPE_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
        ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
        DynamicObject[] datas = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId, null);
        int allSize = timeTagCount * objectScopes.length;
        // This compares the total plan count with the capacity; it does not check which scope or
        // which period is covered.
        boolean allDatas = datas.length >= allSize;

        if (allDatas) {
            this.getView().showErrorNotification(ResManager.loadKDString("评估对象范围的考核执行计划已全部生成，无需再次新增", "ExecuteSchemeDynamicPlugin_1", "opmc-epa-formplugin", new Object[] {}));
        } else {
            addShowForm("epa_executescheme_add", OperationStatus.EDIT);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only non-null return data is handled, so a child form closed without returning data
        // changes nothing here.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        if (returnData != null) {
            switch (actionId) {
                case "epa_executescheme":
                case "epa_executescheme_add": {
                    String searchText = getView().getPageCache().get("searchText");
                    this.initData(searchText);
                    if (returnData instanceof Map) {
                        // The return map is expected to hold Integer values under "success" and
                        // "all"; only success is shown. Appending "" turns it into a string, so
                        // MessageFormat does not apply number grouping (1200 shows as 1200, not
                        // 1,200).
                        Integer success = (Integer)((Map)returnData).get("success");
                        Integer all = (Integer)((Map)returnData).get("all");
                        String message =
                            MessageFormat.format(ResManager.loadKDString("成功新增考核执行计划个数：{0}。", "ExecuteSchemeDynamicPlugin_2", "opmc-epa-formplugin", new Object[] {}), success + "");
                        getView().showSuccessNotification(message);
                    }
                    //添加 提示内容
                    setTipsContent();
                    return;
                }
                case "permissionbatch":{
                    showPermissionBatch(returnData);
                    // Returning here skips the initData("") call at the end of the method.
                    return;
                }
                default:
                    break;
            }
            // Reached for unknown action ids. It rebuilds the cards
            // with an empty search text.
            this.initData("");
        }
    }

    /**
     * Expects a Map whose executeschemeId is a String and whose BATCH_SETTING is a Boolean. The
     * page id joins this page's id with the plan id, so the same plan always gets the same page
     * id.
     */
    private void showPermissionBatch(Object returnData) {
        Map<String, Object> returnDataMap = (Map<String, Object>)returnData;
        String executeschemeId = (String)returnDataMap.get("executeschemeId");
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_batch_permissionset");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setPageId(getPageCache().getPageId() + String.valueOf(executeschemeId));
        baseShowParameter.setCustomParam("executeschemeId", executeschemeId);
        Boolean isBatch = (Boolean)returnDataMap.get("BATCH_SETTING");
        baseShowParameter.setCustomParam("BATCH_SETTING",isBatch);
        // In non-batch mode, the code loads the plan and then the epa_dynamicpermission record
        // with bindtype "1" that is bound to this plan and to its assessment form and workflow.
        // That record's id is passed as processpermsetting, and the plan name is passed as
        // locknumber.
        if (!isBatch) {
            ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
            DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryBySchemeId(Long.valueOf(executeschemeId));
            QFilter excutescheme = new QFilter("excutescheme","=",Long.valueOf(executeschemeId));
            QFilter assessform = new QFilter("assessform","=",executescheme.getLong("assessform.id"));
            QFilter perfworkflow = new QFilter("perfworkflow","=",executescheme.getLong("perfworkflow.id"));
            QFilter bindtype = new QFilter("bindtype","=","1");
            // loadSingle selects only the id field, which is the only value read from the result.
            DynamicObject permissionObj = BusinessDataServiceHelper.loadSingle("epa_dynamicpermission","id",new QFilter[] {excutescheme,assessform,perfworkflow,bindtype});
            baseShowParameter.setCustomParam("processpermsetting",permissionObj.getLong("id"));
            baseShowParameter.setCustomParam("locknumber",executescheme.getString("name"));
        } else {
            // In batch mode, the selection map and card name come from the modal's return data and
            // are forwarded unchanged.
            baseShowParameter.setCustomParam("currentSelectMap",returnDataMap.get("exeIdsNNames"));
            baseShowParameter.setCustomParam("schemeCardName",returnDataMap.get("schemeCardName"));
        }
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Loads the scheme's plans filtered by the search text and chooses a grouping: combo "1"
     * groups by time tag, any other value groups by object scope. Each group is keyed by name, and
     * the result goes to addCardPanel.
     */
    private void initData(final String searchText) {
        Long schemeId = (Long)getView().getFormShowParameter().getCustomParam("schemeId");
        ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();

        // 评估方案下所有的数据
        DynamicObject[] datas = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId, searchText);
        Map<String, List<DynamicObject>> map = null;
        DynamicObject[] dys = null;
        String comboCache = getView().getPageCache().get("combovalue");
        String combo;
        // On first load nothing is cached, so the model's current combo value is used and then
        // cached. A cached value is written back to the model and the view so the field shows it.
        if (comboCache == null) {
            combo = (String)this.getModel().getValue("combovalue");
        } else {
            combo = comboCache;
            this.getModel().setValue("combovalue", combo);
            this.getView().updateView("combovalue");
        }
        getView().getPageCache().put("combovalue", combo);
        if ("1".equals(combo)) {
            // 按时间标识
            Long cycleType = (Long)getView().getFormShowParameter().getCustomParam("cycletype");
            List<DynamicObject> timeTagRange;

            // The time-tag range is worked out from the scheme id and the cycletype custom param.
            timeTagRange = TimeTagUtil.getTimeTagRange(schemeId, cycleType);
            dys = timeTagRange.toArray(new DynamicObject[0]);
            map = Arrays.stream(datas)
                .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("timetag").getString("name")));
        } else {
            // 按评估对象范围
            ObjectScopeApplicationService OBJECT_SCOPE_APPLICATION_SERVICE = new ObjectScopeApplicationService();
            dys = OBJECT_SCOPE_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
            // Plans are grouped by scope name, and addCardPanel looks each card up by scope name.
            // Two scopes with the same name would therefore share one list.
            map = Arrays.stream(datas)
                .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("assessscope").getString("name")));
        }
        addCardPanel(map, dys, combo, searchText);
    }

    /**
     * Builds a column flex container, "schemepanel", with one child panel per card. Each child
     * hosts an embedded form opened InContainer, targeting that panel's key, and the container
     * metadata is then pushed to the client. org and adminorg are read from the parent view's
     * model, so this page must sit inside a parent that has those fields.
     */
    private void addCardPanel(Map<String, List<DynamicObject>> map, DynamicObject[] dys, String combo,
        String searchText) {
        Long schemeId = (Long)getView().getFormShowParameter().getCustomParam("schemeId");
        AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = new AssessSchemeApplicationService();
        DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne(
            "cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name",
            schemeId);
        DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");
        // rows is the number of periods per scope. It sets the height of each scope card.
        int rows = this.getRows(scheme, periodconfentity);
        FlexPanelAp contentap = new HRFlexPanelAp.Builder("schemepanel").setDirection("column")
            .setAlignItems("stretch")
            .setJustifyContent("flex-start")
            .setWrap(false)
            .setGrow(1)
            .setShrink(1)
            .setOverflow("visible")
            .build();
        List<FlexPanelAp> controls = new ArrayList<FlexPanelAp>(10);
        DynamicObject orgDyn = (DynamicObject)getView().getParentView().getModel().getValue("org");
        DynamicObject adminOrgDyn = (DynamicObject)getView().getParentView().getModel().getValue("adminorg");
        ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
        if ("1".equals(combo)) {
            ObjectScopeApplicationService OBJECT_SCOPE_APPLICATION_SERVICE = new ObjectScopeApplicationService();
            // 如果是按时间标记过滤 行高根据评估对象范围数量动态获取
            DynamicObject[] objects = OBJECT_SCOPE_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
            List<Long> assess = Arrays.stream(objects).map(data -> data.getLong("id")).collect(Collectors.toList());
            QFilter[] filters = {new QFilter("assessscope.id", "in", assess)};
            int count = EXECUTE_SCHEME_APPLICATION_SERVICE.count(filters);

            // Allows 38px per plan plus three rows. For example, 10 plans give 38 × 13 = 494px.
            int gridHeight = 38 * (count + 3);
            FlexPanelAp cardAp = new HRFlexPanelAp.Builder("").setGrow(1).setHeight(gridHeight + "px").setShrink(1)
                .build();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_excutescheme_time");
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(cardAp.getKey());
            showParameter.setCustomParam("schemeId", schemeId);
            showParameter.setCustomParam("org", orgDyn.getLong("id"));
            showParameter.setCustomParam("adminorg", adminOrgDyn.getLong("id"));
            showParameter.setCustomParam("searchtext", searchText);
            // The time-tag form gets no close callback, so closing it does not trigger a refresh
            // here.
            this.getView().showForm(showParameter);
            controls.add(cardAp);
        } else {
            for (int i = 0; i < dys.length; i++) {
                QFilter[] filters = {new QFilter("assessscope.id", "=", dys[i].getLong("id"))};
                // Counts the plans that belong to this scope only.
                int count = EXECUTE_SCHEME_APPLICATION_SERVICE.count(filters);
                // 根据明细计划数确定高度
                FlexPanelAp cardAp = new HRFlexPanelAp.Builder("cardap" + dys[i].getLong("id")).build();

                // Only scopes that have plans get a fixed height, based on the period count rather
                // than the plan count. For example, rows 16 gives 39 × 19 = 741px. Scopes without
                // plans keep the builder's default size.
                if (count > 0) {
                    int height = 39;
                    cardAp = new HRFlexPanelAp.Builder("cardap" + dys[i].getLong("id"))
                        .setHeight(height * (rows + 3) + "px").build();
                }

                controls.add(cardAp);

                String name = dys[i].getString("name");
                List<DynamicObject> datas = map.get(name);
                // Plan ids are sorted by the time tag number as a string, so the ordering is
                // lexicographic.
                List<Long> ids = ObjectUtils.isEmpty(datas) ? new ArrayList<Long>(10)
                    : datas.stream()
                    .sorted(Comparator.comparing(dy -> dy.getDynamicObject("timetag").getString("number")))
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_excutescheme_entry");
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey(cardAp.getKey());
                showParameter.setCustomParam("schemeId", schemeId);
                showParameter.setCustomParam("objectscope", dys[i].getLong("id"));
                showParameter.setCustomParam("org", orgDyn.getLong("id"));
                showParameter.setCustomParam("adminorg", adminOrgDyn.getLong("id"));
                showParameter.setCustomParam("ids", ids);
                showParameter.setCustomParam("name", name);
                showParameter.setCustomParam("searchtext", searchText);
                // When an entry card closes, it reports through the "epa_executescheme" action,
                // which closedCallBack uses to refresh the cards and tips.
                showParameter.setCloseCallBack(new CloseCallBack(this, "epa_executescheme"));
                this.getView().showForm(showParameter);
            }
        }
        contentap.getItems().addAll(controls);

        // Replaces the client metadata of schemepanel with the newly built children, so the
        // previous cards are discarded on every rebuild.
        this.getView().updateControlMetadata(contentap.getKey(), contentap.createControl());

    }

    /**
     * Uses the same letter-to-count rule as TAG_MAP. With no period rows, the scheme's own
     * cycletype sets rows directly; otherwise the counts of all rows are summed. For example, rows
     * H and Q give 2 + 4 = 6.
     */
    private int getRows(DynamicObject scheme, DynamicObjectCollection periodconfentity) {
        int rows = 0;
        Map<String, String> tag_map = ImmutableBiMap.<String, String> builder()
            .put("1010_S", "Y")
            .put("1020_S", "H")
            .put("1030_S", "Q")
            .put("1040_S", "M")
            .build();
        if (periodconfentity.size() == 0) {
            String number = tag_map.get(scheme.getString("cycletype.number"));
            switch (number) {
                case "Y":
                    rows = 1;
                    break;
                case "H":
                    rows = 2;
                    break;
                case "Q":
                    rows = 4;
                    break;
                case "M":
                    rows = 12;
                    break;
                default:
                    break;
            }
        } else {
            for (DynamicObject dyn : periodconfentity) {
                String number = tag_map.get(dyn.getString("pcycletype.number"));
                switch (number) {
                    case "Y":
                        rows += 1;
                        break;
                    case "H":
                        rows += 2;
                        break;
                    case "Q":
                        rows += 4;
                        break;
                    case "M":
                        rows += 12;
                        break;
                    default:
                        break;
                }
            }
        }
        return rows;
    }

    /**
     * Only epa_executescheme uses BaseShowParameter; other forms use a plain FormShowParameter.
     * Both open modally with the scheme, org, adminorg and cycletype, and report back through the
     * "epa_executescheme" callback.
     */
    private void addShowForm(String formId, OperationStatus status) {
        Long schemeId = (Long)getView().getFormShowParameter().getCustomParam("schemeId");
        Long cycleType = (Long)getView().getFormShowParameter().getCustomParam("cycletype");

        FormShowParameter showParameter =
            "epa_executescheme".equals(formId) ? new BaseShowParameter() : new FormShowParameter();
        DynamicObject orgDyn = (DynamicObject)this.getView().getParentView().getModel().getValue("org");
        DynamicObject adminOrgDyn = (DynamicObject)this.getView().getParentView().getModel().getValue("adminorg");

        showParameter.setFormId(formId);
        showParameter.setStatus(status);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setCustomParam("org", orgDyn.getLong("id"));
        showParameter.setCustomParam("adminorg", adminOrgDyn.getLong("id"));
        showParameter.setCustomParam("cycletype", cycleType);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_executescheme"));

        // 新增修改时,回显items分组标签信息
        String subViewId = this.getView().getPageCache().get("currentOperationSubview");
        // When a subview id is cached, that subview's card tag params are copied so the add form
        // can show the same group. The cache entry is then removed so a later add does not reuse
        // it.
        if (!StringUtils.isEmpty(subViewId)) {
            IFormView view = this.getView().getView(subViewId);
            showParameter.setCustomParam("cardShowTag", view.getFormShowParameter().getCustomParam("cardShowTag"));
            showParameter.setCustomParam("cardShowTagId",
                view.getFormShowParameter().getCustomParam("cardShowTagId"));
            this.getView().getPageCache().remove("currentOperationSubview");
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 生成提示内容
     */
    private void setTipsContent() {
        // Computes the capacity the same way batchAdd does and shows existing/total in the
        // "content" label. Batch add is enabled only while the scheme is below capacity, and a
        // different background value is set on flexpanelap41 for the full and pending states.
        Long schemeId = (Long)getView().getFormShowParameter().getCustomParam("schemeId");
        AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = new AssessSchemeApplicationService();
        DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne(
            "cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name",
            schemeId);
        DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");
        if (periodconfentity.size() == 0) {
            periodconfentity = new DynamicObjectCollection();
            DynamicObject periodconf =
                ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype", scheme.get("cycletype"));
            periodconfentity.add(periodconf);
        }

        // 所有可创建的数量
        int timeTagCount = 0;
        for (DynamicObject data : periodconfentity) {
            String cycle = TAG_MAP.get(data.getString("pcycletype.number"));
            switch (cycle) {
                case "Y":
                    timeTagCount += 1;
                    break;
                case "H":
                    timeTagCount += 2;
                    break;
                case "Q":
                    timeTagCount += 4;
                    break;
                case "M":
                    timeTagCount += 12;
                    break;
                default:
                    break;
            }
        }

        ObjectScopeApplicationService OBJECT_SCOPE_APPLICATION_SERVICE = new ObjectScopeApplicationService();
        DynamicObject[] objectScopes = OBJECT_SCOPE_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
        ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
        DynamicObject[] datas = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId, null);
        int allSize = timeTagCount * objectScopes.length;
        int initSize = 0;
        String message = "";
        // When there are no plans, initSize stays 0 and the pending message shows 0/allSize. For
        // example, 5 plans against a capacity of 16 show 5/16.
        if (!ObjectUtils.isEmpty(datas) && datas.length > 0) {
            boolean allDatas = datas.length >= allSize;
            initSize = datas.length;
            if (allDatas) {
                // 明细计划全部新增完成：（已新增个数/应新增个数）
                message = MessageFormat.format(ResManager.loadKDString("明细计划全部新增完成：（{0}/{1}）。", "ExecuteSchemeDynamicPlugin_3", "opmc-epa-formplugin", new Object[] {}), initSize, allSize + "");
                // Disabling addbatch once the scheme is full keeps the batch add button from being
                // used again.
                getView().setEnable(Boolean.FALSE, "addbatch");
                Map<String, Object> bcstyle = new HashMap<>(16);
                bcstyle.put("bc", "#DCFAE4");
                // The "bc" key in the metadata map sets the panel's background.
                getView().updateControlMetadata("flexpanelap41", bcstyle);
            } else {
                message = MessageFormat.format(ResManager.loadKDString("明细计划待新增：（{0}/{1}）。", "ExecuteSchemeDynamicPlugin_4", "opmc-epa-formplugin", new Object[] {}), initSize, allSize + "");
                getView().setEnable(Boolean.TRUE, "addbatch");
                Map<String, Object> bcstyle = new HashMap<>(16);
                bcstyle.put("bc", "#FFF1D4");
                getView().updateControlMetadata("flexpanelap41", bcstyle);
            }
        } else {
            message = MessageFormat.format(ResManager.loadKDString("明细计划待新增：（{0}/{1}）。", "ExecuteSchemeDynamicPlugin_4", "opmc-epa-formplugin", new Object[] {}), initSize, allSize + "");
            getView().setEnable(Boolean.TRUE, "addbatch");
            Map<String, Object> bcstyle = new HashMap<>(16);
            bcstyle.put("bc", "#FFF1D4");
            getView().updateControlMetadata("flexpanelap41", bcstyle);
        }

        Label resultLab = this.getControl("content");
        resultLab.setText(message);
        // Both the panel and the label are refreshed so the new style and text reach the client.
        getView().updateView("flexpanelap41");
        getView().updateView("content");
    }

    /**
     * Hides the permissionbatch button when the current user fails the permission check on
     * epa_scheme in app epa. Nothing in this class shows the button again.
     */
    private void setVisible() {
        // 当前用户是否拥有修改方案的权限，没有则隐藏"批量设置权限"
        long currUserId = RequestContext.get().getCurrUserId();
        boolean hasModeifyPermission =
            PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_scheme", "4715a0df000000ac");
        if (!hasModeifyPermission) {
            getView().setVisible(false, "permissionbatch");
        }

    }

}
