/*
 * Import plugin for adding assessment objects. It runs imports in override mode with perfile and
 * scheme as key fields, and it hides and locks the key-field choices on the import form. Before
 * saving, it drops every row whose responsible person number matches no user or a forbidden user,
 * and it logs a failure for that row. The form is reached by reflection on the import context's
 * view field.
 */
package kd.opmc.epa.formplugin.web.scheme;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class AssessObjectJoinInImportPlugin extends BatchImportPlugin {

	private static final Log LOGGER = LogFactory.getLog(kd.opmc.epa.formplugin.web.scheme.AssessObjectJoinInImportPlugin.class);
	private static final String SCHEME_NUMBER = "scheme.number";

	@Override
	public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
		try {
			// The view is read by reflection from the context's declared view field; if it is
			// absent or not accessible, the error is logged and the import goes on with the form
			// unchanged.
			Field view = ctx.getClass().getDeclaredField("view");
			ReflectionUtils.makeAccessible(view);
			try {
				IFormView formView = (FormView) view.get(ctx);
				// Hides the two radio fields and disables keyfields so the user cannot change the
				// default key fields.
				formView.setVisible(false, new String[] { "radiofield", "radiofield2" });
				formView.setEnable(Boolean.valueOf(false), new String[] { "keyfields" });
				formView.getFormShowParameter().getCustomParam("schemeId");
				formView.updateView("keyfields");
			} catch (IllegalAccessException e) {
				LOGGER.error(e.getMessage());
			}
		} catch (NoSuchFieldException e) {
			LOGGER.error(e.getMessage());
		}
		return super.setContext(rc, ctx, startArgs);
	}

	public String getDefaultImportType() {
		// Sets override as the default import type, matched on the key fields given below.
		return "override";
	}

	public String getDefaultKeyFields() {
		return "perfile,scheme";
	}

	@Override
	public List<ComboItem> getOverrideFieldsConfig() {
		// If neither perfile nor scheme is offered by the base class, the returned list is empty.
		List<ComboItem> comboItems = super.getOverrideFieldsConfig();
		// 只保留perfile、scheme作为覆盖依据字段
		List<ComboItem> newComboItems = comboItems.stream()
				.filter(comboItem -> comboItem.getValue().equals("perfile") || comboItem.getValue().equals("scheme"))
				.collect(Collectors.toList());
		return newComboItems;
	}

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
		Iterator<ImportBillData> it = billdatas.iterator();

		// Gathers the responsible person numbers of all rows, leaving out rows without resperson
		// or number; if none remain, no user query runs and no row is removed.
		List<String> userNums = billdatas.stream()
				.filter(billData1 -> (billData1.getData().getJSONObject("resperson") != null))
				.filter(billData1 -> (billData1.getData().getJSONObject("resperson").getString("number") != null))
				.map(billData1 -> billData1.getData().getJSONObject("resperson").getString("number"))
				.collect(Collectors.toList());
		if (!userNums.isEmpty()) {
			DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id,number, isforbidden", (new QFilter("number", "in", userNums)).toArray());
			// Maps each user number to its forbidden flag; if the query returns the same number
			// twice, the later flag wins.
			Map<String, Boolean> userForbiddenMap = users.stream().collect(Collectors.toMap(user -> user.getString("number"),user -> user.getBoolean("isforbidden"),(v1, v2) -> v2));
			// The iterator is passed along so the current row can be removed during the walk
			// without a concurrent modification error.
			while (it.hasNext()) {
				ImportBillData billData = (it.next());
				if (!billData.isEmpty()) {
					isUserForbidden(it, billData, userForbiddenMap, logger);
				}
			}
		}

	}

	private Boolean isUserForbidden(Iterator<ImportBillData> it, ImportBillData billData,
			Map<String, Boolean> userForbiddenMap, ImportLogger logger) {
		JSONObject resperson = billData.getData().getJSONObject("resperson");
		if (resperson != null) {
			String userNumber = resperson.getString("number");
			if (StringUtils.isNotEmpty(userNumber)) {
				Boolean isForbidden = (Boolean) userForbiddenMap.get(userNumber);
				// A number missing from the map counts the same as a forbidden user: the row is
				// dropped and a failure is logged at its start index.
				if (isForbidden == null || isForbidden.booleanValue()) {
					it.remove();
					String isForbiddenMsg = ResManager.loadKDString("导入失败，导入时找不到考核责任人.工号={0}的考核责任人。", "AssessObjectJoinInImportPlugin_1",
							"opmc-epa-formplugin", new Object[] { userNumber });
					log(billData.getStartIndex(), isForbiddenMsg, logger);
					return Boolean.FALSE;
				}
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Appends the message to the row's existing log list and writes the cache back; if the row has
	 * no entry yet, it logs a new failed entry for that row.
	 */
	public void log(int rowIndex, String errorMsg, ImportLogger logger) {
		Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
		if (logCache.get(Integer.valueOf(rowIndex)) != null) {
			((List) logCache.get(Integer.valueOf(rowIndex))).add(new ImportLogger.ImportLog(errorMsg));
			logger.setLogCache(logCache);
		} else {
			logger.log(rowIndex, errorMsg).fail();
		}
	}

}
