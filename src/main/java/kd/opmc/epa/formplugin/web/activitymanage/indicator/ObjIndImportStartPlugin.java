/*
 * Runs a step-by-step page that imports indicator data for one evaluated object. The user uploads
 * a spreadsheet, which is re-stored on the file server and checked against the object's indicator
 * areas. The user then submits an import task and watches two progress bars until the page shows a
 * finished, terminated or validation-failed summary. The current step lives in the page cache
 * under currentStatus; statusControlDisplay writes it, and beforeClosed, the progress handlers and
 * displayInfo read it to choose the next transition. Everything after submission keys the shared
 * "epa" app cache by the task id saved under import_taskPKid. Upload must come first, because
 * checkTemplate puts the sheet maps in the page cache and startImportTask reads them from there.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginFilter;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.NetAddressUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.api.HRImExptTaskServiceHelper;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.indicator.imp.IndicatorImportService;
import kd.opmc.epa.business.domain.indicator.imp.TaskService;
import kd.opmc.epa.business.domain.indicator.imp.constant.ImportCacheKeyType;
import kd.opmc.epa.business.domain.indicator.imp.constant.OprType;
import kd.opmc.epa.business.domain.indicator.imp.entity.Result;
import kd.opmc.epa.business.domain.indicator.imp.helper.TaskInfoHelper;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportFileUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorImportPermissionService;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl.IndicatorImportPermissionServiceImpl;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 被评价对象-指标模块-导入单据
 */

public class ObjIndImportStartPlugin extends HRDataBaseEdit implements UploadListener, ProgresssListener {

    private static final Log LOGGER = LogFactory.getLog(ObjIndImportStartPlugin.class);
    /**
     * Key of the progress bar that polls the whole task; its ticks drive the move from validation
     * to storing to the final summary.
     */
    private static final String PROGRESSBARAP = "progressbarap";
    /**
     * Key of the progress bar that polls only the validation counts; statusControlDisplay starts
     * it only in serial mode.
     */
    private static final String PROGRESSBARAPVALI = "progressbarapvali";

    private static final String FILE_SERVER_URL = "serverUrl";
    /**
     * Page cache key that setStart writes as the string "true" or "false".
     */
    private static final String CACHEKEY_ISSTART = "isstart";
    private static final String CONCURRENT = "concurrent";
    /**
     * Callback id of the message shown when the template check fails; confirmCallBack uses it to
     * clear the attachment panel once the user closes the message.
     */
    private static final String CHECK_TEMPLATE_CALLBACK = "checkTemplate_callBack";


    /**
     * Page cache key that holds the name of the current step; every step case of
     * statusControlDisplay overwrites it.
     */
    private static final String CURRENT_STATUS = "currentStatus";
    /**
     * Step names shared by statusControlDisplay, beforeClosed and the progress handlers;
     * comparisons use equalsIgnoreCase, except in startProcesser and stopProcesser, which use
     * equals.
     */
    private static final String BACK_RUN = "backRun";
    private static final String INIT = "init";
    private static final String UPLOAD = "upload";
    private static final String SELECT_MODLE = "selectModle";
    private static final String VALIDATE = "validate";
    private static final String VALIDATE_FAILED = "validateFailed";
    private static final String INSTORE = "instore";
    private static final String FINISHED = "finished";
    private static final String TERMINATOR = "terminator";

    /**
     * Overlay names that only toggle result panels inside the finished or terminated views;
     * statusControlDisplay does not store them as the current step.
     */
    private static final String NO_FAIL_BILL = "noFailBill";
    private static final String NO_SUCCESS_BILL = "noSuccessBill";
    private static final String NO_SUCCESS_AND_FAIL_BILL = "noSuccessAndFailBill";
    /**
     * Page cache keys that statusControlDisplay only reads; when a key is absent, the comparison
     * with "false" fails and the else branch runs.
     */
    private static final String ENABLE_SELECT_MODEL_VIEW = "enableSelectModelView";
    private static final String ENABLE_SELECT_MODEL_ITEM = "enableSelectModelItem";


    /**
     * Written only by beforeClosed, which recomputes it on every close attempt from the step
     * stored in the page cache.
     */
    private boolean canClosePage = true;


    /**
     * Every clickable key used in click is registered here. The upload listener goes on both the
     * attachment panel and the re-upload button, so both send files to upload(). Both progress
     * bars report to this same onProgress, which tells them apart by control key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btndowntpl", "lblviewhis", "btnupstep", "btndownstep", "btnstart", "btnstop", "btnbackground", "btndownerror", "btndownall",
                "btnreupload", "lblfilename1", "lblfilename2", "lblfilename3", "lblfilename4", "lblfilename5", "lblfilename6", "lblfilename7");
        AttachmentPanel attachmentPanel = this.getView().getControl("fileupload");
        attachmentPanel.addUploadListener(this);
        Button btnreupload = this.getView().getControl("btnreupload");
        btnreupload.addUploadListener(this);
        ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
        bar.addProgressListener(this);
        ProgressBar barvali = this.getView().getControl(PROGRESSBARAPVALI);
        barvali.addProgressListener(this);
    }

    /**
     * Resets the page to the upload step before binding, so the page always opens with cleared
     * progress labels, serial mode and no server file.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        statusControlDisplay(INIT);
    }

    /**
     * Sends each tick to the handler of the bar that raised it. Throwable is caught so that a bad
     * cache entry, such as a non-numeric count, shows a notification instead of breaking the
     * polling.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        ProgressBar source = (ProgressBar) evt.getSource();
        try {
            if (PROGRESSBARAPVALI.equalsIgnoreCase(source.getKey())) {
                dealOnProgressForVali(evt);
            } else if (PROGRESSBARAP.equalsIgnoreCase(source.getKey())) {
                dealOnProgress(evt);
            }
            // A handler that returns early, for example when no processing entry exists yet,
            // leaves the progress at 0; it is raised to 1 here.
            if (evt.getProgress() == 0) {
                evt.setProgress(1);
            }
        } catch (Throwable e) {
            LOGGER.error("dealOnProgress_exception.", e);
            this.getView().showErrorNotification(ResManager.loadKDString("获取进度值失败，请稍后重试。", "ObjIndImportStartPlugin_0", "opmc-epa-formplugin", new Object[0]));
        }
    }


    /**
     * Accepts two payload shapes. A Map from the attachment panel gives url, name and size. A
     * plain string from the re-upload button first resets the page to INIT, then takes the file
     * name from the path. Either way the file is copied locally and re-uploaded to get the server,
     * client and upload ids. The page then runs the template check and moves to UPLOAD, or back to
     * INIT if the check fails.
     */
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // An empty url array does nothing, so the page keeps its current step.
        if (urls.length > 0) {
            String localPath = "";
            String filename = "";
            String filesize = "";
            try {
                if (urls[0] instanceof Map) {
                    Map map = (Map) urls[0];
                    String url = (String) map.get("url");
                    localPath = ImportFileUtil.downloadTempFile(url);
                    filename = (String) map.get("name");
                    filesize = String.valueOf(map.get("size"));
                } else {
                    // Resetting first also clears serverUrl and the attachment panel left from an
                    // earlier upload.
                    statusControlDisplay(INIT);
                    String url = (String) String.valueOf(urls[0]);
                    // The name is the text after the last slash, so ".../tmp/data.xlsx" gives
                    // "data.xlsx"; a url with no slash leaves the name empty.
                    if (url.lastIndexOf("/") != -1) {
                        filename = url.substring(url.lastIndexOf("/") + 1);
                    }
                    localPath = ImportFileUtil.downloadFile(url);
                    FileService service = FileServiceFactory.getAttachmentFileService();
                    // The source attachment is deleted once the local copy exists, so the server
                    // keeps only the copy that uploadFile creates below.
                    service.delete(url);
                    File file = new File(localPath);
                    filesize = String.valueOf(file.length());
                }
            } catch (IOException ioException) {
                LOGGER.error(ioException);
                this.getView().showErrorNotification(ioException.getMessage());
                return;
            }
            // filelocalpath must be set before the upload below, because deleteLocalFile in the
            // finally block reads the path from the model.
            IDataModel model = this.getModel();
            model.setValue("filename", filename);
            model.setValue("filesize", filesize);
            model.setValue("filelocalpath", localPath);
            displayFilename(filename);
            // The three keys returned by uploadFile feed later steps: serverUrl for the template
            // check and the start button, uploadId for the task, and clientUrl for the file name
            // labels.
            try {
                Map<String, String> result = ImportFileUtil.uploadFile(filename, localPath);
                model.setValue("serverUrl", result.get("serverUrl"));
                model.setValue("fileuploadid", result.get("uploadId"));
                model.setValue("clientUrl", result.get("clientUrl"));
            } catch (Throwable e) {
                LOGGER.error("", e);
                this.getView().showErrorNotification(e.getMessage());
                return;
            } finally {
                // Runs on success and on failure, so the local temp copy is gone before
                // checkTemplate, which works only from serverUrl.
                deleteLocalFile();
            }
            try {
                checkTemplate();
            } catch (Throwable exception) {
                LOGGER.error(exception);
                deleteLocalFile();
                // The callback id makes confirmCallBack clear the attachment panel once the user
                // dismisses the template error.
                CommonUtil.showMessage(this.getView(),
                        ResManager.loadKDString("数据模板校验异常", "ObjIndImportStartPlugin_1", "opmc-epa-formplugin", new Object[0]),
                        exception.getMessage(), new ConfirmCallBackListener(CHECK_TEMPLATE_CALLBACK, this));
                // INIT also blanks serverUrl, so pressing start after a failed check stops at the
                // "please upload" notification.
                statusControlDisplay(INIT);
                return;
            }
            // Reached only when upload and template check both succeed.
            statusControlDisplay(UPLOAD);
        }
    }

    /**
     * Wraps the default permission service in an HR plugin proxy for the named extension point,
     * and calls it with the page's "from" parameter. Only the first returned message counts: a
     * non-empty one is shown and the check fails. An empty list or an empty first message passes.
     * The method is protected so that a subclass can replace the check.
     */
    protected boolean checkActivityPermission() {
        String from = (String) getView().getFormShowParameter().getCustomParam("from");
        IndicatorImportPermissionService indicatorImportPermissionService = new IndicatorImportPermissionServiceImpl();
        HRPluginProxy<IndicatorImportPermissionService> proxy = HRPlugInProxyFactory.create(indicatorImportPermissionService, IndicatorImportPermissionService.class,
                "kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorImportPermissionService#checkActivityPermission", (PluginFilter) null);
        List<String> msgList = proxy.callReplaceIfPresent(service -> service.checkActivityPermission(from));
        if (msgList.size() > 0) {
            String msg = msgList.get(0);
            if (!HRStringUtils.isEmpty(msg)) {
                getView().showErrorNotification(msg);
                return false;
            }
        }
        return true;
    }


    /**
     * Routes every registered click by control key. The service instance is created per click and
     * used only by the template download branch.
     */
    @Override
    public void click(EventObject evt) {
        ActivityEvaluationObjectApplicationService APP_SERVICE = new ActivityEvaluationObjectApplicationService();
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            // The same button also sends upload events through registerListener; its click only
            // resets the page to INIT.
            case "btnreupload":
                statusControlDisplay(INIT);
                break;
            case "btnupstep":
                statusControlDisplay(UPLOAD);
                break;
            case "btndownstep":
                statusControlDisplay(SELECT_MODLE);
                break;
            // Builds one parameter map per indicator area of the evaluated object and asks
            // IndicatorImportService for a template url. The numaccuracy parameter must be a
            // numeric string, or Integer.parseInt throws before any map is built.
            case "btndowntpl":
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                //被评价对象ID
                Object actevalObjId = showParameter.getCustomParam("actevalObjid");
                //指标计算方式
                String scoreCalcWay = (String) showParameter.getCustomParam("scorecalcway");
                //数值精度
                Integer numAccuracy = Integer.parseInt((String) showParameter.getCustomParam("numaccuracy"));
                //根据ID查询被评价对象
                DynamicObject dynamicObject = APP_SERVICE.queryActevalObj(actevalObjId);

                // The permission cache is a JSON map from area config id to its field permissions.
                // Without it the map stays empty and no "areaperm" entry is added.
                String indPermission = (String) showParameter.getCustomParam("indPermissionCache");
                Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = new HashMap<>(16);
                if (StringUtils.isNotEmpty(indPermission)) {
                    areaEntryEvaDtoMap = JSON.parseObject(indPermission, new TypeReference<Map<Long, ContentAreaEntryEvaDto>>() {
                    });
                }
                //设置取得结果合集
                DynamicObjectCollection areaConfEntry = dynamicObject.getDynamicObjectCollection("areaentry");
                // 必要的参数
                List<Map<String, Object>> param = new ArrayList<>(10);
                // Reads each area entry of the object's "areaentry" collection: its config id,
                // area instance and area registration.
                for (int i = 0; i < areaConfEntry.size(); i++) {
                    Long confId = areaConfEntry.get(i).getLong("areaconf");
                    //获取区域实例
                    long areaInstanceId = areaConfEntry.get(i).getLong("areains");
                    DynamicObject areaReg = areaConfEntry.get(i).getDynamicObject("areareg");
                    Long areaRegId = areaReg.getLong("id");
                    // Only the normal indicator, plus-minus and attachment areas become template
                    // parameters; all other area kinds are skipped.
                    if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)
                            || areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)
                            || areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
                        IndAreaRegEnum indAreaRegEnum = IndAreaRegEnum.get(areaRegId);
                        Map<String, Object> map = new HashMap<>(16);
                        map.put("confid", confId);
                        // When permissions were passed in, the area's field permissions go along as
                        // areaperm; an area without an entry in the map gets none.
                        if (!areaEntryEvaDtoMap.isEmpty()) {
                            ContentAreaEntryEvaDto areaEntryEvaDto = areaEntryEvaDtoMap.get(confId);
                            if (areaEntryEvaDto != null) {
                                map.put("areaperm", JSON.toJSONString(areaEntryEvaDto.getContentfieldentry()));
                            }
                        }
                        map.put("arearegid", areaRegId);
                        map.put("entityName", indAreaRegEnum.getObjAreaIndEntity());
                        map.put("entityConf", indAreaRegEnum.getAreaConfEntity());
                        map.put("areaInsId", areaInstanceId);
                        map.put("numaccuracy", numAccuracy);
                        map.put("scorecalcway", scoreCalcWay);
                        // The processtype flag goes into the page's custom parameters before they
                        // are attached to each area map as pageCustomParams.
                        showParameter.setCustomParam("processtype", "importtype");
                        map.put("pageCustomParams", showParameter.getCustomParams());
                        param.add(map);
                    }
                }
                // On success the result data is the template url, which is downloaded and logged;
                // on failure the result message is shown.
                Result result = IndicatorImportService.genTemplate(param);
                if (result.isSuccess()) {
                    String url = (String) result.getData();
                    getView().download(url);
                    OperateLogService.commonWriteLog("24E05ECYZ6K0", "epa_objindimportstart", control.getKey(),
                            new MultiLangEnumBridge("下载模版", "ObjIndImportStartPlugin_12", "opmc-epa-formplugin"),
                            new MultiLangEnumBridge("下载模版成功", "ObjIndImportStartPlugin_13", "opmc-epa-formplugin"));
                } else {
                    getView().showErrorNotification(result.getMsg());
                }
                break;
            // Checks permission, then the uploaded file, then submits the task. A failed
            // submission resets the page and closes it, after startImportTask has already shown
            // its message.
            case "btnstart":
                //权限校验
                if (!checkActivityPermission()) {
                    return;
                }
                //校验文件
                String path = (String) this.getModel().getValue("serverUrl");
                // serverUrl is blank before any successful upload and again after every INIT
                // reset.
                if (StringUtils.isEmpty(path)) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("请上传文件。", "ObjIndImportStartPlugin_4", "opmc-epa-formplugin", new Object[0]));
                    return;
                }
                boolean ret = startImportTask();
                if (ret) {
                    // The store bar starts first, so its ticks run in both modes.
                    // statusControlDisplay(VALIDATE) adds the validation bar only in serial mode.
                    startProcesser(INSTORE);
                    statusControlDisplay(VALIDATE);
                } else {
                    statusControlDisplay(INIT);
                    closeForm();
                }
                break;
            case "btnstop":
                // True means the task could still be stopped, so the termination is also recorded
                // through the import-export task helper. False means stopping is no longer
                // allowed.
                boolean terminatorFlag = TaskService.terminatorTask(this.getTaskPKId(), ImportCacheKeyType.IMPORT);
                if (terminatorFlag) {
                    HRImExptTaskServiceHelper.terminatorTask(getTaskPKId(), ImportCacheKeyType.IMPORT);
                    getView().showSuccessNotification(ResManager.loadKDString("引入数据已被终止。", "ObjIndImportStartPlugin_5", "opmc-epa-formplugin", new Object[0]));
                } else {
                    ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
                    // Below 90 percent, the counts in the processing entry are replaced with
                    // virtual figures so the labels advance; at 90 or above the display is left
                    // unchanged. Either way the tip says the import is nearly done.
                    if (bar.getPercent() < 90) {
                        IHRAppCache cache = HRAppCache.get("epa");
                        Map<String, Object> data = cache.get(MethodUtil.getTaskCachePath(this.getTaskPKId(), ImportCacheKeyType.IMPORT, "processing"), Map.class);
                        if (data != null) {
                            // The processing entry keeps its counts as strings and timeRemaining
                            // as an Integer, so the counts are parsed here.
                            Map<String, Integer> virtualProcess = MethodUtil.getVirtualProcess(bar.getPercent(), (Integer) data.get("timeRemaining"),
                                    Float.parseFloat((String) data.get("finishedBillCount")), Integer.parseInt((String) data.get("totalBillCount")));
                            data.put("progress", virtualProcess.get("progress"));
                            data.put("timeRemaining", virtualProcess.get("timeRemaining"));

                            Integer finishedBillCount = virtualProcess.get("finishedBillCount");
                            // finishedBillCount is overwritten only when the virtual figures
                            // contain one; otherwise the cached count stays.
                            if (ObjectUtils.isNotEmpty(finishedBillCount)) {
                                data.put("finishedBillCount", String.valueOf(virtualProcess.get("finishedBillCount")));
                            }
                            displayInfo(data);
                            bar.setPercent((Integer) data.get("progress"));
                        }
                    }
                    getView().showTipNotification(ResManager.loadKDString("引入数据即将完成，不支持终止。", "ObjIndImportStartPlugin_6", "opmc-epa-formplugin", new Object[0]));
                }
                break;
            case "btnbackground":
                // Stores the suspend key in the app cache, with the key as its own value, and
                // marks the page started before closing.
                IHRAppCache cache = HRAppCache.get("epa");
                cache.put(this.getCurrentAppCacheKey(), this.getCurrentAppCacheKey());
                setStart(true);
                closeForm();
                break;
            // All seven file name labels download the clientUrl saved by upload.
            case "lblfilename1":
            case "lblfilename2":
            case "lblfilename3":
            case "lblfilename4":
            case "lblfilename5":
            case "lblfilename6":
            case "lblfilename7":
                this.getView().download((String) this.getModel().getValue("clientUrl"));
                break;
            case "btndownall":
                downErrorFile("btndownall");
                break;
            case "btndownerror":
                downErrorFile("btndownerror");
                break;
            // Opens the task history list in a new main tab, filtered to tasks created by the
            // current user and to the import type. The list inherits this page's custom
            // parameters.
            case "lblviewhis":
                //点击查看，跳转到历史记录
                ListShowParameter showParameterHis = new ListShowParameter();
                showParameterHis.setBillFormId("hies_taskinfo");
                ListFilterParameter list = new ListFilterParameter();
                list.setFilter(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
                showParameterHis.setListFilterParameter(list);
                showParameterHis.setCustomParam("oprtype", OprType.IMPORT.getValue());
                showParameterHis.setCustomParam("isHyperlink4Oprtype", Boolean.FALSE);
                showParameterHis.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameterHis.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
                showParameterHis.setCustomParam("checkRightAppId", "15NPDX/GJFOO");
                this.getView().showForm(showParameterHis);
                break;
            default:
                break;
        }
    }

    /**
     * 获取区域配置实例字典
     * k：区域配置分录名称   v：区域配置和实例
     */
    private Map<String, Map<String, Object>> getAreaConfigMap() {
        // Loads the evaluated object again and keeps only the three indicator area kinds.
        // genAreaCusName adds an "areacustname" entry to each map, which becomes the map's key.
        // startImportTask sends the result as areaConfigMap.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object actevalObjId = showParameter.getCustomParam("actevalObjid");
        ActivityEvaluationObjectApplicationService APP_SERVICE = new ActivityEvaluationObjectApplicationService();
        DynamicObject dynamicObject = APP_SERVICE.queryActevalObj(actevalObjId);
        //设置取得结果合集
        DynamicObjectCollection areaConfEntry = dynamicObject.getDynamicObjectCollection("areaentry");
        // A HashSet drops entries whose config, registration and instance maps are equal, so
        // duplicate area rows count once.
        Set<Map<String, Object>> param = new HashSet<>(10);
        for (DynamicObject object : areaConfEntry) {
            Long confId = object.getLong("areaconf");
            Long areaInstanceId = object.getLong("areains");
            DynamicObject areaReg = object.getDynamicObject("areareg");
            Long areaRegId = areaReg.getLong("id");
            Map<String, Object> map = new HashMap<>(16);
            map.put("confid", confId);
            map.put("areaRegId", areaRegId);
            map.put("areainstance", areaInstanceId);
            IndAreaRegEnum indAreaRegEnum = IndAreaRegEnum.get(areaRegId);
            if (!areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)
                    && !areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)
                    && !areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
                continue;
            }
            map.put("entityName", indAreaRegEnum.getObjAreaIndEntity());
            map.put("confEntity", indAreaRegEnum.getAreaConfEntity());
            IndicatorImportService.genAreaCusName(map);
            // genAreaCusName runs before the map goes into the set, so "areacustname" is present
            // when the maps are keyed below. On duplicate names the later map wins; set order
            // decides which one is later.
            param.add(map);
        }
        //将数据存入到map记录中，k：区域配置分录名称   v：区域配置和实例
        return param.stream().collect(Collectors.toMap(dyc -> (String) dyc.get("areacustname"), dyc -> dyc, (key, keylast) -> keylast));
    }


    /**
     * 关闭前校验：处于“校验”、“入库”状态且已有任务时，提示转为后台执行并取消关闭
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // Any step other than VALIDATE or INSTORE allows closing. BACK_RUN is one of them, which
        // lets toBackground close the page.
        String status = getPageCache().get(CURRENT_STATUS);
        if (VALIDATE.equalsIgnoreCase(status) || INSTORE.equalsIgnoreCase(status)) {
            canClosePage = false;
        } else {
            canClosePage = true;
        }
        // Without a task id the close goes through even during validation or storing; with one,
        // the close is cancelled and the user is asked about background execution.
        if (!canClosePage && StringUtils.isNotBlank(this.getTaskPKId())) {
            getView().showConfirm(ResManager.loadKDString("确定转为后台执行？", "ObjIndImportStartPlugin_7", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btnback", this));
            event.setCancel(true);
        }
    }

    /**
     * Handles two callbacks: the background confirmation opened by beforeClosed, and the dismissed
     * template error raised from upload.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        if (StringUtils.equals("btnback", messageboxclosedevent.getCallBackId())) {
            // Any answer other than Yes leaves the page open and both bars polling.
            if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.showSuccessNotification(ResManager.loadKDString("转入后台成功。", "ObjIndImportStartPlugin_8", "opmc-epa-formplugin", new Object[0]));
                    this.getView().sendFormAction(parentView);
                }
                // Both bars stop before toBackground closes the page, so no tick runs against a
                // closing view.
                stopProcesser(VALIDATE);
                stopProcesser(INSTORE);
                this.toBackground();
            }
        } else if (messageboxclosedevent.getCallBackId().equalsIgnoreCase(CHECK_TEMPLATE_CALLBACK)) {
            // Removes the file that failed the template check from the attachment panel.
            removeAttachmentPanel(this.getView());
        }
    }

    /**
     * Removes only the first attachment; an empty or null list leaves the panel unchanged.
     */
    private void removeAttachmentPanel(IFormView view) {
        AttachmentPanel attachmentPanel = view.getControl("fileupload");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        if (CollectionUtils.isNotEmpty(attachmentData)) {
            attachmentPanel.remove(attachmentData.get(0));
        }
    }

    /**
     * Switches the visible panels and buttons for a step and stores the step name under
     * currentStatus. Overlay types change visibility only, and an unknown type does nothing. Some
     * steps also start or stop bars, refresh the parent, or write an operation log.
     */
    private void statusControlDisplay(String type) {
        LOGGER.info("statusControlDisplay=" + type);
        String enableSelectModelItem = getPageCache().get(ENABLE_SELECT_MODEL_ITEM);
        String enableSelectModelView = getPageCache().get(ENABLE_SELECT_MODEL_VIEW);
        switch (type) {
            // Clears the progress labels, shows the upload panels, enables both mode radios,
            // forces serial mode, blanks serverUrl and removes the attachment.
            case INIT:
                Label lblprogress = this.getControl("lblprogress");
                lblprogress.setText("1%");
                Label lblinstorevalue = this.getControl("lblinstorevalue");
                lblinstorevalue.setText("");
                Label lblvalidateprocess1 = this.getControl("lblvalidateprocess1");
                lblvalidateprocess1.setText("");
                Label lblvalidateprocess2 = this.getControl("lblvalidateprocess2");
                lblvalidateprocess2.setText("1%");

                this.getView().setVisible(Boolean.TRUE, "flefleupload", "lblremainingtip", "lblremainingtip1", "flexmini", "flexmini2", "flexmini3", "flexmini4", "flefail1", "flefail2", "flefailed", "flefail3", "flesuccess1", "flesuccess2", "flesuccess3");
                this.getView().setVisible(Boolean.FALSE, "flestate", "fleremaintime", "lblinstorevalue", "fleremaintime1");
                this.getView().setEnable(Boolean.TRUE, "radserial", "radconcurrent");
                this.getModel().setValue("model", "serial");
                this.getModel().setValue("serverUrl", "");
                removeAttachmentPanel(this.getView());
                getPageCache().put(CURRENT_STATUS, INIT);
                break;
            case UPLOAD:
                boolean hasHis = false;
                if (!hasHis && "false".equalsIgnoreCase(enableSelectModelView)) {
                    this.getView().setVisible(Boolean.TRUE, "btnstart");
                    this.getView().setVisible(Boolean.FALSE, "btndownstep");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "btndownstep");
                    this.getView().setVisible(Boolean.TRUE, "btnstart");
                }
                this.getView().setVisible(Boolean.TRUE, "flestate", "flefinishedupload", "btnreupload");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "fleselectmodel", "flevalidata", "flevalidata2", "fleinstore", "flestop", "flefinished", "btnupstep", "btnstop", "btnbackground", "btndownerror", "btndownall", "flevalidatefail");
                getPageCache().put(CURRENT_STATUS, UPLOAD);
                break;
            // The mode selection panel hides flexpanelap6 only when enableSelectModelItem is
            // exactly "false", ignoring case.
            case SELECT_MODLE:
                if ("false".equalsIgnoreCase(enableSelectModelItem)) {
                    this.getView().setVisible(Boolean.FALSE, "flexpanelap6");
                } else {
                    this.getView().setVisible(Boolean.TRUE, "flexpanelap6");
                }
                this.getView().setVisible(Boolean.TRUE, "flestate", "fleselectmodel", "btnupstep", "btnstart");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "flevalidata", "flevalidata2", "fleinstore", "flestop", "flefinished", "btndownstep", "btnstop", "btnbackground", "flevalidatefail", "btndownerror", "btndownall", "btnreupload");

                getPageCache().put(CURRENT_STATUS, SELECT_MODLE);
                break;
            // The mode picks the validation panel: concurrent shows flevalidata, serial shows
            // flevalidata2. Only serial mode starts the validation bar; in concurrent mode the
            // store bar alone moves the page on.
            case VALIDATE:
                String model = (String) this.getModel().getValue("model");
                String canSee = CONCURRENT.equalsIgnoreCase(model) ? "flevalidata" : "flevalidata2";
                String canNotSee = CONCURRENT.equalsIgnoreCase(model) ? "flevalidata2" : "flevalidata";
                this.getView().setVisible(Boolean.TRUE, "flestate", canSee, "btnstop", "btnbackground");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel", "fleinstore", canNotSee, "flestop", "flefinished", "btndownstep", "btnupstep", "btnstart", "flevalidatefail", "btndownerror", "btndownall", "btnreupload");
                getPageCache().put(CURRENT_STATUS, VALIDATE);

                if (!CONCURRENT.equalsIgnoreCase(model)) {
                    startProcesser(VALIDATE);
                }
                break;
            // Shows the store panel with its count label; whatever called this step keeps its bars
            // running.
            case INSTORE:
                this.getView().setVisible(Boolean.TRUE, "flestate", "fleinstore", "btnstop", "btnbackground", "lblinstorevalue");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel", "flevalidata", "flevalidata2", "flestop", "flefinished", "btndownstep", "btnupstep", "btnstart", "flevalidatefail", "btndownerror", "btndownall", "btnreupload");

                getPageCache().put(CURRENT_STATUS, INSTORE);
                break;
            // Stops both bars, shows the result panels and download buttons, and refreshes the
            // parent view. It then writes an operation log entry under the re-upload key.
            case FINISHED:
                stopProcesser(VALIDATE);
                stopProcesser(INSTORE);
                this.getView().setVisible(Boolean.TRUE, "flestate", "flefinished", "btndownerror", "btndownall", "btnreupload", "flefinished2");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel", "flevalidata", "flevalidata2", "flestop", "fleinstore", "btndownstep", "btnupstep", "btnstart", "flevalidatefail", "btnstop", "btnbackground", "flefailed");
                getPageCache().put(CURRENT_STATUS, FINISHED);
                IFormView parentView = this.getView().getParentView();
                if (!HRObjectUtils.isEmpty(parentView)) {
                    parentView.invokeOperation("refresh");
                    this.getView().sendFormAction(parentView);
                }
                OperateLogService.commonWriteLog("24E05ECYZ6K0", "epa_objindimportstart", "btnreupload",
                        new MultiLangEnumBridge("重新上传", "ObjIndImportStartPlugin_14", "opmc-epa-formplugin"),
                        new MultiLangEnumBridge("重新上传成功", "ObjIndImportStartPlugin_15", "opmc-epa-formplugin"));
                break;
            // Stops both bars and shows only the stopped panel and the re-upload button.
            case TERMINATOR:
                stopProcesser(VALIDATE);
                stopProcesser(INSTORE);
                this.getView().setVisible(Boolean.TRUE, "flestate", "flestop", "btnreupload");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel", "flevalidata", "flevalidata2", "flefinished", "fleinstore", "btndownstep", "btnupstep", "btnstart", "flevalidatefail", "btnstop", "btnbackground", "btndownerror", "btndownall");
                getPageCache().put(CURRENT_STATUS, TERMINATOR);
                break;
            // Does not stop bars itself; dealOnProgressForValiResult stops both before switching
            // here.
            case VALIDATE_FAILED:
                this.getView().setVisible(Boolean.TRUE, "flestate", "btndownerror", "btndownall", "btnreupload", "flevalidatefail");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel", "flevalidata", "flevalidata2", "flestop", "fleinstore", "btndownstep", "btnupstep", "btnstart", "flefinished2", "btnstop", "btnbackground", "flefailed", "flefinished");
                getPageCache().put(CURRENT_STATUS, VALIDATE_FAILED);
                break;
            // The result overlays adjust the finished or terminated view after the step was set,
            // and do not change currentStatus.
            case NO_SUCCESS_BILL:
                this.getView().setVisible(Boolean.TRUE, "flefail1", "flefail2", "flefailed");
                this.getView().setVisible(Boolean.FALSE, "flesuccess1", "flesuccess2", "btndownall", "flefinished2");
                break;
            case NO_FAIL_BILL:
                this.getView().setVisible(Boolean.TRUE, "flesuccess1", "flesuccess2");
                this.getView().setVisible(Boolean.FALSE, "flefail1", "flefail2", "btndownerror", "btndownall");
                break;
            case NO_SUCCESS_AND_FAIL_BILL:
                this.getView().setVisible(Boolean.FALSE, "flefail1", "flefail2", "flesuccess1", "flesuccess2");
                break;
            case "validateNoSuccessBill":
                this.getView().setVisible(Boolean.TRUE, "flefail3");
                this.getView().setVisible(Boolean.FALSE, "flesuccess3", "btndownall");
                break;
            // Swap the generic remaining-time tip for the minute and second panel once an estimate
            // exists.
            case "hasTimeRemaining":
                this.getView().setVisible(Boolean.TRUE, "fleremaintime");
                this.getView().setVisible(Boolean.FALSE, "lblremainingtip");
                break;
            case "hasValidateTimeRemaining":
                this.getView().setVisible(Boolean.TRUE, "fleremaintime1");
                this.getView().setVisible(Boolean.FALSE, "lblremainingtip1");
                break;
            default:
                break;
        }
    }

    /**
     * Marks the step as BACK_RUN before closing, so beforeClosed does not cancel the close. It
     * then hands the task id and file name to the import-export helper to create a background
     * task.
     */
    private void toBackground() {
        getPageCache().put(CURRENT_STATUS, BACK_RUN);
        closeForm();
        String taskPKId = getTaskPKId();
        String filename = (String) getModel().getValue("filename");
        HRImExptTaskServiceHelper.createBallTask(taskPKId, "import", filename, this.getView());
    }

    private void closeForm() {
        this.getView().close();
    }

    private void setStart(boolean start) {
        getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
    }

    /**
     * Shows the cached progress of the store phase. A positive finished count moves the page to
     * INSTORE and shows "(3/10)" for finished "3" and total "10". A timeRemaining of 125 shows 2
     * minutes 5 seconds, while 45 shows minute "0" and hides the minute panel. The total is kept
     * in the page cache.
     */
    private void displayInfo(Map<String, Object> data) {
        Integer progress = (Integer) data.get("progress");
        Label lblprogress = this.getControl("lblprogress");
        lblprogress.setText(progress + "%");
        String finishedBillCount = (String) data.get("finishedBillCount");
        String totalBillCount = (String) data.get("totalBillCount");
        // A blank count skips the store view; a non-numeric count throws and is caught in
        // onProgress.
        if (StringUtils.isNotBlank(finishedBillCount) && Integer.parseInt(finishedBillCount) > 0) {
            String sta = getPageCache().get(CURRENT_STATUS);
            // Avoids re-applying the INSTORE layout on every tick once the page is already in that
            // step.
            if (!INSTORE.equalsIgnoreCase(sta)) {
                statusControlDisplay(INSTORE);
            }
            Label lblinstorevalue = this.getControl("lblinstorevalue");
            lblinstorevalue.setText("(" + finishedBillCount.concat("/").concat(totalBillCount) + ")");
        }
        Label lblremainingm = this.getControl("lblremainingm");
        Label lblremainings = this.getControl("lblremainings");
        Integer timeRemaining = (Integer) data.get("timeRemaining");
        if (timeRemaining != null && timeRemaining > 0) {
            statusControlDisplay("hasTimeRemaining");
            String minite = String.valueOf(timeRemaining / 60);
            String second = String.valueOf(timeRemaining % 60);
            lblremainingm.setText(minite);
            lblremainings.setText(second);
            if ("0".equalsIgnoreCase(minite)) {
                this.getView().setVisible(Boolean.FALSE, "flexmini");
            }
        }
        this.getView().getPageCache().put("totalBillCount", totalBillCount);
    }

    /**
     * Null until startImportTask succeeds, so cache paths built before submission use no task id.
     */
    private String getTaskPKId() {
        return (String) this.getPageCache().get("import_taskPKid");
    }

    /**
     * With form id "F" and task "7" the key is "EXPT_SUSPEND_F_7"; without a task id the suffix is
     * left out.
     */
    private String getCurrentAppCacheKey() {
        String taskId = StringUtils.isNotBlank(getTaskPKId()) ? "_" + getTaskPKId() : "";
        return "EXPT_SUSPEND_" + getEntityNumber() + taskId;
    }

    /**
     * The page cache comes before the custom parameter; the result is null when neither holds a
     * form id.
     */
    private String getEntityNumber() {
        //优先从页面缓存获取
        String formId = (String) this.getPageCache().get("formId");
        if (StringUtils.isEmpty(formId)) {
            formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
        }
        return formId;
    }

    /**
     * Builds the same area parameters as the template download, without permissions, precision or
     * score method, and validates the uploaded server file against them. A failed result becomes
     * an Exception carrying its message, for upload to show. On success the sheet maps go into the
     * page cache for startImportTask, and the total rows, template id and operation type go into
     * the model.
     */
    private void checkTemplate() throws Exception {
        Object extparam = this.getModel().getValue("extparam");
        String serverPath = (String) this.getModel().getValue("serverUrl");
        String routeAppId = MethodUtil.getRouteAppId(this.getView().getFormShowParameter().getServiceAppId());
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        //被评价对象ID
        Object actevalObjId = showParameter.getCustomParam("actevalObjid");
        ActivityEvaluationObjectApplicationService APP_SERVICE = new ActivityEvaluationObjectApplicationService();
        //根据ID查询被评价对象
        DynamicObject dynamicObject = APP_SERVICE.queryActevalObj(actevalObjId);
        //设置取得结果合集
        DynamicObjectCollection areaConfEntry = dynamicObject.getDynamicObjectCollection("areaentry");
        // 必要的参数
        List<Map<String, Object>> param = new ArrayList<>(10);
        for (int i = 0; i < areaConfEntry.size(); i++) {
            Long confId = areaConfEntry.get(i).getLong("areaconf");
            DynamicObject areaReg = areaConfEntry.get(i).getDynamicObject("areareg");
            long areaInstanceId = areaConfEntry.get(i).getLong("areains");
            Long areaRegId = areaReg.getLong("id");
            // Uses the same three-area filter as the template download, so both build parameters
            // from the same set of areas.
            if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)
                    || areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)
                    || areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
                IndAreaRegEnum indAreaRegEnum = IndAreaRegEnum.get(areaRegId);
                Map<String, Object> map = new HashMap<>(16);
                map.put("confid", confId);
                map.put("arearegid", areaRegId);
                map.put("entityName", indAreaRegEnum.getObjAreaIndEntity());
                map.put("entityConf", indAreaRegEnum.getAreaConfEntity());
                map.put("areaInsId", areaInstanceId);
                map.put("pageCustomParams", showParameter.getCustomParams());
                param.add(map);
            }
        }
        Result result = IndicatorImportService.templateValidate(serverPath, param);
        if (!result.isSuccess()) {
            throw new Exception(result.getMsg());
        }

        Map<String, Object> ret = (Map<String, Object>) result.getData();

        // These page cache values are read back by startImportTask; a new upload replaces them.
        getPageCache().put("sheetEntityMap", (String) ret.get("sheetEntityMap"));
        getPageCache().put("sheetRowCountMap", (String) ret.get("sheetRowCountMap"));
        getPageCache().put("effectSheetNames", (String) ret.get("effectSheetNames"));

        // totalrow is later sent as totalRow, and optypeText labels the import type shown on the
        // page.
        this.getModel().setValue("totalrow", ret.get("totalrow"));
        this.getModel().setValue("tplpkid", ret.get("tplpkid"));
        this.getModel().setValue("optype", ret.get("optype"));
        Label lblimporttype = this.getControl("lblimporttype");
        lblimporttype.setText((String) ret.get("optypeText"));
    }

    /**
     * Adds fixed routing values (form epa_actevalobj, app epa, entity epa_genareaindicator, import
     * type, "new" category) to the page's custom parameters. It then adds the upload ids, sheet
     * maps, area config map, mode, serialized request context and local IP, and submits the task.
     * On success the returned id becomes the task id under import_taskPKid; on failure the message
     * is shown and false returned.
     */
    private boolean startImportTask() {
        Map<String, Object> params = null;
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
        String routeAppId = MethodUtil.getRouteAppId(serviceAppId);

        params = showParameter.getCustomParams();
        params.put("formId", "epa_actevalobj");
        params.put("appId", "epa");
        params.put("routeAppId", "epa");
        params.put("oprtype", OprType.IMPORT.getValue());
        params.put("OprCategory", "new");
        //指标导入的实体类型
        params.put("entityType", "epa_genareaindicator");
        params.put("fileuploadid", getModel().getValue("fileuploadid"));
        params.put("fileSize", getModel().getValue("filesize"));
        // Start time in epoch milliseconds; the result entry later returns it as userStartTime for
        // the cost time.
        params.put("userStartTime", new Date().getTime());
        params.put("sheetEntityMap", getPageCache().get("sheetEntityMap"));
        params.put("sheetCountRow", getPageCache().get("sheetRowCountMap"));
        //区域配置实例字典
        params.put("areaConfigMap", getAreaConfigMap());
        params.put("effectSheetNames", getPageCache().get("effectSheetNames"));
        params.put("totalRow", getModel().getValue("totalrow"));
        params.put("fileUrl", getModel().getValue("serverUrl"));
        params.put("fileName", getModel().getValue("filename"));
        // The model's "model" value, serial or concurrent, is sent as serialModel.
        params.put("serialModel", getModel().getValue("model"));
        params.put("requestContext", SerializationUtils.toJsonString(RequestContext.get()));
        params.put("sourceIp", NetAddressUtils.getLocalIpAddress());
        String extparam = (String) getModel().getValue("extparam");
        params.put("extParam", extparam);

        //区域权限
        String indPermission = (String) showParameter.getCustomParam("indPermissionCache");
        // The permission JSON is parsed and written out again, and sent as allareaperm only when
        // the custom parameter is present.
        Map<Long, ContentAreaEntryEvaDto> areaEntryEvaDtoMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(indPermission)) {
            areaEntryEvaDtoMap = JSON.parseObject(indPermission, new TypeReference<Map<Long, ContentAreaEntryEvaDto>>() {
            });
        }
        if (StringUtils.isNotEmpty(indPermission)) {
            params.put("allareaperm", JSON.toJSONString(areaEntryEvaDtoMap));
        }
        // 日志中不输出序列化的请求上下文（含会话信息）
        Map<String, Object> logParams = new HashMap<>(params);
        logParams.remove("requestContext");
        LOGGER.info("========================params:{}========================", logParams);
        Result result = IndicatorImportService.submitNewTask(params);
        if (result.isSuccess()) {
            // The task id is stored as a string; every later cache lookup and stop request depends
            // on it.
            getPageCache().put("import_taskPKid", String.valueOf(result.getData()));
            return true;
        } else {
            getView().showMessage(result.getMsg());
            return false;
        }
    }

    /**
     * Downloads the result report for all rows or only failed rows, using file ids cached under
     * the task's "urls" entry. The buttons appear only in FINISHED and VALIDATE_FAILED, which are
     * reached only after the result entry was seen.
     */
    private void downErrorFile(String type) {
        IHRAppCache cache = HRAppCache.get("epa");
        Map<String, Object> result = cache.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "result"), Map.class);
        Map<String, String> customData = cache.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "urls"), Map.class);
        // A system abort means no report was produced, so both downloads stop at this tip.
        if ((Boolean) result.getOrDefault("sysTerminator", false)) {
            this.getView().showTipNotification(ResManager.loadKDString("系统发生异常，程序已被迫中止，结果报告生成失败，请联系管理员。", "ObjIndImportStartPlugin_9", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        // btndownall uses errorFileForAllData and btndownerror uses errorFileForErrorData. A
        // missing map or blank id means the report is still being generated.
        if ("btndownall".equals(type)) {
            if (customData == null || StringUtils.isBlank(customData.get("errorFileForAllData"))) {
                this.getView().showTipNotification(ResManager.loadKDString("结果报告正在生成，请稍后重试。", "ObjIndImportStartPlugin_10", "opmc-epa-formplugin", new Object[0]));
                return;
            }
            String url = UrlService.getAttachmentFullUrl(customData.get("errorFileForAllData"));
            this.getView().download(url);
        } else {
            if (customData == null || StringUtils.isBlank(customData.get("errorFileForErrorData"))) {
                this.getView().showTipNotification(ResManager.loadKDString("结果报告正在生成，请稍后重试。", "ObjIndImportStartPlugin_10", "opmc-epa-formplugin", new Object[0]));
            } else {
                String fileId = customData.get("errorFileForErrorData");
                String url = UrlService.getAttachmentFullUrl(fileId);
                this.getView().download(url);
            }
        }
    }

    /**
     * Fills the finished view from the result entry. The total is shown as "(total/total)", the
     * cost time when an end time exists, and success and failure counts in both result panels. It
     * then picks overlays for no successes, no failures or user termination. Counts are decimal
     * strings and are parsed or compared as strings.
     */
    private void displayResultData(Map<String, Object> result) {
        Label lblinstorevalue = this.getControl("lblinstorevalue");
        Label lblresultstatics54 = this.getControl("lblresultstatics54");
        Label lblresultstatics541 = this.getControl("lblresultstatics541");
        String totalBillCount = (String) result.get("totalBillCount");
        lblinstorevalue.setText("(" + totalBillCount.concat("/").concat(totalBillCount) + ")");

        String userStartTime = (String) result.get("userStartTime");
        String userEndTime = (String) result.get("userEndTime");
        if (StringUtils.isNotBlank(userEndTime)) {
            String costTimeStr = TaskInfoHelper.costTimeIgnoreMs(Long.parseLong(userEndTime), Long.parseLong(userStartTime));
            String remainingTime = String.format(ResManager.loadKDString("共耗时 %s", "ObjIndImportStartPlugin_11", "opmc-epa-formplugin", new Object[0]), costTimeStr);
            lblresultstatics54.setText(remainingTime);
            lblresultstatics541.setText(remainingTime);
        }
        //导入结果data统计
        String successedBillCount = (String) result.get("successedBillCount");
        // A missing success count is treated as "0", so the no-success overlay applies.
        successedBillCount = (successedBillCount == null) ? "0" : successedBillCount;
        // With total "10" and success "7", the failure count is 3.
        int lostCount = Integer.parseInt(totalBillCount) - Integer.parseInt(successedBillCount);
        Label lblsuccesscount1 = this.getControl("lblsuccesscount1");
        Label lblsuccesscount2 = this.getControl("lblsuccesscount2");
        Label lblfailcount1 = this.getControl("lblfailcount1");
        Label lblfailcount2 = this.getControl("lblfailcount2");
        Label lbtotalcount1 = this.getControl("lbtotalcount1");
        Label lbtotalcount2 = this.getControl("lbtotalcount2");
        if (StringUtils.isNotBlank(successedBillCount) && StringUtils.isNotBlank(totalBillCount)) {
            //导入结果
            lblsuccesscount1.setText(successedBillCount);
            lblsuccesscount2.setText(successedBillCount);
            lblfailcount1.setText(String.valueOf(lostCount));
            lblfailcount2.setText(String.valueOf(lostCount));
            lbtotalcount1.setText(totalBillCount);
            lbtotalcount2.setText(totalBillCount);
        }
        // String comparisons: with total "0" and success "0" both overlays run, and NO_FAIL_BILL
        // is applied last.
        if (successedBillCount.equals("0")) {
            LOGGER.info("noSuccessBill_from_concurrentModel");
            statusControlDisplay(NO_SUCCESS_BILL);
        }
        if (successedBillCount.equals(totalBillCount)) {
            LOGGER.info("nofailBill_from_concurrentModel");
            statusControlDisplay(NO_FAIL_BILL);
        }

        String finishedBillCount = (String) result.get("finishedBillCount");
        // For a terminated task, finishedBillCount must be present and numeric. With total 10,
        // finished 6 and success 4, it shows 4 stopped and 2 failed; only the first failure label
        // is overwritten.
        boolean userHasTerminator = (boolean) result.getOrDefault("userHasTerminator", false);
        if (userHasTerminator) {
            LOGGER.info("userHasTerminator_from_concurrentModel");
            statusControlDisplay(TERMINATOR);
            Label lblterminatorcount = this.getControl("lblterminatorcount");
            int terminatorcount = Integer.parseInt(totalBillCount) - Integer.parseInt(finishedBillCount);
            lblterminatorcount.setText(String.valueOf(terminatorcount));
            int errorCount = Integer.parseInt(finishedBillCount) - Integer.parseInt(successedBillCount);
            lblfailcount1.setText(String.valueOf(errorCount));
            // When nothing was processed before the stop (finished 0), stopped equals total and
            // all success and failure panels are hidden.
            if (totalBillCount.equals(String.valueOf(terminatorcount))) {
                LOGGER.info("noSuccessAndFailBill_from_concurrentModel");
                statusControlDisplay(NO_SUCCESS_AND_FAIL_BILL);
            }
        }
        if ((Boolean) result.getOrDefault("sysTerminator", false)) {
            this.getView().showErrorNotification(ResManager.loadKDString("系统发生异常，程序已被迫中止，结果报告生成失败，请联系管理员。", "ObjIndImportStartPlugin_9", "opmc-epa-formplugin", new Object[0]));
        }
    }


    /**
     * The seven labels sit in different step panels; each shows the uploaded name and downloads
     * clientUrl when clicked.
     */
    private void displayFilename(String filename) {
        //文件名称
        Label lblfilename1 = this.getControl("lblfilename1");
        Label lblfilename2 = this.getControl("lblfilename2");
        Label lblfilename3 = this.getControl("lblfilename3");
        Label lblfilename4 = this.getControl("lblfilename4");
        Label lblfilename5 = this.getControl("lblfilename5");
        Label lblfilename6 = this.getControl("lblfilename6");
        Label lblfilename7 = this.getControl("lblfilename7");
        lblfilename1.setText(filename);
        lblfilename2.setText(filename);
        lblfilename3.setText(filename);
        lblfilename4.setText(filename);
        lblfilename5.setText(filename);
        lblfilename6.setText(filename);
        lblfilename7.setText(filename);
    }

    /**
     * Handles each tick of the store bar. If a result exists and the step is INSTORE, the bar is
     * set to 99 and the page finishes. If a result exists while still in VALIDATE, which is how
     * concurrent mode leaves validation, the page moves to INSTORE and finishes on the next tick.
     * With no result, the processing entry drives the bar and the labels; if it is absent too, the
     * tick is skipped.
     */
    private void dealOnProgress(ProgressEvent evt) {
        IHRAppCache cache = HRAppCache.get("epa");
        Map<String, Object> result = cache.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "result"), Map.class);
        String status = getPageCache().get(CURRENT_STATUS);
        if (result != null && INSTORE.equalsIgnoreCase(status)) {
            evt.setProgress(99);
            statusControlDisplay(FINISHED);
            displayResultData(result);
        } else if (result != null && VALIDATE.equalsIgnoreCase(status)) {
            evt.setProgress(99);
            statusControlDisplay(INSTORE);
        } else if (result == null) {
            Map<String, Object> data = cache.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "processing"), Map.class);
            if (data == null) {
                return;
            }
            Map<String, Integer> virtualProcess = null;
            Integer progress = (Integer) data.get("progress");
            // A cached 100 is shown as 99, so the bar never completes before the result entry
            // exists.
            if (progress >= 100) {
                progress = 99;
            } else if (progress < 90) {
                // When the task reports "canotstop" below 90 percent, the stop button is hidden
                // and the labels get virtual figures. The bar itself still takes the cached
                // progress.
                String stat = (String) cache.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "status"), String.class);
                if ("canotstop".equals(stat)) {
                    this.getView().setVisible(Boolean.FALSE, "btnstop");
                    virtualProcess = MethodUtil.getVirtualProcess(progress, (Integer) data.get("timeRemaining"),
                            Float.parseFloat((String) data.get("finishedBillCount")), Integer.parseInt((String) data.get("totalBillCount")));
                    data.put("progress", virtualProcess.get("progress"));
                    data.put("timeRemaining", virtualProcess.get("timeRemaining"));
                    Integer finishedBillCount = virtualProcess.get("finishedBillCount");
                    if (ObjectUtils.isNotEmpty(finishedBillCount)) {
                        data.put("finishedBillCount", String.valueOf(virtualProcess.get("finishedBillCount")));
                    }
                }
            }
            // The progress must be present in the processing entry; a null value fails when
            // unboxed and is caught in onProgress.
            evt.setProgress(progress);
            displayInfo(data);
        }
    }

    /**
     * Handles each tick of the validation bar in serial mode. Counts come from the processing
     * entry and default to "0". Once a result entry exists, its validation counts, with the total
     * still taken from processing, go to dealOnProgressForValiResult. Otherwise the bar and the
     * "(done/total)" and percent labels are updated.
     */
    private void dealOnProgressForVali(ProgressEvent evt) {
        Label lblvalidateprocess1 = this.getControl("lblvalidateprocess1");
        Label lblvalidateprocess2 = this.getControl("lblvalidateprocess2");
        IHRAppCache cache = HRAppCache.get("epa");
        Map<String, Object> data = cache.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "processing"), Map.class);
        if (data == null) {
            return;
        }
        Integer finishedValidateBillCount = Integer.parseInt((String) data.getOrDefault("finishedValidateBillCount", "0"));
        Integer totalBillCount = Integer.parseInt((String) data.getOrDefault("totalBillCount", "0"));
        Map<String, Object> resultData = cache.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "result"), Map.class);
        if (resultData != null) {
            finishedValidateBillCount = Integer.parseInt((String) resultData.getOrDefault("finishedValidateBillCount", "0"));
            Integer successedValidateBillCount = Integer.parseInt((String) resultData.getOrDefault("successedValidateBillCount", "0"));
            totalBillCount = Integer.parseInt((String) data.getOrDefault("totalBillCount", "0"));
            dealOnProgressForValiResult(evt, totalBillCount, finishedValidateBillCount, successedValidateBillCount, resultData);
        } else {
            // Nothing updates until at least one row is validated, so the labels keep their INIT
            // values.
            if (finishedValidateBillCount > 0) {
                // The fraction is truncated and held between 1 and 99: 37 of 120 gives 30.8, shown
                // as 30%. A zero total makes the float quotient infinite, which casts to the
                // largest int and is shown as 99.
                int progress = (int) ((finishedValidateBillCount.floatValue() / totalBillCount) * 100);
                if (progress >= 100) {
                    progress = 99;
                } else if (progress == 0) {
                    progress = 1;
                }
                evt.setProgress(progress);
                //“校验”百分比
                lblvalidateprocess1.setText("(" + finishedValidateBillCount + "/" + totalBillCount + ")");
                lblvalidateprocess2.setText(progress + "%");
                //剩余---分---秒
                Label lblremainingm1 = this.getControl("lblremainingm1");
                Label lblremainings1 = this.getControl("lblremainings1");
                // A validateTimeRemaining of 75 shows 1 minute 15 seconds; below 60 the minute
                // panel flexmini1 is hidden.
                Integer validateTimeRemaining = (Integer) data.get("validateTimeRemaining");
                if (validateTimeRemaining != null && validateTimeRemaining > 0) {
                    statusControlDisplay("hasValidateTimeRemaining");
                    String minite = String.valueOf(validateTimeRemaining / 60);
                    String second = String.valueOf(validateTimeRemaining % 60);
                    lblremainingm1.setText(minite);
                    lblremainings1.setText(second);
                    if ("0".equalsIgnoreCase(minite)) {
                        this.getView().setVisible(Boolean.FALSE, "flexmini1");
                    }
                }
            }
        }
    }

    /**
     * Ends the validation phase. If every row passed, the page moves from VALIDATE to INSTORE and
     * the store bar keeps polling. Otherwise both bars stop, and the page shows either the
     * termination summary or the validation failure summary.
     */
    private void dealOnProgressForValiResult(ProgressEvent evt, Integer totalBillCount, Integer finishedValidateBillCount, Integer successedValidateBillCount, Map<String, Object> resultData) {
        evt.setProgress(99);
        stopProcesser(VALIDATE);
        // Integer.equals compares the values, so large counts match correctly.
        if (successedValidateBillCount.equals(totalBillCount)) {
            //通过
            if ((VALIDATE.equalsIgnoreCase(getPageCache().get(CURRENT_STATUS)))) {
                statusControlDisplay(INSTORE);
            }
        } else {
            stopProcesser(INSTORE);
            // Termination summary: with total 10, validated 6 and passed 6, it shows 4 stopped and
            // 0 failed, so NO_FAIL_BILL applies. The checks go in order: all rows stopped, then no
            // passes, then no failures.
            if (resultData != null && (boolean) resultData.getOrDefault("userHasTerminator", false)) {
                LOGGER.info("userHasTerminator_from_serialModel");
                statusControlDisplay(TERMINATOR);
                Label lbtotalcount1 = this.getControl("lbtotalcount1");
                lbtotalcount1.setText(String.valueOf(totalBillCount));

                Label lblterminatorcount = this.getControl("lblterminatorcount");
                int terminatorcount = totalBillCount - finishedValidateBillCount;
                lblterminatorcount.setText(String.valueOf(terminatorcount));

                int errorCount = finishedValidateBillCount - successedValidateBillCount;
                Label lblsuccesscount1 = this.getControl("lblsuccesscount1");
                lblsuccesscount1.setText(String.valueOf(successedValidateBillCount));

                Label lblfailcount1 = this.getControl("lblfailcount1");
                lblfailcount1.setText(String.valueOf(errorCount));

                if (totalBillCount.equals(terminatorcount)) {
                    statusControlDisplay(NO_SUCCESS_AND_FAIL_BILL);
                } else if (successedValidateBillCount.equals(0)) {
                    LOGGER.info("noSuccessAndFailBill_from_serialModel");
                    statusControlDisplay(NO_SUCCESS_BILL);
                } else if (errorCount == 0) {
                    LOGGER.info("nofailBill_from_serialModel");
                    statusControlDisplay(NO_FAIL_BILL);
                }
                return;
            }
            //不通过
            statusControlDisplay(VALIDATE_FAILED);
            // Failures are counted against the total, so 10 rows with 7 passes shows 3 failed, and
            // the success panel is filled only when at least one row passed.
            Label lblfailcount3 = this.getControl("lblfailcount3");
            lblfailcount3.setText(String.valueOf(totalBillCount - successedValidateBillCount));
            Label lbtotalcount3 = this.getControl("lbtotalcount3");
            lbtotalcount3.setText(String.valueOf(totalBillCount));

            if (successedValidateBillCount > 0) {
                Label lblsuccesscount3 = this.getControl("lblsuccesscount3");
                lblsuccesscount3.setText(String.valueOf(successedValidateBillCount));
            } else {
                statusControlDisplay("validateNoSuccessBill");
            }
            // The result entry must hold numeric userStartTime and userEndTime strings here;
            // unlike displayResultData, no blank check is made.
            if (resultData != null) {
                Label lblresultstatics5411 = this.getControl("lblresultstatics5411");
                String costTimeStr = TaskInfoHelper.costTimeIgnoreMs(Long.parseLong((String) resultData.get("userEndTime")), Long.parseLong((String) resultData.get("userStartTime")));
                String remainingTime = String.format(ResManager.loadKDString("共耗时 %s", "ObjIndImportStartPlugin_11", "opmc-epa-formplugin", new Object[0]), costTimeStr);
                lblresultstatics5411.setText(remainingTime);
            }
        }
    }


    /**
     * Resets the chosen bar to 0 before starting it, so each run polls from the beginning; other
     * types are ignored.
     */
    private void startProcesser(String type) {
        if (INSTORE.equals(type)) {
            ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
            bar.setPercent(0);
            bar.start();
        } else if (VALIDATE.equals(type)) {
            ProgressBar bar = this.getView().getControl(PROGRESSBARAPVALI);
            bar.setPercent(0);
            bar.start();
        }
    }

    /**
     * Stopping ends the ticks for that bar only; the type names match the step constants exactly.
     */
    private void stopProcesser(String type) {
        LOGGER.info("stopProcesser_type=" + type);
        if (INSTORE.equals(type)) {
            ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
            bar.stop();
        } else if (VALIDATE.equals(type)) {
            ProgressBar bar = this.getView().getControl(PROGRESSBARAPVALI);
            bar.stop();
        }
    }

    /**
     * Deletes the local temp copy named in filelocalpath and never throws. A FileSystemException
     * is logged at info level and any other failure as an error, so calls from finally and catch
     * blocks cannot hide the original outcome.
     */
    private void deleteLocalFile() {
        try {
            ImportFileUtil.deleteLocalTempFile((String) getModel().getValue("filelocalpath"));
        } catch (FileSystemException e) {
            LOGGER.info("file can't delete.");
        } catch (Throwable e) {
            LOGGER.error(e);
        }
    }
}
