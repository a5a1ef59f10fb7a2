/*
 * Operation plug-in of saving imported calibration results ("donothing_importsave" of
 * epa_actcalibobj), the operation the calibration result import plug-in submits its rows with in
 * place of a plain save. Its validator has matched each row to an object of the activity waiting
 * for calibration by performance file number, turned the level name into its seq and marked the
 * row as calibrated by hand. Each row's result is saved on that evaluation object as its calibrated
 * and its final result.
 */
package kd.opmc.epa.opplugin.web.calibration;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.calibration.CalibEvalObjApplicationService;

public class CalibResultImportSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        new CalibEvalObjApplicationService().saveImportCalibResult(e.getDataEntities());
    }
}
