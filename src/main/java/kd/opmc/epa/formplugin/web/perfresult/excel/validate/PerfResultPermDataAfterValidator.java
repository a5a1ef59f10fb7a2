/*
 * Takes the AFTER slot of the import framework's validator order with an empty validate, so it
 * writes no log and leaves rows unchanged.
 */
package kd.opmc.epa.formplugin.web.perfresult.excel.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class PerfResultPermDataAfterValidator extends AbstractValidateHandler {

    @Override
    public ValidatorOrderEnum setValidatorRole() {

        return ValidatorOrderEnum.AFTER;
    }

    /**
     * Nothing runs here; billDataList and importLog are untouched.
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {

    }
}
