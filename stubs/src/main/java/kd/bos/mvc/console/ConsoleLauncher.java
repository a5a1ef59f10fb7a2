/*
 * The start (part of the host stand-in; the host has no class of this name): loads a JSON data file
 * (entity number to rows) into the store, opens a form by its number (key=value arguments become
 * its custom parameters) and reads commands from stdin, one a line:
 *   open <form> [key=value...]     open a form (true/false, whole numbers and null are typed;
 *                                  (int)5 is an Integer, 5.0 a BigDecimal, "5" a String, [1,2] a
 *                                  list; a bill or base form opens on the object pkid=<id> names)
 *   child <form> [key=value...]    open a form from the current one (as a page it embeds)
 *   page <form>                    make the open form of that number current (e.g. a page embedded
 *                                  in the current one)
 *   cache <key> <value>            put a value in the current form's page cache
 *   set <field> <value> [row]      set a field (of the entry's current row, or of that row); a value
 *                                  in double quotes may hold spaces ("Two days late")
 *   click <key> [page|row|node]    click a control (a tab: select that page; an entry or list: a row;
 *                                  a tree: that node)
 *   item <toolbar> <item>          click a toolbar item
 *   op <operation>                 run an operation
 *   select <row>...                select list rows (op returndata gives a look-up's rows back)
 *   select <entry> <row>...        on a form: select rows of that entry's grid
 *   link <field> <row>             click a hyperlink in a list or entry row
 *   custom <control> <event> [args] an event a custom control sends (args: the rest of the line)
 *   confirm yes|cancel             answer the oldest open confirm (of the current form, else of
 *                                  the form it is embedded in)
 *   close                          close the form
 *   import <file>                  import the rows of the JSON file (an array of field maps) from
 *                                  the current page into the entity its "formId" names (else its
 *                                  own), through the HR import plug-in its "importPlugin" names
 *                                  (else that entity's HR import plug-ins) and the bill import
 *                                  plug-ins the entity's metadata lists under "importplugins"
 *   export <field,field...>        export those columns of the current list through its HR export
 *                                  plug-ins (prints the file written)
 *   upload <panel> <file>          upload a local file to the attachment panel of that key (the file
 *                                  goes to the file service, then the panel's upload listeners run)
 *   task [item]                    click the newest background task the current form dispatched, in
 *                                  the task centre (or a menu item of it): runs the job's click class
 *   show                           show the form again
 *   user <id>                      become that user;  grant <entity> <permission item>: grant it
 * After each command the client's polling runs: each started progress bar of the open forms gets its
 * ticks (its listeners' onProgress) until it stops, or until a round of ticks leaves every bar as it
 * was (the work of this process ran at once, so no later tick would move it).
 * Then it prints what the current form shows and what it opened (with the custom
 * parameters passed to it), and the actions the forms sent their client (client: form action, e.g. a
 * download or a text set on a control); a form a plug-in opens becomes current (but a page embedded
 * in a form below the current one stays below it), and when the current form closes its parent does.
 */
package kd.bos.mvc.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.BatchImportRunner;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.expt.core.HRExportRunner;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.HRImportRunner;

public class ConsoleLauncher {
    private final List<FormView> views = new ArrayList<>();
    private final StringBuilder out = new StringBuilder();
    private final Map<FormView, Integer> shown = new HashMap<>();
    private final Map<FormView, Integer> actionsShown = new HashMap<>();
    /** A word of a command: text without spaces, where double-quoted parts may hold spaces. */
    private static final Pattern WORD = Pattern.compile("(?:[^\\s\"]+|\"[^\"]*\")+");

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ConsoleLauncher <data file> [<form number> [key=value...]]");
            return;
        }
        PrintStream console = new PrintStream(System.out, true, "UTF-8");
        ConsoleLauncher launcher = new ConsoleLauncher();
        launcher.loadData(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        if (args.length > 1) {
            console.print(launcher.execute("open " + String.join(" ", Arrays.asList(args).subList(1, args.length))));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                console.print("> " + line.trim() + "\n" + launcher.execute(line));
            }
        }
    }

    /**
     * Empties the store, the open forms, the current user, grants, locks, caches, jobs and number
     * counters, then loads the rows of the JSON text.
     */
    public void loadData(String json) {
        MemoryStore.clear();
        RequestContext.set(new RequestContext());
        PermissionServiceHelper.clearGrants();
        DataMutex.clearAll();
        CacheFactory.getCommonCacheFactory().clear();
        HRAppCache.clearAll();
        JobForm.clearJobs();
        CodeRuleServiceHelper.clearCounters();
        SessionManager.getCurrent().clear();
        views.clear();
        MemoryStore.load(JSON.parseObject(json, new TypeReference<Map<String, List<Map<String, Object>>>>() {
        }));
    }

    /** The form commands act on. */
    public FormView getCurrent() {
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /** Runs one command line; gives back what it printed. */
    public String execute(String line) {
        out.setLength(0);
        List<String> split = new ArrayList<>();
        for (Matcher word = WORD.matcher(line.trim()); word.find(); ) {
            split.add(word.group());
        }
        String[] words = split.isEmpty() ? new String[] {""} : split.toArray(new String[0]);
        FormView acting = getCurrent();
        try {
            run(words, acting);
        } catch (RuntimeException e) {
            out.append("failed: ").append(e).append('\n');
        }
        try {
            pollProgressBars();
        } catch (RuntimeException e) {
            out.append("failed: ").append(e).append('\n');
        }
        for (IFormView open : SessionManager.getCurrent().getViews()) {
            if (!views.contains(open) && open != acting) {
                Map<String, Object> params = open.getFormShowParameter().getCustomParams();
                out.append("opened: ").append(open.getFormId()).append(params.isEmpty() ? "" : " " + params).append('\n');
                // a page embedded in a form below the one acted on (e.g. one its refresh reloads) stays below it
                boolean below = open.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer
                        && acting != null && acting == getCurrent() && !acting.isClosed() && !openedFrom(open, acting);
                views.add(below ? views.indexOf(acting) : views.size(), (FormView) open);
            }
        }
        for (FormView closed : new ArrayList<>(views)) {
            if (closed.isClosed()) {
                views.remove(closed);
                appendMessages(closed, false);
                appendActions(closed);
                out.append("closed: ").append(closed.getFormId()).append(", returned: ").append(text(closed.getReturnData())).append('\n');
            }
        }
        if (acting != null && !acting.isClosed() && acting != getCurrent()) {
            appendMessages(acting, false);
        }
        for (IFormView open : SessionManager.getCurrent().getViews()) {
            appendActions((FormView) open);
        }
        if (acting != null && acting.isClosed()) {
            appendActions(acting);
        }
        if (getCurrent() != null) {
            describe(getCurrent(), "show".equals(words[0]));
        }
        return out.toString();
    }

    private void run(String[] w, FormView view) {
        switch (w[0]) {
            case "open":
                views.add(FormView.open(parameter(w)));
                return;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(w[1]));
                return;
            case "grant":
                PermissionServiceHelper.grant(RequestContext.get().getCurrUserId(), w[1], w[2]);
                return;
            default:
                break;
        }
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        switch (w[0]) {
            case "child":
                view.showForm(parameter(w));
                break;
            case "page":
                for (int i = views.size() - 1; i >= 0; i--) {
                    if (views.get(i).getFormId().equals(w[1])) {
                        views.add(views.remove(i));
                        return;
                    }
                }
                throw new IllegalArgumentException("no open form " + w[1]);
            case "cache":
                view.getPageCache().put(w[1], w[2]);
                break;
            case "set":
                view.userSetValue(w[1], value(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : -1);
                break;
            case "click":
                if (w.length == 2) {
                    view.click(w[1]);
                } else if (view.getControl(w[1]) instanceof Tab) {
                    ((Tab) view.getControl(w[1])).selectTab(w[2]);
                    view.runClientCallBacks();
                } else if (view.getControl(w[1]) instanceof TreeView) {
                    TreeNode node = null;
                    for (TreeNode root : ((TreeView) view.getControl(w[1])).getNodes()) {
                        node = node != null ? node : root.getTreeNode(w[2]);
                    }
                    ((TreeView) view.getControl(w[1])).treeNodeClick(node == null ? null : node.getParentid(), w[2]);
                    view.runClientCallBacks();
                } else if (view instanceof ListView) {
                    ((ListView) view).rowClick(Integer.parseInt(w[2]));
                } else {
                    view.rowClick(w[1], Integer.parseInt(w[2]));
                }
                break;
            case "item":
                view.itemClick(w[1], w[2]);
                break;
            case "op":
                out.append("operation ").append(w[1]).append(": ")
                        .append(view.invokeOperation(w[1]).isSuccess() ? "success" : "failed").append('\n');
                view.runClientCallBacks();
                break;
            case "select":
                int first = view instanceof ListView ? 1 : 2;
                int[] rows = new int[w.length - first];
                for (int i = first; i < w.length; i++) {
                    rows[i - first] = Integer.parseInt(w[i]);
                }
                if (view instanceof ListView) {
                    ((ListView) view).selectRows(rows);
                } else {
                    ((EntryGrid) view.getControl(w[1])).selectRows(rows);
                }
                break;
            case "link":
                if (view instanceof ListView) {
                    ((ListView) view).hyperLinkClick(w[1], Integer.parseInt(w[2]));
                } else {
                    view.hyperLinkClick(w[1], Integer.parseInt(w[2]));
                }
                break;
            case "custom":
                view.customEvent(w[1], w[2], w.length > 3 ? String.join(" ", Arrays.asList(w).subList(3, w.length)) : null);
                break;
            case "confirm":
                // a confirm of the form the current page is embedded in is answered from the page too
                while (view.getConfirms().isEmpty() && view.getParentView() instanceof FormView) {
                    view = (FormView) view.getParentView();
                }
                view.answerConfirm("yes".equalsIgnoreCase(w[1]) ? MessageBoxResult.Yes : MessageBoxResult.Cancel);
                break;
            case "close":
                view.close();
                break;
            case "import":
                importRows(view, w[1]);
                break;
            case "upload":
                upload(view, w[1], w[2]);
                break;
            case "task":
                List<String> tasks = JobForm.getTaskIds(view.getPageId());
                if (tasks.isEmpty()) {
                    throw new IllegalStateException("no background task of " + view.getFormId() + " in the task centre");
                }
                try {
                    JobForm.clickTask(tasks.get(tasks.size() - 1), w.length > 1 ? w[1] : null, view);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot make the task's click class", e);
                }
                view.runClientCallBacks();
                break;
            case "export":
                for (IFormPlugin plugin : view.getPlugins()) {
                    if (plugin instanceof HRExportPlugin) {
                        try {
                            out.append("exported: ").append(HRExportRunner.run(view.getPageId(), view.getEntityId(), view.getTitle(),
                                    Arrays.asList(w[1].split(",")), (HRExportPlugin) plugin)).append('\n');
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
                }
                break;
            case "show":
                break;
            default:
                throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    private static boolean openedFrom(IFormView view, IFormView from) {
        for (IFormView parent = view.getParentView(); parent != null; parent = parent.getParentView()) {
            if (parent == from) {
                return true;
            }
        }
        return false;
    }

    /** The ticks of the started progress bars, round after round, while a round stops or moves one. */
    private static void pollProgressBars() {
        for (boolean moved = true; moved; ) {
            moved = false;
            for (IFormView open : SessionManager.getCurrent().getViews()) {
                FormView view = (FormView) open;
                for (Control control : new ArrayList<>(view.getControls().values())) {
                    if (control instanceof ProgressBar && ((ProgressBar) control).isRunning() && !view.isClosed()) {
                        ProgressBar bar = (ProgressBar) control;
                        int percent = bar.getPercent();
                        bar.fireProgress();
                        moved |= !bar.isRunning() || bar.getPercent() != percent;
                        view.runClientCallBacks();
                    }
                }
            }
        }
    }

    /** The file goes to the attachment file service under upload/, then the panel gets it as uploaded (url, name, size). */
    private static void upload(FormView view, String panel, String file) {
        byte[] content;
        try {
            content = Files.readAllBytes(Paths.get(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String name = Paths.get(file).getFileName().toString();
        String url = FileServiceFactory.getAttachmentFileService().upload("upload/" + view.getPageId() + "/" + name, content);
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("url", url);
        attachment.put("name", name);
        attachment.put("size", content.length);
        ((AttachmentPanel) view.getControl(panel)).fireUpload(attachment);
        view.runClientCallBacks();
    }

    private void importRows(FormView view, String file) {
        Object formId = view.getFormShowParameter().getCustomParam("formId");
        String entity = formId == null ? view.getEntityId() : formId.toString();
        JSONArray rows;
        try {
            rows = JSON.parseArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<ImportBillData> bills = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject data = new JSONObject();
            data.put(entity, rows.getJSONObject(i));
            bills.add(new ImportBillData(data, entity, i + 1, i + 1));
        }
        Object importPlugin = view.getFormShowParameter().getCustomParam("importPlugin");
        JSONArray plugins = importPlugin != null ? new JSONArray().fluentAdd(importPlugin)
                : FormMetadataCache.getFormMeta(entity).getJSONArray("plugins");
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            try {
                Object plugin = Class.forName(plugins.getString(i)).newInstance();
                if (plugin instanceof HRImportPlugin) {
                    ImportLog log = HRImportRunner.run(view.getPageId(), entity, (HRImportPlugin) plugin, bills);
                    int logged = log.getRowErrors().values().stream().mapToInt(Map::size).sum();
                    log.getRowErrors().values().forEach(errors -> errors.forEach((row, error) ->
                            out.append("import row ").append(row).append(": ").append(error.getMessages()).append('\n')));
                    out.append("imported: ").append(bills.size() - logged).append(" of ").append(bills.size()).append('\n');
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make plug-in " + plugins.getString(i), e);
            }
        }
        JSONArray importPlugins = FormMetadataCache.getFormMeta(entity).getJSONArray("importplugins");
        for (int i = 0; importPlugins != null && i < importPlugins.size(); i++) {
            try {
                BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(importPlugins.getString(i)).newInstance();
                List<kd.bos.form.plugin.impt.ImportBillData> billDatas = new ArrayList<>();
                for (int row = 0; row < rows.size(); row++) {
                    billDatas.add(new kd.bos.form.plugin.impt.ImportBillData(rows.getJSONObject(row), entity, row + 1, row + 1));
                }
                ImportLogger log = BatchImportRunner.run(view, entity, plugin, billDatas);
                log.getLogCache().forEach((row, messages) -> out.append("import row ").append(row).append(": ").append(messages).append('\n'));
                out.append("imported: ").append(rows.size() - log.getFailedRows().size()).append(" of ").append(rows.size()).append('\n');
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make import plug-in " + importPlugins.getString(i), e);
            }
        }
    }

    private static FormShowParameter parameter(String[] w) {
        String type = FormMetadataCache.getFormMeta(w[1]).getString("type");
        FormShowParameter parameter = "list".equals(type) ? new ListShowParameter()
                : "bill".equals(type) || "base".equals(type) ? new BillShowParameter() : new FormShowParameter();
        parameter.setFormId(w[1]);
        for (int i = 2; i < w.length; i++) {
            int eq = w[i].indexOf('=');
            if (parameter instanceof BillShowParameter && "pkid".equals(w[i].substring(0, eq))) {
                ((BillShowParameter) parameter).setPkId(value(w[i].substring(eq + 1)));
            } else {
                parameter.setCustomParam(w[i].substring(0, eq), value(w[i].substring(eq + 1)));
            }
        }
        return parameter;
    }

    private static Object value(String text) {
        if ("null".equals(text)) {
            return null;
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.matches("\\(int\\)-?\\d{1,9}")) {
            return Integer.valueOf(text.substring(5));
        }
        if (text.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(text);
        }
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        if (text.startsWith("[") && text.endsWith("]")) {
            return JSON.parseArray(text);
        }
        return text.matches("-?\\d{1,18}") ? (Object) Long.valueOf(text) : text;
    }

    /** The form's state, and the messages it showed that were not printed yet (all of them if all). */
    private void describe(FormView view, boolean all) {
        out.append("== ").append(view.getFormId()).append(" \"").append(view.getTitle()).append("\" ")
                .append(view.getFormShowParameter().getStatus()).append('\n');
        if (!(view instanceof ListView)) {
            out.append("data: ").append(text(view.getModel().getDataEntity())).append('\n');
        } else {
            List<Map<String, Object>> rows = ((ListView) view).getShownRows();
            for (int i = 0; i < rows.size(); i++) {
                out.append("row ").append(i).append(": ").append(rows.get(i)).append('\n');
            }
            out.append("selected: ").append(((ListView) view).getSelectedRows()).append('\n');
        }
        if (!view.getVisible().isEmpty()) {
            out.append("visible: ").append(view.getVisible()).append('\n');
        }
        if (!view.getEnable().isEmpty()) {
            out.append("enabled: ").append(view.getEnable()).append('\n');
        }
        for (Control control : new ArrayList<>(view.getControls().values())) {
            String state = control instanceof IListColumn ? "" : state(control);
            if (!state.isEmpty()) {
                out.append(control.getKey()).append(':').append(state).append('\n');
            }
        }
        appendMessages(view, all);
        for (FormView.Confirm confirm : view.getConfirms()) {
            out.append("confirm waiting: ").append(confirm).append('\n');
        }
    }

    private void appendMessages(FormView view, boolean all) {
        List<String> messages = view.getMessages();
        for (String message : messages.subList(all ? 0 : shown.getOrDefault(view, 0), messages.size())) {
            out.append(message).append('\n');
        }
        shown.put(view, messages.size());
    }

    /** The actions the form sent its client through its client proxy since they were last printed. */
    private void appendActions(FormView view) {
        List<String> actions = view.getClientViewProxy().getActions();
        for (String action : actions.subList(actionsShown.getOrDefault(view, 0), actions.size())) {
            out.append("client: ").append(view.getFormId()).append(' ').append(action).append('\n');
        }
        actionsShown.put(view, actions.size());
    }

    /** What a control keeps: its public getters below Control that give something. */
    private static String state(Control control) {
        StringBuilder state = new StringBuilder();
        for (Method method : control.getClass().getMethods()) {
            if (method.getDeclaringClass() != Control.class && method.getDeclaringClass() != Object.class
                    && method.getParameterCount() == 0 && method.getName().matches("(get|is)[A-Z]\\w*")) {
                try {
                    Object value = method.invoke(control);
                    if (value != null && !"".equals(value) && !Boolean.FALSE.equals(value)
                            && !(value instanceof java.util.Collection && ((java.util.Collection<?>) value).isEmpty())
                            && !(value instanceof Map && ((Map<?, ?>) value).isEmpty())) {
                        state.append(' ').append(method.getName().replaceFirst("^(get|is)", "")).append('=').append(text(value));
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    state.append(' ').append(method.getName()).append(" failed");
                }
            }
        }
        return state.toString();
    }

    private static String text(Object value) {
        if (value instanceof DynamicObjectCollection) {
            StringBuilder rows = new StringBuilder("[");
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.append(rows.length() > 1 ? ", " : "").append(text(row));
            }
            return rows.append(']').toString();
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            StringBuilder fields = new StringBuilder("{");
            for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
                Object field = object.get(property.getName());
                if (field != null) {
                    fields.append(fields.length() > 1 ? ", " : "").append(property.getName()).append('=')
                            .append(field instanceof DynamicObject ? String.valueOf(((DynamicObject) field).getPkValue()) : text(field));
                }
            }
            return fields.append('}').toString();
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : String.valueOf(value);
    }
}
