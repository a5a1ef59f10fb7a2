/*
 * Fills the assessed person's information card for an evaluation object in the parent form: the
 * head image, name, number, and up to 15 key/value label slots. The evaluation object is looked up
 * by the id in the parent page cache, or taken from the parent model when that id is absent. Its
 * activity and assess form choose an employee-info configuration whose rows decide which slot
 * shows which value. Values come from the object's performance file and an employee service-age
 * query; each row is further filtered by field permissions. Those permissions are resolved from
 * the current workflow task's node through requireTaskId and getFieldPermMap.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.PerfPersonFiledService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.external.hrpi.IEmployeeService;
import kd.opmc.pbs.business.external.hrpi.impl.EmployeeServiceImpl;

/**
 * @Description：被考核人信息插件
 * @ClassName: ActEvalObjPersonInfoPlugin
 */
public class ActEvalObjPersonInfoPlugin  extends HRDataBaseEdit{
    private static final Log log = LogFactory.getLog(ActEvalObjPersonInfoPlugin.class);
    /**
     * Highest slot index on the card; the loop at the end of setPersonInfo hides every "ap"
     * container from the configured row count up to this number.
     */
    private static final Integer MAXNUM = 15;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Only forms opened from a parent form are marked as having right; a form opened without a
        // parent id keeps the default permission flag.
        if (e.getFormShowParameter() != null && e.getFormShowParameter().getParentFormId() != null) {
            e.getFormShowParameter().setHasRight(Boolean.valueOf(true));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the framework has bound data, so the labels and visibility set here are
        // applied on top of the bound model.
        setPersonInfo();
    }

    /**
     * Returns null when the parent page cache has no "ACT_EVAL_OBJ_ID" or it is empty; a
     * non-numeric value makes Long.parseLong throw. Requires a parent view, since the cache is
     * read from it.
     */
    private DynamicObject requireEvalObjByPageCache() {
        IFormView parentView = this.getView().getParentView();
        String evalObjIdStr = parentView.getPageCache().get("ACT_EVAL_OBJ_ID");
        if (HRStringUtils.isEmpty(evalObjIdStr)) {
            return null;
        } else {
            ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
            DynamicObject evalObj = actEvalObjManageApplicationService.queryByPkValue(Long.parseLong(evalObjIdStr));
            return evalObj;
        }
    }

    public void setPersonInfo() {
        IFormView view = this.getView();
        IFormView parentView = this.getView().getParentView();
        DynamicObject evalObj = this.requireEvalObjByPageCache();
        // Fallback for the case where the parent itself edits the evaluation object and has not
        // cached an id.
        if (HRObjectUtils.isEmpty(evalObj)) {
            evalObj = parentView.getModel().getDataEntity();
        }

        // Chain evaluation object → activity → executed assess form; the assess form's
        // "empinfoconf" later selects the configuration rows that drive the slots.
        Long activityId = evalObj.getLong("activity.id");
        DynamicObject activityObj = (new ActEvalObjDetailApplicationService()).queryActivityById(activityId);
        Long assessFormId = activityObj.getLong("assessform.id");
        DynamicObject assessformDy = (new ActEvalObjDetailApplicationService()).queryExecuteAssessForm(assessFormId);

        Image headSculpture = (Image) view.getControl("headsculpture");
        String headSculptureUrl = evalObj.getString("person.headsculpture");
        String headSculptureFullUrl = HRImageUrlUtil.getImageFullUrl(headSculptureUrl);
        headSculpture.setUrl(headSculptureFullUrl);
        setLabelText(view, "name", evalObj.getString("perffile.name"));
        setLabelText(view, "number", evalObj.getString("perffile.billno"));

        // Keys must equal the "number" of configured area fields, because the row loop looks
        // values up by field.getString("number").
        Map<String, Object> evalFieldConfMap = new HashMap(16);
        evalFieldConfMap.put("company", evalObj.getString("perffile.company.name"));
        evalFieldConfMap.put("adminorg", evalObj.getString("perffile.adminorg.name"));
        evalFieldConfMap.put("position", evalObj.getString("perffile.position.name"));
        // Called before the service-age, job and entry-time values are put, so those later puts
        // replace any entry this call leaves under the same keys.
        new PerfPersonFiledService().setPerfPersonFiled(evalObj, evalFieldConfMap);

        Map<String, Object> requestParam = Maps.newHashMapWithExpectedSize(3);
        Long employeeId = evalObj.getLong("employee.id");
        // Holds at most one id; when the employee id is null the list is empty and the later
        // lookup uses a null key.
        List<Long> employeeIds = new ArrayList(10);
        if (employeeId != null) {
            employeeIds.add(employeeId);
        }

        requestParam.put("sign", "employee");
        requestParam.put("signList", employeeIds);
        requestParam.put("dateTime", new Date());
        try {
            IEmployeeService employeeService = new EmployeeServiceImpl();
            Map<String, Object> queryResult = employeeService.listPersonServiceAgeWithIds(requestParam);
            Boolean success = (Boolean) queryResult.get("success");
            // A missing success flag throws on unboxing and lands in the catch, which shows "-"
            // for both ages; a false flag leaves both keys absent, so their rows are hidden.
            if (success) {
                Map<Long, Map> ageRetMap = (Map) queryResult.get("data");
                Map m = ageRetMap.get(employeeId);
                if (m != null && m.containsKey("companyWorkAge")) {
                    BigDecimal companyWorkAge = (BigDecimal) m.get("companyWorkAge");
                    companyWorkAge = companyWorkAge == null ? BigDecimal.ZERO : companyWorkAge;
                    // stripTrailingZeros plus toPlainString gives e.g. 3.50 → "3.5" and 10.00 →
                    // "10" instead of the "1E+1" that toString would print after stripping.
                    evalFieldConfMap.put("entservicelen", companyWorkAge.stripTrailingZeros().toPlainString());
                }

                // Only keys present in the returned row are filled; a present key with a null
                // value is shown as "0".
                if (m != null && m.containsKey("socialWorkAge")) {
                    BigDecimal socialWorkAge = (BigDecimal) m.get("socialWorkAge");
                    socialWorkAge = socialWorkAge == null ? BigDecimal.ZERO : socialWorkAge;
                    evalFieldConfMap.put("workyear", socialWorkAge.stripTrailingZeros().toPlainString());
                }
            }
        } catch (Exception e) {
            log.error("EMPLOYEE_SERVICE.listPersonServiceAgeWithIds   error, requestParam:" + requestParam);
            log.error(e);
            // Any failure in the service call shows "-" rather than hiding the two service-age
            // rows.
            evalFieldConfMap.put("entservicelen", "-");
            evalFieldConfMap.put("workyear", "-");
        }
        evalFieldConfMap.put("job", evalObj.getString("perffile.job.name"));
        // Entry date is shown as e.g. "2021-03-05"; a missing date shows "-" so the row still
        // appears.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date startdate = evalObj.getDate("perffile.employedate");
        if (startdate != null) {
            evalFieldConfMap.put("entrytime", format.format(startdate));
        } else {
            evalFieldConfMap.put("entrytime", "-");
        }

        // Null values become "-" so those rows still display; put on an existing key only replaces
        // the value, so iterating entrySet while doing it does not throw
        // ConcurrentModificationException.
        Iterator entryIterator = evalFieldConfMap.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry) entryIterator.next();
            Object value = entry.getValue();
            if (value == null) {
                evalFieldConfMap.put(entry.getKey(), "-");
            }
        }
        Map<Long, Boolean> fieldPermMap = this.getFieldPermMap(parentView);
        EmpInfoConfigEntityService empInfoConfigEntityService = new EmpInfoConfigEntityService();
        DynamicObject empInfoConfDy = empInfoConfigEntityService.queryOne(assessformDy.getLong("empinfoconf"));
        DynamicObjectCollection empInfoConfEntry = empInfoConfDy.getDynamicObjectCollection("entryentity");
        // The split line starts hidden and is shown only when some displayed row has a seq above
        // 6.
        view.setVisible(Boolean.valueOf(false), new String[]{"splitline"});
        Iterator empInfoIterator = empInfoConfEntry.iterator();

        while (empInfoIterator.hasNext()) {
            DynamicObject empInfo = (DynamicObject) empInfoIterator.next();
            // Rows without an area field are skipped without touching their slot's visibility.
            DynamicObject field = empInfo.getDynamicObject("areafield");
            if (field == null) {
                continue;
            }

            String fieldKey = field.getString("number");
            int seq = empInfo.getInt("seq");
            // A slot shows only when its value is non-null, the row is flagged isshow and the
            // permission map allows the field; slot controls are "key"+seq, "value"+seq, inside
            // container "ap"+seq, which is hidden otherwise.
            if (evalFieldConfMap.get(fieldKey) != null && empInfo.getBoolean("isshow") && this.hasShowPerm(fieldPermMap, field)) {
                Label keyLabel = (Label) view.getControl("key" + seq);
                keyLabel.setText(field.getString("name") + "：");
                Label valueLabel = (Label) view.getControl("value" + seq);
                valueLabel.setText(String.valueOf(evalFieldConfMap.get(fieldKey)));
                view.setVisible(Boolean.valueOf(true), new String[]{keyLabel.getKey(), valueLabel.getKey()});
                if (seq > 6) {
                    view.setVisible(Boolean.valueOf(true), new String[]{"splitline"});
                }
                continue;
            }

            view.setVisible(Boolean.valueOf(false), new String[]{"ap" + seq});
        }

        // Hides unused trailing slots, e.g. 9 configuration rows hide ap10 through ap15.
        for (int i = empInfoConfEntry.size() + 1; i <= MAXNUM; ++i) {
            view.setVisible(Boolean.valueOf(false), new String[]{"ap" + i});
        }
    }

    /**
     * Defaults to showing the field: an empty map or no entry for the field id gives true, and
     * only an explicit false hides it.
     */
    private boolean hasShowPerm(Map<Long, Boolean> fieldIdMap, DynamicObject field) {
        long fieldId = field.getLong("id");
        if (!ObjectUtils.isEmpty(fieldIdMap) && !ObjectUtils.isEmpty(fieldIdMap.get(fieldId))) {
            return fieldIdMap.get(fieldId);
        } else {
            return true;
        }
    }

    /**
     * Prefers "ACT_SEL_TASK_ID" from the parent page cache; an absent, empty or zero value falls
     * back to the parent's "taskId" custom parameter, and without that parameter the cached value
     * is returned as is (null or 0). Callers treat null and 0 alike.
     */
    private Long requireTaskId(IFormView parentView) {
        Long taskId = null;
        String taskIdStr = parentView.getPageCache().get("ACT_SEL_TASK_ID");
        if (HRStringUtils.isNotEmpty(taskIdStr)) {
            taskId = Long.parseLong(taskIdStr);
        }

        if (null != taskId && 0L != taskId) {
            return taskId;
        } else {
            FormShowParameter formShowParameter = parentView.getFormShowParameter();
            Object taskIdObj = formShowParameter.getCustomParam("taskId");
            if (ObjectUtils.isEmpty(taskIdObj)) {
                return taskId;
            } else {
                // The custom parameter is accepted either as a numeric String or as a Long.
                Long taskId2 = formShowParameter.getCustomParam("taskId") instanceof String ? Long.parseLong((String) formShowParameter.getCustomParam("taskId")) : (Long) formShowParameter.getCustomParam("taskId");
                return taskId2;
            }
        }
    }

    /**
     * 获取当前用户个人视图权限
     * 通过任务定位流程节点,再获取对应该节点的动态权限配置,从而控制人员信息的展示
     * @return 区域字段ID与是否展示的映射
     */
    private Map<Long, Boolean> getFieldPermMap(IFormView parentView) {
        // Resolution chain: task → activity (assess form and dynamic permission) → assess form's
        // employee-info config id, and task → run node → node definition, whose dynamic permission
        // config supplies field visibility.
        Long taskId = this.requireTaskId(parentView);
        Map<Long, Boolean> areaFieldPermMap = new HashMap(16);
        if (null != taskId && 0L != taskId) {
            // filter1 查询任务
            QFilter taskFilter = new QFilter("id", "=", taskId);
            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
            DynamicObject flowruTaskObj = flowRuTaskEntityService.queryOne("activity, flowruproc, flowrunode", new QFilter[]{taskFilter});
            // filter2
            QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
            AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
            DynamicObject activityObj = assessActivityEntityService.queryOne("assessform, dynamicpermission", new QFilter[]{activityFilter});
            // filter3
            Long assessFormId = activityObj.getLong("assessform.id");
            QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
            AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
            DynamicObject assessFormObj = assessFormEntityService.queryOne("empinfoconf", new QFilter[]{assessFormFilter});
            // Config id used below to pick the content area that belongs to this card.
            long empInfoIdId = assessFormObj.getLong("empinfoconf");
            // filter4
            QFilter nodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
            FlowRuNodeEntityService flowRuNodeEntityService = new FlowRuNodeEntityService();
            DynamicObject nodeObj = flowRuNodeEntityService.queryOne("name, flownodedef, index", new QFilter[]{nodeFilter});
            // 动态权限展示
            Long newProcPermId = activityObj.getLong("dynamicpermission.id");
            DynPermissionConfigService dynPermConfigService = new DynPermissionConfigService();
            long flowNodeDefId = nodeObj.getLong("flownodedef.id");
            List<Long> flowNodeIdList = new ArrayList(10);
            flowNodeIdList.add(flowNodeDefId);
            // Asks only for the current node definition, so the result map is read with that same
            // id.
            DynamicPermissionConfigVO dynamicPermissions = dynPermConfigService.getDynamicPermissions(newProcPermId, flowNodeIdList);
            if (dynamicPermissions != null) {
                Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
                // The label lets the nested skip loops below leave straight to the final return
                // once the area entries run out.
                areaBlock:
                if (contentAreaEntriesMap != null) {
                    List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(flowNodeDefId);
                    if (contentAreaEntries != null) {
                        Iterator areaEntryIterator = contentAreaEntries.iterator();

                        while(true) {
                            ContentAreaEntry contentAreaEntry;
                            Long areaPageInsId;
                            // Skips null entries and areas whose page instance id, with null
                            // treated as 0, differs from the employee-info config id; long != Long
                            // unboxes, so this is a numeric comparison.
                            do {
                                do {
                                    if (!areaEntryIterator.hasNext()) {
                                        break areaBlock;
                                    }

                                    contentAreaEntry = (ContentAreaEntry)areaEntryIterator.next();
                                } while(contentAreaEntry == null);

                                areaPageInsId = contentAreaEntry.getAreapageInsId() == null ? Long.valueOf("0") : contentAreaEntry.getAreapageInsId();
                            } while(empInfoIdId != areaPageInsId);

                            List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
                            // A null area display counts as hidden; a hidden matching area marks
                            // every field of the employee-info config as hidden and returns at once.
                            Boolean areaDisplay = contentAreaEntry.getAreaDisplay() == null ? false : contentAreaEntry.getAreaDisplay();
                            if (areaDisplay != null && !areaDisplay) {
                                DynamicObject empInfoConfObj = new EmpInfoConfigEntityService().queryOne(empInfoIdId);
                                for (DynamicObject confRow : empInfoConfObj.getDynamicObjectCollection("entryentity")) {
                                    DynamicObject confField = confRow.getDynamicObject("areafield");
                                    if (confField != null) {
                                        areaFieldPermMap.put(confField.getLong("id"), false);
                                    }
                                }
                                return areaFieldPermMap;
                            }

                            if (fieldEntries != null) {
                                Iterator fieldEntryIterator = fieldEntries.iterator();

                                while(fieldEntryIterator.hasNext()) {
                                    ContentFieldEntry fieldEntry = (ContentFieldEntry)fieldEntryIterator.next();
                                    if (fieldEntry != null) {
                                        Long areaFieldId = fieldEntry.getAreaFieldId();
                                        // A null field display counts as false; a field id
                                        // repeated across matching areas keeps the last value
                                        // read.
                                        Boolean fieldDisplay = fieldEntry.getFieldDisplay() == null ? false : fieldEntry.getFieldDisplay();
                                        areaFieldPermMap.put(areaFieldId, fieldDisplay);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Stays empty when no task id is found, when no permission config exists, or when no area
        // matches, which makes hasShowPerm allow every field.
        return areaFieldPermMap;
    }

    private void setLabelText(IFormView view, String label, String value) {
        // Missing label controls are ignored so the card renders even when a form layout lacks the
        // name or number label.
        Label number = (Label) view.getControl(label);
        if (number != null) {
            number.setText(value);
        }

    }
}
