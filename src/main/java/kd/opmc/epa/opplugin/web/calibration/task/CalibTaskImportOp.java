/*
 * Import plug-in of a calibration task's results, named by the task's import page
 * (epa_calibrationtask). Each imported row names a member of the task by its performance file
 * number (perffilenumber) and gives its calibrated score, level and remark. A row whose number is
 * no row of the task page the import page embeds is refused. The import saves nothing of the task
 * form itself (its donothing operation savedonothing); the results are set on the matching rows of
 * the embedded task page, whose plug-in derives the level from a score, saves each row as the
 * task's calibration record and redraws its chart, as when the handler types them in.
 */
package kd.opmc.epa.opplugin.web.calibration.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class CalibTaskImportOp implements HRImportPlugin {

    private static final String TASK_FORM = "epa_calibration_task";

    private static final String[] RESULT_FIELDS = {"csop", "clop", "remark"};

    private IFormView taskView;

    /** The task page's rows by performance file number. */
    private final Map<String, Integer> rowIndexes = new HashMap<>(16);

    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        IFormView importPage = SessionManager.getCurrent().getView(args.getPageId());
        taskView = importPage.getView((String) importPage.getFormShowParameter().getCustomParam("pageId"));
        DynamicObjectCollection rows = taskView.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            rowIndexes.put(rows.get(i).getString("perffilenumber"), i);
        }
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.AFTER;
            }

            @Override
            public void validate(List<ImportBillData> billDatas, ImportLog importLog) {
                for (ImportBillData data : billDatas) {
                    if (!rowIndexes.containsKey(data.getData().getJSONObject(TASK_FORM).getString("perffilenumber"))) {
                        importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                                ResManager.loadKDString("该绩效档案编号的评估对象不在本校准任务中。", "CalibTaskImportOp_0",
                                        "opmc-epa-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        args.getSubmitOPs().put(TASK_FORM, "savedonothing");
    }

    @Override
    public void afterCallOperation(AfterCallOperationEventArgs args) {
        for (DynamicObject imported : args.getDynamicObjects()) {
            int row = rowIndexes.get(imported.getString("perffilenumber"));
            for (String field : RESULT_FIELDS) {
                Object value = imported.get(field);
                if (value != null) {
                    taskView.getModel().setValue(field, value, row);
                }
            }
        }
    }
}
