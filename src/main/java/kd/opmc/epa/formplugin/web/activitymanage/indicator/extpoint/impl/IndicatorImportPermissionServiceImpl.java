/*
 * Decides whether an indicator import may go ahead: an empty string allows it and a localized
 * message refuses it. The execution-process permission check runs only when the caller came from
 * the to-be-formulated indicator page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorImportPermissionService;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 控制指标导入权限的扩展类
*/
public class IndicatorImportPermissionServiceImpl implements IndicatorImportPermissionService {

	@Override
	public String checkActivityPermission(String from) {
		// 来源不是待制定指标页面时，按照原有方式处理
		if (!"epa_tobetargetformulate".equals(from)) {
			return "";
		}
		// 判断考核活动的执行过程管理权限
		boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
		// The check is treated as a plain pass or fail, and only a failure produces non-empty
		// text.
		if (!isPass) {
			String msg = ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。",
					"IndicatorImportPermissionServiceImpl_0", "opmc-epa-formplugin");
			return msg;
		}

		return "";
	}

}
