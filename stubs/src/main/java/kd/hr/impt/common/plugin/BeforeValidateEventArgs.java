/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its import framework).
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.hr.impt.common.dto.ImportBillData;

public class BeforeValidateEventArgs {

    private final List<ImportBillData> billDatas;

    private final Map<String, Object> customParams;

    public BeforeValidateEventArgs(List<ImportBillData> billDatas, Map<String, Object> customParams) {
        this.billDatas = billDatas;
        this.customParams = customParams;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
