/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its import framework).
 */
package kd.hr.impt.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

/** A validator of imported bills; it writes a row log for each bill that fails. */
public abstract class AbstractValidateHandler {

    public abstract ValidatorOrderEnum setValidatorRole();

    public abstract void validate(List<ImportBillData> billDatas, ImportLog importLog);
}
