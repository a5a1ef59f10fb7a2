/*
 * Shows the outcome of copying indicators: a title, up to two summary messages, a full message
 * grid and an optional error download. Everything comes from custom parameters: title, msgs (JSON
 * list of strings), errorReason (JSON list of maps), isgroup (presence selects group mode) and
 * groupname. afterCreateNewData sets the initial visibility. afterDoOperation reacts to showdetail
 * and download_error. A download builds an Excel file through HRExportDataHelper, wraps it in a
 * one-off attachment URL and sends a download action to the client.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 *@description 复制引入指标结果弹窗插件
 */
public class CopyIndicatorResultFormPlugin extends AbstractFormPlugin {

    private static final Log LOG = LogFactory.getLog(CopyIndicatorResultFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // Everything optional starts hidden, and the steps below reveal only what the custom
        // parameters call for.
        this.getView().setVisible(false, "msg1", "msg2", "detail", "opendetail");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        this.getView().setVisible(Boolean.FALSE, "download_error");
        String title = (String)formShowParameter.getCustomParam("title");
        String msgs = (String)formShowParameter.getCustomParam("msgs");
        String errorReason = (String)formShowParameter.getCustomParam("errorReason");
        Object isGroup = formShowParameter.getCustomParam("isgroup");
        // 标题，根据是小组还是个人显示
        Label groupTitleMsg = this.getControl("grouptitle");
        Label titleMsg = this.getControl("title");
        // The isgroup parameter works by presence alone: any non-null value selects the group
        // title label, whatever that value is.
        if (isGroup == null) {
            titleMsg.setText(title);
            this.getView().setVisible(false, "grouptitle");
        } else {
            this.getView().setVisible(false, "title");
            groupTitleMsg.setText(title);
        }
        if (msgs != null) {
            List<String> msgList = JSON.parseObject(msgs, List.class);
            // 启用前两条常规提示
            for (int index = 0; index < 2 && index <= msgList.size() - 1; index++) {
                String key = "msg" + (index + 1);
                Label msg = this.getControl(key);
                msg.setText(msgList.get(index));
                this.getView().setVisible(true, key);
            }
            // 查看详情，总共不超过两条，隐藏详情按钮
            if (msgList.size() <= 2) {
                this.getView().setVisible(false, "opendetail");
            } else {
                this.getView().setVisible(true, "opendetail");
            }

        }
        // The download button appears only when errorReason parses to a non-empty list. An empty
        // JSON array keeps it hidden.
        if (errorReason != null) {
            List<Map<String, Object>> errors = JSON.parseObject(errorReason, List.class);
            // 启用或隐藏下载错误原因
            if (errors != null && !errors.isEmpty()) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"download_error"});
            }
        }

    }

    /**
     * 操作执行后事件
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Operations are told apart by key: showdetail swaps the outline for the full message
        // grid, and download_error exports the error rows.
        super.afterDoOperation(args);
        FormOperate operate = ((FormOperate) args.getSource());
        String operateKey = operate.getOperateKey();

        // 单击查看详情，切换控件显示
        if ("showdetail".equals(operateKey)) {
            this.getView().setVisible(false, "outline");
            this.getView().setVisible(true, "detail");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String msgs = (String)formShowParameter.getCustomParam("msgs");
            if (msgs != null) {
                List<String> msgList = JSON.parseObject(msgs, List.class);
                IDataModel model = this.getModel();
                // Existing rows are cleared first so repeated clicks do not append duplicates. One
                // row is then created per message and filled by index, e.g. five messages give
                // rows 0 to 4.
                model.deleteEntryData("entryentity");
                model.batchCreateNewEntryRow("entryentity", msgList.size());
                for (int index = 0; index < msgList.size(); index++) {
                    model.setValue("msg", msgList.get(index), index);
                }
                // The grid is refreshed explicitly so the client shows the rows set through the
                // model.
                this.getView().updateView("entryentity");
            }
        } else if ("download_error".equals(operateKey)) {
            // 下载复制失败的错误原因
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Uses the same presence test as afterCreateNewData, so the export layout matches the
            // title that was shown.
            Object isGroup = formShowParameter.getCustomParam("isgroup");
            if (isGroup == null) {
                downloadCopyIndicatorError(formShowParameter);
            } else {
                downloadCopyGroupError(formShowParameter);
            }
        }
    }

    /**
     * Group-mode export: parses errorReason again and exports only a non-empty list, using the
     * group column heads.
     */
    private void downloadCopyGroupError(FormShowParameter formShowParameter) {
        String errorReason = (String)formShowParameter.getCustomParam("errorReason");
        List<Map<String, Object>> errors = JSON.parseObject(errorReason, List.class);
        if (errors != null && !errors.isEmpty()) {
            makeGroupExcel(errors);
        }
    }

    /**
     * Person-mode export: same parsing as the group case, but with name, number and reason
     * columns.
     */
    private void downloadCopyIndicatorError(FormShowParameter formShowParameter) {
        String errorReason = (String)formShowParameter.getCustomParam("errorReason");
        List<Map<String, Object>> errors = JSON.parseObject(errorReason, List.class);
        if (errors != null && !errors.isEmpty()) {
            makeExcel(errors);
        }
    }

    /**
     * Exports the rows to Excel and pushes a one-off download link to the client. The file name is
     * the localized template with today's date, formatted as yyyyMMdd, filling {0}.
     */
    private void makeGroupExcel(List<Map<String, Object>> errorDetails) {
        String excelName = ResManager.loadKDString("错误原因_{0}", "CopyIndicatorResultFormPlugin_0",
                "opmc-epa-formplugin", HRDateTimeUtils.format(new Date(), "yyyyMMdd"));
        List<HRExportHeadObject> headDataList = getGroupExportHead();
        try {
            // When no export URL comes back, nothing is sent to the client and no download starts.
            String exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, errorDetails, headDataList);
            if (!HRStringUtils.isEmpty(exportUrl)) {
                DisposableUrlParam param = new DisposableUrlParam();
                param.setEntityNum(this.getView().getEntityId());
                // The export path is relative, so it is prefixed with the domain context URL to
                // form the absolute address that the attachment link points at.
                param.setPath(UrlService.getDomainContextUrl() + "/" + exportUrl);
                param.setPermItem("4730fc9f000004ae");
                param.setPkId(0L);
                String attachUrl = AttachmentServiceHelper.genCustomAttachUrl(param);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                // The download action makes the client fetch the generated attachment URL.
                clientViewProxy.addAction("download", attachUrl);
            }
        } catch (IOException e) {
            LOG.error("export copy group error reasons failed", e);
            this.getView().showErrorNotification(ResManager.loadKDString("导出错误原因失败。", "CopyIndicatorResultFormPlugin_4", "opmc-epa-formplugin"));
        }
    }

    /**
     * Same flow as makeGroupExcel, differing only in the column heads supplied by getExportHead.
     */
    private void makeExcel(List<Map<String, Object>> errorDetails) {
        String excelName = ResManager.loadKDString("错误原因_{0}", "CopyIndicatorResultFormPlugin_0", "opmc-epa-formplugin", HRDateTimeUtils.format(new Date(), "yyyyMMdd"));
        List<HRExportHeadObject> headDataList = getExportHead();
        try {
            String exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, errorDetails, headDataList);
            if (!HRStringUtils.isEmpty(exportUrl)) {
                DisposableUrlParam param = new DisposableUrlParam();
                param.setEntityNum(this.getView().getEntityId());
                param.setPath(UrlService.getDomainContextUrl() + "/" + exportUrl);
                param.setPermItem("4730fc9f000004ae");
                param.setPkId(0L);
                String attachUrl = AttachmentServiceHelper.genCustomAttachUrl(param);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("download", attachUrl);
            }
        } catch (IOException e) {
            LOG.error("export copy indicator error reasons failed", e);
            this.getView().showErrorNotification(ResManager.loadKDString("导出错误原因失败。", "CopyIndicatorResultFormPlugin_4", "opmc-epa-formplugin"));
        }
    }

    /**
     * Column heads for person errors, keyed name, number and reason, matching the map keys read
     * from the error rows.
     */
    private List<HRExportHeadObject> getExportHead() {

        List<HRExportHeadObject> headDataList = new ArrayList<>(16);

        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "CopyIndicatorResultFormPlugin_1", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "CopyIndicatorResultFormPlugin_2", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("reason", ResManager.loadKDString("错误原因", "CopyIndicatorResultFormPlugin_3", "opmc-epa-formplugin")));

        return headDataList;
    }

    /**
     * Group error heads use the groupname custom parameter as the caption of the name column, so
     * the caller supplies that label.
     */
    private List<HRExportHeadObject> getGroupExportHead() {
        List<HRExportHeadObject> headDataList = new ArrayList<>(16);

        headDataList.add(new HRExportHeadObject("name", (String) this.getView().getFormShowParameter().getCustomParam("groupname")));
        headDataList.add(new HRExportHeadObject("reason", ResManager.loadKDString("错误原因", "CopyIndicatorResultFormPlugin_3", "opmc-epa-formplugin")));

        return headDataList;
    }
}
