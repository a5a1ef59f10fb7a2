/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: an open
 * form. open() reads the form's metadata file, makes the view (list, bill or plain form), its data
 * model and its plug-ins, and runs the life cycle: initialize, registerListener, preOpenForm,
 * loadCustomControlMetas, afterCreateNewData or afterLoadData, beforeBindData, afterBindData. User
 * actions (click, itemClick, setValue, invokeOperation, answerConfirm, close, custom control events)
 * fire the plug-in events. What the form shows is recorded: notifications and messages, confirms waiting for an
 * answer, visibility and enabled state per key, control metadata, title, forms opened, data
 * returned.
 */
package kd.bos.mvc.form;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.JavaBeanSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.expt.core.HRExportRunner;

public class FormView implements IFormView {
    /** Writes a bean with its class, so that it reads back as itself. */
    private static final SerializeConfig BEAN_CLASS_WRITTEN = new SerializeConfig() {
        @Override
        public ObjectSerializer getObjectWriter(Class<?> clazz) {
            if (super.getObjectWriter(clazz) instanceof JavaBeanSerializer) {
                config(clazz, SerializerFeature.WriteClassName, true);
            }
            return super.getObjectWriter(clazz);
        }
    };
    private static final List<String> STORE_OPS = Arrays.asList("save", "submit", "unsubmit", "audit",
            "unaudit", "delete", "enable", "disable");

    private FormShowParameter formShowParameter;
    private JSONObject meta;
    private IDataModel model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetas = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<String> opened = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private final Map<EntryGrid, Integer> clientRowClicks = new LinkedHashMap<>();
    private final Map<String, String> fieldEntry = new HashMap<>();
    private final Set<String> running = new HashSet<>();
    private String title;
    private Object returnData;
    private boolean closed;

    /** A confirm or message box waiting for its answer. */
    public static class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
            this.message = message;
            this.options = options;
            this.listener = listener;
        }

        @Override
        public String toString() {
            return message + " [" + options + "]";
        }
    }

    /** Opens a form as its show parameter says (a list on a number without metadata, e.g. bos_list: its bill form's); the view comes back closed if preOpenForm cancelled it. */
    public static FormView open(FormShowParameter parameter) {
        if (parameter.getFormId() == null && parameter instanceof ListShowParameter) {
            parameter.setFormId(((ListShowParameter) parameter).getBillFormId());
        }
        // custom parameters reach the form as the host sends them, as JSON: a whole number that fits an
        // int comes back an Integer, a larger one a Long, a list or array a JSON array, a map a JSON object,
        // a bean (in them too) itself, its class written with it
        Map<String, Object> sent = JSON.parseObject(JSON.toJSONString(parameter.getCustomParams(), BEAN_CLASS_WRITTEN,
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect), Feature.SupportAutoType);
        parameter.getCustomParams().clear();
        parameter.getCustomParams().putAll(sent);
        JSONObject meta = FormMetadataCache.getFormMeta(parameter.getFormId());
        if (meta.isEmpty() && parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            meta = FormMetadataCache.getFormMeta(((ListShowParameter) parameter).getBillFormId());
        }
        String type = meta.getString("type");
        FormView view = "list".equals(type) || parameter instanceof ListShowParameter ? new ListView()
                : "bill".equals(type) || "base".equals(type) || parameter instanceof BaseShowParameter ? new BaseView()
                : new FormView();
        view.init(parameter, meta);
        SessionManager.getCurrent().put(view);
        view.startUp();
        return view;
    }

    protected void init(FormShowParameter parameter, JSONObject meta) {
        this.formShowParameter = parameter;
        this.meta = meta;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (parameter.getCaption() == null) {
            parameter.setCaption(meta.getString("caption"));
        }
        title = parameter.getCaption();
        List<IDataModelListener> listeners = new ArrayList<>();
        JSONObject entityMeta = FormMetadataCache.getFormMeta(getEntityId());
        JSONObject entries = entityMeta.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                for (Object field : entries.getJSONArray(entry)) {
                    fieldEntry.put((String) field, entry);
                }
            }
        }
        Map<String, String> refs = new HashMap<>();
        JSONObject refMeta = entityMeta.getJSONObject("refs");
        if (refMeta != null) {
            for (String field : refMeta.keySet()) {
                refs.put(field, refMeta.getString(field));
            }
        }
        model = createModel(fieldEntry, refs, listeners);
        // no field is filled from a custom parameter of its name, but for the header fields the form
        // file names under "paramfields": a setting of that form, where its plug-in reads the field
        // before any of its own code sets it
        JSONArray paramFields = meta.getJSONArray("paramfields");
        for (int i = 0; paramFields != null && i < paramFields.size(); i++) {
            Object value = parameter.getCustomParams().get(paramFields.getString(i));
            if (value != null) {
                model.initValue(paramFields.getString(i), value);
            }
        }
        // a list (or look-up) of an entity whose metadata is its bill form's runs no bill plug-ins
        JSONArray names = this instanceof ListView && meta.containsKey("type") && !"list".equals(meta.getString("type"))
                ? null : meta.getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            try {
                Object made = Class.forName(names.getString(i)).newInstance();
                if (!(made instanceof IFormPlugin)) {
                    // an import plug-in of the entity: the import runs it, not the form
                    continue;
                }
                IFormPlugin plugin = (IFormPlugin) made;
                plugin.setView(this);
                plugins.add(plugin);
                if (plugin instanceof IDataModelListener) {
                    listeners.add((IDataModelListener) plugin);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make plug-in " + names.getString(i), e);
            }
        }
    }

    protected IDataModel createModel(Map<String, String> fieldEntry, Map<String, String> refs,
            List<IDataModelListener> listeners) {
        return new AbstractFormDataModel(EntityMetadataCache.getDataEntityType(getEntityId()), fieldEntry, refs, listeners);
    }

    protected void startUp() {
        EventObject e = new EventObject(this);
        for (IFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (IFormPlugin plugin : plugins) {
            plugin.registerListener(e);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(formShowParameter);
        for (IFormPlugin plugin : plugins) {
            plugin.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            closed = true;
            SessionManager.getCurrent().remove(getPageId());
            String message = pre.getCancelMessage() == null ? "" : pre.getCancelMessage();
            messages.add("cancelled: " + message);
            if (getParentView() != null && !message.isEmpty()) {
                getParentView().showErrorNotification(message);
            }
            return;
        }
        // a caption set in preOpenForm is the form's title
        title = formShowParameter.getCaption();
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(formShowParameter);
        for (IFormPlugin plugin : plugins) {
            plugin.loadCustomControlMetas(metas);
        }
        for (Map<String, Object> item : metas.getItems()) {
            updateControlMetadata(String.valueOf(item.get("key") != null ? item.get("key") : item.get("id")), item);
        }
        loadData(formShowParameter instanceof BaseShowParameter ? ((BaseShowParameter) formShowParameter).getPkId() : null);
        model.setDataChanged(false);
        bindData();
        runClientCallBacks();
    }

    /**
     * Fires afterCreateNewData on the new data, while the model initializes (values set then fire no
     * propertyChanged); a bill view loads the object of that primary key instead.
     */
    protected void loadData(Object pk) {
        EventObject e = new EventObject(this);
        model.beginInit();
        try {
            // a new object's multi-select base data fields hold no rows
            JSONObject kinds = meta.getJSONObject("controls");
            DynamicObject data = model.getDataEntity();
            for (String key : kinds == null ? Collections.<String>emptySet() : kinds.keySet()) {
                if (String.valueOf(kinds.get(key)).endsWith(".MulBasedataEdit") && data.getDataEntityType().getProperty(key) != null
                        && data.get(key) == null) {
                    data.set(key, new MulBasedataDynamicObjectCollection(data.getDataEntityType().getEntryType(key), data));
                }
            }
            for (IFormPlugin plugin : plugins) {
                plugin.afterCreateNewData(e);
            }
        } finally {
            model.endInit();
        }
    }

    protected void bindData() {
        EventObject e = new EventObject(this);
        // values set in beforeBindData fire no propertyChanged yet; those set from afterBindData on do
        model.beginInit();
        try {
            for (IFormPlugin plugin : plugins) {
                plugin.beforeBindData(e);
            }
        } finally {
            model.endInit();
        }
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof EntryGrid) {
                ((EntryGrid) control).fireDataBind();
            }
        }
        for (IFormPlugin plugin : plugins) {
            plugin.afterBindData(e);
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public JSONObject getMeta() {
        return meta;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public String getFormId() {
        return formShowParameter.getFormId();
    }

    @Override
    public String getEntityId() {
        String entity = meta.getString("entity");
        return entity == null ? getFormId() : entity;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The show parameter is kept with the view already. */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return SessionManager.getCurrent().getView(formShowParameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /**
     * The control of that key, made once: the class the metadata's controls name, else Control;
     * none (null) for a key the controls map to null, a control the form does not have.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            JSONObject classes = meta.getJSONObject("controls");
            if (classes != null && classes.containsKey(key) && classes.get(key) == null) {
                return null;
            }
            String name = classes == null ? null : classes.getString(key);
            try {
                control = name == null ? new Control() : (Control) Class.forName(name).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make control " + key + " of class " + name, e);
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type.isInstance(clientViewProxy)) {
            return (T) clientViewProxy;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    public ClientViewProxy getClientViewProxy() {
        return clientViewProxy;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + row, value);
        }
    }

    /** Visibility per key as last set (keys never set are not listed). */
    public Map<String, Boolean> getVisible() {
        return visible;
    }

    /** Enabled state per key (key#row for one entry row) as last set. */
    public Map<String, Boolean> getEnable() {
        return enable;
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    @Override
    public void setStatus(OperationStatus status) {
        formShowParameter.setStatus(status);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title == null ? null : title.getLocaleValue();
    }

    public String getTitle() {
        return title;
    }

    /** The view is read directly from the model and the recorded state, so there is nothing to redraw. */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetas.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    public Map<String, Map<String, Object>> getControlMetas() {
        return controlMetas;
    }

    /** A form shown in a container replaces the one this view showed there before. */
    @Override
    public void showForm(FormShowParameter parameter) {
        String target = parameter.getOpenStyle().getShowType() == ShowType.InContainer ? parameter.getOpenStyle().getTargetKey() : null;
        for (String pageId : target == null ? new ArrayList<String>() : new ArrayList<>(opened)) {
            FormView old = (FormView) getView(pageId);
            if (old != null && old.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer
                    && target.equals(old.getFormShowParameter().getOpenStyle().getTargetKey())) {
                // a replaced page is released without calling back its parent
                old.getFormShowParameter().setCloseCallBack(null);
                old.close();
            }
        }
        parameter.setParentPageId(getPageId());
        parameter.setParentFormId(getFormId());
        FormView child = open(parameter);
        opened.add(child.getPageId());
    }

    /** Page ids of the forms this view opened, in order. */
    public List<String> getOpened() {
        return opened;
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** beforeClosed (cancellable), the pages it embeds close, pageRelease, then the parent's closedCallBack with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (IFormPlugin plugin : plugins) {
            plugin.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        closed = true;
        for (String pageId : opened) {
            FormView child = (FormView) getView(pageId);
            if (child != null && child.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer) {
                child.close();
            }
        }
        EventObject e = new EventObject(this);
        for (IFormPlugin plugin : plugins) {
            plugin.pageRelease(e);
        }
        IFormView parent = getParentView();
        SessionManager.getCurrent().remove(getPageId());
        if (parent != null && formShowParameter.getCloseCallBack() != null) {
            formShowParameter.getCloseCallBack().getPlugin().closedCallBack(
                    new ClosedCallBackEvent(this, formShowParameter.getCloseCallBack().getActionId(), returnData));
            if (parent instanceof FormView) {
                ((FormView) parent).runClientCallBacks();
            }
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * beforeDoOperation (cancellable), the operation by its type in the metadata's ops, afterDoOperation;
     * an operation a plug-in invokes again while it runs just runs.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject ops = meta.getJSONObject("ops");
        String type = ops != null && ops.containsKey(operateKey) ? ops.getString(operateKey) : operateKey;
        FormOperate operate = "donothing".equals(type) ? new Donothing()
                : isStoreOperation(type) ? new DefaultEntityOperate() : new FormOperate();
        if (operate instanceof Donothing && this instanceof ListView) {
            ((Donothing) operate).setListFocusRow(((ListView) this).getCurrentSelectedRowInfo());
        }
        operate.setOperateKey(operateKey);
        operate.setType(type);
        operate.setOption(option);
        if (!running.add(operateKey)) {
            // invoked again by a plug-in while it runs: it runs, its events fired once
            return closeAfter(type, doOperation(type, operateKey, option));
        }
        try {
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getSelectedRowsForOperation());
            for (IFormPlugin plugin : plugins) {
                plugin.beforeDoOperation(before);
            }
            OperationResult result = new OperationResult();
            if (before.isCancel()) {
                result.setSuccess(false);
                return result;
            }
            // the operation runs with its option as the plug-ins left it (one may have set another)
            result = doOperation(type, operateKey, operate.getOption());
            // a plug-in closing the form from within another of its operations closes it at once
            boolean nested = running.size() > 1;
            if (nested) {
                closeAfter(type, result);
            }
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
            for (IFormPlugin plugin : plugins) {
                plugin.afterDoOperation(after);
            }
            if (!result.isSuccess() && result.getMessage() != null) {
                showErrorNotification(result.getMessage());
            } else if (result.isSuccess() && result.isShowMessage() && result.getMessage() != null && !result.getMessage().isEmpty()) {
                // the message of a successful operation, unless a plug-in turned it off
                showSuccessNotification(result.getMessage());
            }
            return nested ? result : closeAfter(type, result);
        } finally {
            running.remove(operateKey);
        }
    }

    /** An operation of type close or returndata closes the form once its plug-ins ran (the parent's closedCallBack then gets the data returned). */
    private OperationResult closeAfter(String type, OperationResult result) {
        if (("close".equals(type) || "returndata".equals(type)) && result.isSuccess()) {
            close();
        }
        return result;
    }

    protected static boolean isStoreOperation(String type) {
        return STORE_OPS.contains(type);
    }

    protected ListSelectedRowCollection getSelectedRowsForOperation() {
        return new ListSelectedRowCollection();
    }

    /**
     * Store operations go to the store for this form's data; new, refresh, newentry, deleteentry,
     * export_entrydata_hr and returndata (a dialog's OK: its data to the parent; it closes in
     * closeAfter) act on the view.
     */
    protected OperationResult doOperation(String type, String operateKey, OperateOption option) {
        if (!isStoreOperation(type) && !MemoryStore.operationPlugins(getEntityId(), operateKey).isEmpty()) {
            // an operation of the form's entity that its operation plug-ins do, on the form's data
            return new OperationServiceImpl().invoke(operateKey, type, getEntityId(),
                    Collections.singletonList(model.getDataEntity()), option);
        }
        if (isStoreOperation(type)) {
            OperationResult result = OperationServiceHelper.executeOperate(operateKey, getEntityId(),
                    new DynamicObject[]{model.getDataEntity()}, option);
            if (result.isSuccess()) {
                model.setDataChanged(false);
            }
            return result;
        }
        if ("new".equals(type) || "refresh".equals(type)) {
            Object pk = "refresh".equals(type) ? model.getDataEntity().getPkValue() : null;
            ((AbstractFormDataModel) model).setDataEntity(new DynamicObject(model.getDataEntityType()));
            loadData(pk);
            model.setDataChanged(false);
            bindData();
        } else if ("returndata".equals(type)) {
            returnDataToParent(dialogData());
        } else if ("newentry".equals(type)) {
            model.createNewEntryRow(operationEntry());
        } else if ("export_entrydata_hr".equals(type)) {
            // the HR platform's export of the entry's rows, with the entry's fields, sent as a download
            List<String> fields = new ArrayList<>();
            for (Object field : meta.getJSONObject("entries").getJSONArray(operationEntry())) {
                if (!meta.getJSONObject("entries").containsKey(field)) {
                    fields.add((String) field);
                }
            }
            try {
                return sendDownload(HRExportRunner.write(getFormId(), model.getEntryEntity(operationEntry()), fields, exportPlugin()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else if ("deleteentry".equals(type)) {
            // the selected rows of the entry go before the plug-ins' afterDoOperation, as the host's operation deletes them
            Control grid = getControl(operationEntry());
            if (grid instanceof EntryGrid) {
                model.deleteEntryRows(operationEntry(), ((EntryGrid) grid).getSelectRows());
                ((EntryGrid) grid).clearEntryState();
            }
        }
        return new OperationResult();
    }

    /** The form's HR export plug-in (one with no hooks where it has none). */
    protected HRExportPlugin exportPlugin() {
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof HRExportPlugin) {
                return (HRExportPlugin) plugin;
            }
        }
        return new HRExportPlugin() {
        };
    }

    /** Sends the file of that path to the client as a download. */
    protected OperationResult sendDownload(String path) {
        clientViewProxy.addAction("download", path);
        return new OperationResult();
    }

    /**
     * What a dialog's OK hands back: the parameters its opener passed with the header fields that
     * hold a value over them; or, where the metadata's "returns" names one, that value alone
     * ("model": the form's data object).
     */
    private Object dialogData() {
        if ("model".equals(meta.getString("returns"))) {
            return model.getDataEntity();
        }
        HashMap<String, Object> data = new HashMap<>(formShowParameter.getCustomParams());
        DynamicObject entity = model.getDataEntity();
        for (IDataEntityProperty property : entity.getDataEntityType().getProperties()) {
            Object value = entity.get(property.getName());
            if (value != null && !(value instanceof DynamicObjectCollection)) {
                data.put(property.getName(), value);
            }
        }
        return meta.containsKey("returns") ? data.get(meta.getString("returns")) : data;
    }

    /** The entry an entry operation works on: the form's entry ("entryentity" where it has several). */
    private String operationEntry() {
        Set<String> entries = new TreeSet<>(fieldEntry.values());
        entries.removeAll(fieldEntry.keySet());
        return entries.contains("entryentity") || entries.isEmpty() ? "entryentity" : entries.iterator().next();
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void addClientCallBack(String name, int milliseconds) {
        clientCallBacks.add(name);
    }

    /** A row the client reports as clicked after this response (a card a plug-in selected); the last one per grid counts. */
    public void postRowClick(EntryGrid grid, int row) {
        clientRowClicks.put(grid, row);
    }

    /** Runs the client callbacks asked for and the row clicks the client reports (the engine calls it after each user action). */
    public void runClientCallBacks() {
        while (!clientCallBacks.isEmpty() || !clientRowClicks.isEmpty()) {
            if (clientCallBacks.isEmpty()) {
                EntryGrid grid = clientRowClicks.keySet().iterator().next();
                grid.entryRowClick(clientRowClicks.remove(grid));
                continue;
            }
            ClientCallBackEvent e = new ClientCallBackEvent(this, clientCallBacks.remove(0));
            for (IFormPlugin plugin : plugins) {
                plugin.clientCallBack(e);
            }
        }
    }

    @Override
    public void download(String url) {
        messages.add("download: " + url);
    }

    /** Everything shown so far, in order, each as "kind: text". */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer milliseconds) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer milliseconds) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add("message: " + message + (detail == null || detail.isEmpty() ? "" : " / " + detail));
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type, ConfirmCallBackListener listener) {
        showMessage(message, detail, type);
        confirms.add(new Confirm(message, MessageBoxOptions.OK, listener));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add("confirm: " + message);
        confirms.add(new Confirm(message, options, listener));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message + (detail == null || detail.isEmpty() ? "" : " / " + detail), options, listener);
    }

    /** The confirms and message boxes not answered yet, oldest first. */
    public List<Confirm> getConfirms() {
        return confirms;
    }

    /** Answers the oldest open confirm: its receiver (else every plug-in) gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("no confirm is open");
        }
        Confirm confirm = confirms.remove(0);
        if (confirm.listener == null) {
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, confirm.listener.getCallBackId(), result);
        IConfirmCallBack receiver = confirm.listener.getReceiver();
        if (receiver != null) {
            receiver.confirmCallBack(e);
        } else {
            for (IFormPlugin plugin : plugins) {
                plugin.confirmCallBack(e);
            }
        }
        runClientCallBacks();
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        messages.add("field tip: " + fieldTip);
    }

    /** A user click on a control: its click listeners get beforeClick and click. */
    public void click(String key) {
        getControl(key).fireClick();
        runClientCallBacks();
    }

    /** A user click on a toolbar item; an item that is an operation of the form then runs it. */
    public void itemClick(String toolbarKey, String itemKey) {
        JSONObject ops = meta.getJSONObject("ops");
        boolean isOperation = ops != null && ops.containsKey(itemKey);
        if (getControl(toolbarKey).fireItemClick(itemKey, isOperation ? itemKey : "") && isOperation) {
            invokeOperation(itemKey);
        }
        runClientCallBacks();
    }

    /** A user click on an entry row: it becomes the entry's current row, then the grid's row click. */
    public void rowClick(String entryKey, int row) {
        model.setEntryCurrentRowIndex(entryKey, row);
        ((EntryGrid) getControl(entryKey)).entryRowClick(row);
        runClientCallBacks();
    }

    /** A user click on a hyperlink cell of an entry field. */
    public void hyperLinkClick(String fieldName, int row) {
        String entryKey = fieldEntry.get(fieldName);
        model.setEntryCurrentRowIndex(entryKey, row);
        EntryGrid grid = getControl(entryKey);
        grid.fireHyperClick(new HyperLinkClickEvent(grid, fieldName, row));
        runClientCallBacks();
    }

    /** A custom control sends an event (its key, the event's name and argument text) to the plug-ins. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(this, key, eventName, eventArgs);
        for (IFormPlugin plugin : plugins) {
            plugin.customEvent(e);
        }
        runClientCallBacks();
    }

    /** A user edit of a field (row -1: the entry's current row; another row becomes current), firing propertyChanged. */
    public void userSetValue(String key, Object value, int row) {
        if (row >= 0 && fieldEntry.containsKey(key)) {
            model.setEntryCurrentRowIndex(fieldEntry.get(key), row);
        }
        model.setValue(key, value, row);
        runClientCallBacks();
    }

    private class PageCache implements IPageCache {
        private final Map<String, String> values = new LinkedHashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void put(Map<String, String> map) {
            values.putAll(map);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public Map<String, String> getAll() {
            return values;
        }

        @Override
        public String getBigObject(String key) {
            return values.get(key);
        }

        @Override
        public void putBigObject(String key, String value) {
            values.put(key, value);
        }

        @Override
        public String getPageId() {
            return FormView.this.getPageId();
        }

        /** Values are kept as they are put. */
        @Override
        public void saveChanges() {
        }
    }
}
