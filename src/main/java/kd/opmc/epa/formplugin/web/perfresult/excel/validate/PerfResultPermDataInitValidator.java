/*
 * Checks, for every imported performance-result row that links a file, that the current user holds
 * rights over that file's organizations. A row error is logged when either check fails. Both
 * permission lookups and the file query run once for the whole batch, before the loop. The loop
 * then tests each file's affiliateadminorg.id first and its org.id second. Rows without a file, or
 * whose file is not found, pass without a check.
 */
package kd.opmc.epa.formplugin.web.perfresult.excel.validate;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.application.service.perfresult.PerfResultApplicationService;

public class PerfResultPermDataInitValidator extends AbstractValidateHandler {

    @Override
    public ValidatorOrderEnum setValidatorRole() {

        // Takes the REPLACE slot of the framework's validator order.
        return ValidatorOrderEnum.REPLACE;
    }

    @Override
    public void validate(List<ImportBillData> billDatas, ImportLog importLog) {
        //组织权限

        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                "36", "24E05ECYZ6K0", "epa_performanceresult", "47150e89000000ac");

        // Rows without perffilef7 add nothing to the list. Repeated numbers stay in the list.
        List<String> perfNumbers =
                billDatas.stream()
                        .map(data -> data.getData().getJSONObject("epa_performanceresult").getJSONObject("perffilef7"))
                        .filter(perf -> !ObjectUtils.isEmpty(perf))
                        .map(perf -> perf.getString("number"))
                        .collect(Collectors.toList());
        DynamicObject[] perfList = new PerfResultApplicationService().getPerffileListByNumbers(perfNumbers);
        // Collectors.toMap has no merge function here, so two returned files that share a number
        // make it throw IllegalStateException.
        Map<String, DynamicObject> perfDyMap =
                Arrays.stream(perfList).collect(Collectors.toMap(dy -> dy.getString("number"), Function.identity()));

        //业务数据校验
        AuthorizedOrgResult permResult =
                (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(
                        "hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgSet",
                        new Object[]{RequestContext.get().getCurrUserId(), "24E05ECYZ6K0", "epa_performanceresult", "47150e89000000ac", "affiliateadminorg"});
        for (ImportBillData billData : billDatas) {

            JSONObject perfResult = billData.getData().getJSONObject("epa_performanceresult");
            JSONObject perfFile = perfResult.getJSONObject("perffilef7");
            // A row without a linked file, or whose number did not match a loaded file, gets no
            // permission check.
            if (ObjectUtils.isEmpty(perfFile)) {
                continue;
            }
            DynamicObject perfDy = perfDyMap.get(perfFile.getString("number"));
            if (ObjectUtils.isEmpty(perfDy)) {
                continue;
            }

            List<Long> hasPermOrgs = permResult.getHasPermOrgs();
            // Full admin-org permission passes this check. Otherwise the file's
            // affiliateadminorg.id must be among the authorized orgs.
            if (!permResult.isHasAllOrgPerm() && !hasPermOrgs.contains(perfDy.getLong("affiliateadminorg.id"))) {
                DataValidateServiceHelper.writeRowErrorLog(11, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex());
                // continue ensures a row gets at most one error from these two checks. Both
                // failures write the same error code.
                continue;
            }
            // The second check uses the org permission fetched from PermissionServiceHelper and
            // tests the file's org.id.
            if (!result.hasAllOrgPerm() && !result.getHasPermOrgs().contains(perfDy.getLong("org.id"))) {

                DataValidateServiceHelper.writeRowErrorLog(11, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex());
            }

        }

    }

}
