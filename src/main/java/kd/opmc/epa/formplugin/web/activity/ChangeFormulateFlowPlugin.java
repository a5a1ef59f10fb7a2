/*
 * Lets the user pick workflows for a change. When new data is created, the flows for the
 * perfWorkFlowId parameter are loaded into the flowentry grid, and confirming returns the chosen
 * ones to the parent view as a map from each flow id to its flow version id. The confirm operation
 * is refused with a tip when no row is selected, so afterDoOperation only ever sends a non-empty
 * selection.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;

/**
 * 变更流程选择表单插件
 * 
 */
public class ChangeFormulateFlowPlugin extends HRDynamicFormBasePlugin {
	
	protected static final String FLOW_ENTRY = "flowentry";
	private static final String STR_CONFIRM = "confirm";
	
	@Override
	public void afterCreateNewData(EventObject evt) {
		super.afterCreateNewData(evt);
		queryRuleFlow();
	}

	private void queryRuleFlow() {
		Map<Long,Tuple<Long,Boolean>> flowIdMap = getFlowIdMapById();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		TableValueSetter setter = new TableValueSetter();
		// Rows are created in one batch between beginInit and endInit, and the grid is then
		// redrawn with updateView. Row order follows HashMap iteration, not the order of the query
		// result.
		model.beginInit();
		// 流程id
		setter.addField("flowid");
		// 流程版本id
		setter.addField("flowvid");
		// 是否默认
		setter.addField("isdefault");
		for (Map.Entry<Long, Tuple<Long, Boolean>> entry : flowIdMap.entrySet()){
			setter.addRow(new Object[] {
					entry.getKey(),
					entry.getValue().item1,
					entry.getValue().item2
			});
		}
		
		model.batchCreateNewEntryRow(FLOW_ENTRY, setter);
		model.endInit();
		this.getView().updateView(FLOW_ENTRY);
	}

	private Map<Long, Tuple<Long, Boolean>> getFlowIdMapById() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Long perfWorkFlowId = (Long)customParams.get("perfWorkFlowId");
		// 表单标识
		String formId = this.getView().getFormShowParameter().getFormId();
		// 变更面谈： 3  其他： 1
		String workFlowType = "1";
		// The flow type passed to the query depends only on the form id: epa_changeinterview asks
		// for type 3, and every other form asks for type 1.
		if(HRStringUtils.equals(formId, "epa_changeinterview")) {
			workFlowType = "3";
		}
		PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = new PerfWorkFlowDomainService();

		DynamicObjectCollection flowEntry = PERF_WORK_FLOW_DOMAIN_SERVICE.queryAssFlowById(perfWorkFlowId, workFlowType);
		// No flows yields an empty map, which leaves the grid without rows. Otherwise
		// Collectors.toMap throws IllegalStateException if two flows share a flowid.
		if(CollectionUtils.isEmpty(flowEntry)) {
			return new HashMap<Long,Tuple<Long,Boolean>>(16);
		}
		// key 流程 flowid     value  <flowvid ,is_default>
		return flowEntry.stream().collect(Collectors.toMap(item1 -> item1.getLong("flowid"), 
				item2 -> new Tuple<Long,Boolean>(item2.getLong("flowvid"),item2.getBoolean("isdefaultflow"))));
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate source = (AbstractOperate)args.getSource();
		if (STR_CONFIRM.equals(source.getOperateKey())){
			EntryGrid flowEntry = this.getView().getControl(FLOW_ENTRY);
			int[] selectRows = flowEntry.getSelectRows();
			// The check applies only to the confirm key; every other operation passes through
			// untouched.
			if (selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ChangeFormulateFlowPlugin_0", "opmc-epa-formplugin"));
				args.setCancel(true);
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate source = (AbstractOperate)args.getSource();
		if (STR_CONFIRM.equals(source.getOperateKey())){
			EntryGrid flowEntry = this.getView().getControl(FLOW_ENTRY);
			int[] selectRows = flowEntry.getSelectRows();
			Map<Long,Long> returnData = new HashMap<Long,Long>(16);
			for (int selectRow : selectRows) {
				// Selected grid indexes are used directly as positions in the model's flowentry
				// collection. The version is read as flowvid.id, so the map holds the version's id
				// rather than the object.
				DynamicObject entry = (DynamicObject)this.getModel().getEntryEntity(FLOW_ENTRY).get(selectRow);
				// 流程id -> 流程版本id
				returnData.put(entry.getLong("flowid"), entry.getLong("flowvid.id"));
			}
			this.getView().returnDataToParent(returnData);
		}
	}
}
