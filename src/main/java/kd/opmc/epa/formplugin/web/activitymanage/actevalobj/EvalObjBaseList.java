/*
 * Drives the evaluation-object list of one assessment activity. The activity id comes from the
 * "activity" custom parameter of the form show parameter, and the activity is queried afresh by
 * each method that needs it. Filter-panel pickers and dropdowns are narrowed to that activity's
 * assessment groups and to the visible nodes of its workflow. After the "importindsoi" operation,
 * a modal import form opens with either the selected rows or object ids worked out from the
 * current tab. After "refresh", the parent view is refreshed too. The list also gets fixed
 * columns, a white background, and custom sums turned off.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 *
 *评估对象基础列表插件
 *
 */
public class EvalObjBaseList extends HRDataBaseList {

	/**
	 * Field keys of the node filter, shared by the F7 restriction and the combo setup so both
	 * match the same columns.
	 */
	private static final String PASSESSNODE_CUSTOMNAME = "passessnode.customname";
	private static final String PASSESSNODE_ID = "passessnode.id";

	/**
	 * Picker field whose choices are narrowed to records whose business field number equals
	 * BUSSINESSFIELD_NUMBER.
	 */
	private static final String PERFFILE_PMDPERSON_NAME = "perffile.pmdperson.name";
	private static final String BUSSINESSFIELD_NUMBER = "105010_S";

	/**
	 * Logger used only by beforeCreateListColumns.
	 */
	private static final Log LOG = LogFactory.getLog(EvalObjBaseList.class);

	/**
	 * Adds conditions to the event's own filter list in place, so the picker opened for the field
	 * shows only rows that pass them; other fields are left unchanged.
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
		// Group picker: only groups listed in the activity's assgroupentry. For example, entries
		// holding groups 11 and 12 give the filter id in (11, 12).
		if ("assgroup.name".equals(fieldName) || "assgroup.id".equals(fieldName)) {
			List<QFilter> qFilters = args.getQfilters();
			Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
			DynamicObject activity = assessActivityService.queryOne(activityId);
			DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
			List<Long> ids = assgroupentry.stream().map(dy -> dy.getDynamicObject(
					"assgroup")).filter(group -> group != null).map(group -> group.getLong("id")).collect(Collectors.toList());
			qFilters.add(new QFilter("id", "in", ids));
		} else if (PASSESSNODE_CUSTOMNAME.equals(fieldName)||PASSESSNODE_ID.equals(fieldName)) {
			Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
			DynamicObject activityDynObj = assessActivityService.queryOne(activityId);
			List<QFilter> qFilters = args.getQfilters();

			long perfWorkFlowId = activityDynObj.getLong("perfworkflow.id");
			qFilters.add(new QFilter("isshow", "=", "1"));
			qFilters.add(new QFilter("defproc", "=", perfWorkFlowId));
		} else if (PERFFILE_PMDPERSON_NAME.equals(fieldName)) {
			List<QFilter> qFilters = args.getQfilters();
			qFilters.add(new QFilter("bussinessfield.number", "=", BUSSINESSFIELD_NUMBER));
		}
	}

	/**
	 * Builds both combo lists once and assigns them to the scheme and common filter columns alike,
	 * so the two filter areas offer the same choices.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// 加载过滤面板时设置考评组
		List<ComboItem> combos = buildComboItems();
		List<ComboItem> nodeCombos = buildNodeComboItems();
		// Each column is cast to the concrete type, because setComboItems is called on that type.
		List<SchemeFilterColumn> schemeFilterCols =
				args.getSchemeFilterColumns().stream().map(filterFilterCol -> (SchemeFilterColumn) filterFilterCol).collect(Collectors.toList());
		for (SchemeFilterColumn schemeFilterColumn : schemeFilterCols) {
			String fieldName = schemeFilterColumn.getFieldName();
			if (HRStringUtils.equals(fieldName, "assgroup.name")) {
				schemeFilterColumn.setComboItems(combos);
			}
			if (HRStringUtils.equals(fieldName, PASSESSNODE_CUSTOMNAME)) {
				schemeFilterColumn.setComboItems(nodeCombos);
			}
		}

		List<CommonFilterColumn> commonFilterCols =
				args.getCommonFilterColumns().stream().map(commonFilterCol -> (CommonFilterColumn) commonFilterCol).collect(Collectors.toList());
		for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
			String fieldName = commonFilterColumn.getFieldName();
			if (HRStringUtils.equals(fieldName, "assgroup.name")) {
				commonFilterColumn.setComboItems(combos);
			}
			if (HRStringUtils.equals(fieldName, PASSESSNODE_CUSTOMNAME)) {
				commonFilterColumn.setComboItems(nodeCombos);
			}
		}
	}

	/**
	 * 构建考评组下拉选
	 */
	private List<ComboItem> buildComboItems() {
		// Each item uses the group's primary key as a string for both id and value, and the group
		// name as caption. Entries with no group are skipped, so an empty entry list gives an
		// empty dropdown.
		List<ComboItem> combos = new ArrayList<>(10);
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
		DynamicObject activity = assessActivityService.queryOne(activityId);
		DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
		DynamicObject[] assessGroup = assgroupentry.stream().map(dy -> dy.getDynamicObject(
				"assgroup")).toArray(DynamicObject[]::new);
		for (DynamicObject group : assessGroup) {
			if (group != null) {
				ComboItem item = new ComboItem();
				item.setId(String.valueOf(group.getPkValue()));
				item.setCaption(new LocaleString(group.getString("name")));
				item.setValue(String.valueOf(group.getPkValue()));
				combos.add(item);
			}
		}
		return combos;
	}

	/**
	 * Loads the workflow tied to the activity and keeps only entries whose isshow flag is true.
	 * Each kept entry becomes an item keyed by its primary key and captioned with its customname.
	 */
	private List<ComboItem> buildNodeComboItems() {

		List<ComboItem> combos = new ArrayList<>(10);
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		AssessActivityApplicationService assessActivityService = new AssessActivityApplicationService();
		DynamicObject activityDynObj = assessActivityService.queryOne(activityId);
		long perfWorkFlowId = activityDynObj.getLong("perfworkflow.id");

		PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
		DynamicObject workFlowDynObj = perfWorkFlowDomainService.loadSingleWorkFlow(perfWorkFlowId);
		DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("entryentity");
		for (DynamicObject group : workEntryEntity) {
			if (group == null || !group.getBoolean("isshow")) {
				continue;
			}
			ComboItem item = new ComboItem();
			item.setId(String.valueOf(group.getPkValue()));
			item.setCaption(new LocaleString(group.getString("customname")));
			item.setValue(String.valueOf(group.getPkValue()));
			combos.add(item);
		}
		return combos;

	}

	/**
	 * The base handling runs first. Only "refresh" and "importindsoi" add behaviour; any other key
	 * does nothing more.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();

		switch (operateKey) {
			case "refresh":
				refreshCount();
				break;
			case "importindsoi": {
				// The ids are resolved before the form opens and are passed on as "selectIds".
				Object[] selectIds = getImportIds();
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("epa_importindsoistart");

				// The import target's runtime form metadata is read only to pass its localized
				// name as "ListName".
				String id = MetadataDao.getIdByNumber("epa_objimportscoreind", MetaCategory.Form);
				FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);

				showParameter.setCustomParam("ListName", formMeta.getName().getLocaleValue());
				showParameter.setCustomParam("formId", "epa_objimportscoreind");
				// The opened form gets a fixed permission entity and permission item, so its
				// rights are checked against epa_objimportscoreind rather than this list.
				showParameter.setCustomParam("RealPermissionEntityId", "epa_objimportscoreind");
				showParameter.setCustomParam("PermissionItemId", "4730fc9f000003ae");
				// The activity id is forwarded unchanged, so the import form works on the same
				// activity.
				showParameter.setCustomParam("activity", getView().getFormShowParameter().getCustomParam("activity"));
				showParameter.setCustomParam("ServiceAppId", "epa");
				showParameter.setCustomParam("selectIds", selectIds);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setHasRight(true);
				getView().showForm(showParameter);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * 批量导入id的获取
	 */
	private Object[] getImportIds() {

		// Selected rows take precedence. Ids are worked out from the activity and the tab only
		// when nothing is selected.
		Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
		ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
		if (!(ObjectUtils.isEmpty(primaryKeyValues))) {
			return primaryKeyValues;
		}

		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		// On the epa_tobeevaltemplate form the nodeindex parameter must be present, because it is
		// unboxed when 1 is subtracted.
		Integer nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");
		String formId = this.getView().getFormShowParameter().getFormId();
		// The default node id is kept on every form except epa_tobeevaltemplate.
		Long nodeId = NodeTabMapEnum.EVAL_PROCESS.getNodeId();
		boolean isComplete = false;
		String nodeStatus;
		// Example: nodeindex 3 on epa_tobeevaltemplate becomes index 2. The node id at index 2 of
		// the activity is looked up, and the status becomes that node's last status. On
		// epa_evallisttemplate the status is EVALUATING with the index unchanged. Any other form
		// uses EVALUATED with isComplete set to true.
		if ("epa_tobeevaltemplate".equals(formId)) {
			nodeIndex = nodeIndex - 1;
			nodeId = actEvalObjManageService.getNodeIdByActIdAndIndex(activityId, nodeIndex);
			nodeStatus = AssessNodeStatusEnum.getLastNodeStatus(nodeId).getStatus();
		} else if ("epa_evallisttemplate".equals(formId)) {
			nodeStatus = AssessNodeStatusEnum.EVALUATING.getStatus();
		} else {
			nodeStatus = AssessNodeStatusEnum.EVALUATED.getStatus();
			isComplete = true;
		}
		DynamicObject[] actObjIds = actEvalObjManageService.getActObjIds(activityId,nodeIndex,nodeId,nodeStatus,isComplete);
		// Returns the primary keys of the matching objects, or an empty array when none match.
		return Arrays.stream(actObjIds).map(DataEntityBase::getPkValue).toArray();
	}

	/**
	 * 刷新页签统计数量
	 */
	private void refreshCount() {
		// Refreshes the tab counts held by the parent view; nothing happens when there is no
		// parent.
		IFormView parentView = this.getView().getParentView();
		if (!ObjectUtils.isEmpty(parentView)) {
			parentView.invokeOperation("refresh");
			// Sends the parent's queued actions with this view's response, so the invoked refresh
			// reaches the client.
			this.getView().sendFormAction(parentView);
		}
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// Columns to pin. A name missing from this list's columns is skipped by the null check, so
		// the order and presence of these columns stay optional.
		List<String> fixedColumnList = Arrays.asList("fseq", "person.headsculpture",
				"perffile.name", "perffile.number",
				"person.name", "person.number",
				"perffile.billno");
		LOG.info("EvalObjBaseList.beforeCreateListColumns fixedColumnList : {}" , fixedColumnList);
		fixedColumnList.forEach(
				column ->{
					LOG.info("EvalObjBaseList.beforeCreateListColumns  column : {}" , column);
					if (args.getListColumn(column) !=null){
						LOG.info("EvalObjBaseList.beforeCreateListColumns  args.getListColumn(column) != null : {}" , column);
						args.getListColumn(column).setFixed(true);
					}
				});
	}

	/**
	 * Sets the list styling before data is bound, after the base setup.
	 */
	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		BosListUtil.setListBgColor(this.getView(), "#ffffff");
		BosListUtil.setGripAndMargin(this.getView());
	}

	@Override
	public void setEnableCustomSum(EnableCustomSumEvent args) {
		// The flag is set before delegating, so the base handler sees custom sums already
		// disabled.
		args.setEnableCustomSum(false);
		super.setEnableCustomSum(args);
	}
}
