/*
 * Fills a person-info panel shown inside a parent form; preOpenForm grants access whenever a
 * parent form id is present, and afterBindData calls setPersonInfo. setPersonInfo takes the
 * evaluation object id from the parent form's data entity. It then loads that object, its activity
 * and the activity's assess form, and builds a map from field number to display text. Service ages
 * come from an employee service call. The assess form's employee-info configuration then decides
 * which numbered key/value label slots are filled and shown, and leftover slots up to MAXNUM are
 * hidden.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.PerfPersonFiledService;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.pbs.business.external.hrpi.impl.EmployeeServiceImpl;

public class InterviewPersonInfoPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(InterviewPersonInfoPlugin.class);

    /**
     * Highest slot number used by the final loop, which hides the containers from the
     * configuration row count plus one up to this value; with 9 rows, ap10 to ap15 are hidden.
     */
    private static final int MAXNUM = 15;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //有上级表单则认为有权限
        if(e.getFormShowParameter()!=null && e.getFormShowParameter().getParentFormId()!=null) {
            e.getFormShowParameter().setHasRight(true);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //基本信息赋值
        this.setPersonInfo();

    }

    /**
     * Does nothing when the view has no control with this key, unlike the key/value labels in the
     * configuration loop, which are used directly.
     */
    private void setLabelText(IFormView view,String label,String value){
        Label number = view.getControl(label);
        if(number!=null){number.setText(value);}
    }

    /**
     * 基本信息赋值
     */
    public void setPersonInfo() {

        // 获取页面视图
        IFormView view = this.getView();
        // 获取父页面视图
        IFormView parentView = this.getView().getParentView();
        // 从父页面视图获取对象实体
        DynamicObject interObj = parentView.getModel().getDataEntity();

        // The parent view is used without a null check, so this method relies on the form being
        // opened from a parent whose entity has an evalobj reference.
        long objId = interObj.getLong("evalobj.id");
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        DynamicObject evalObj = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryByPkValue(objId);

        //获取当前人所在活动信息
        Long activityId = evalObj.getLong("activity.id");

        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject activityObj = APP_SERVICE.queryActivityById(activityId);

        //获取当前考核表单封装实体
        long assessFormId = activityObj.getLong("assessform.id");
        DynamicObject assessformDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);

        //基本信息赋值
        Image headSculpture = (Image) view.getControl("headsculpture");
        headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(evalObj.getString("person.headsculpture")));

        setLabelText(view,"name",evalObj.getString("perffile.name"));
        setLabelText(view,"number",evalObj.getString("perffile.billno"));

        // Keys are field numbers that the configuration loop later matches against
        // areafield.number. The map also goes to setPerfPersonFiled together with the evaluation
        // object.
        Map<String,Object> evalFieldConfMap = new HashMap<>(16);
        evalFieldConfMap.put("company", evalObj.getString("perffile.company.name"));
        evalFieldConfMap.put("adminorg", evalObj.getString("perffile.adminorg.name"));
        evalFieldConfMap.put("position", evalObj.getString("perffile.position.name"));
        new PerfPersonFiledService().setPerfPersonFiled(evalObj,evalFieldConfMap);

        Map<String, Object> requestParam = Maps.newHashMapWithExpectedSize(3);

        //计算人员在当前公司和社会的工作年限
        Long employeeId = evalObj.getLong("employee.id");
        List<Long> employeeIds = new ArrayList<>(10);
        employeeIds.add(employeeId);
        // Asks for the service ages of this single employee as of the current moment.
        requestParam.put("sign", "employee");
        requestParam.put("signList", employeeIds);
        requestParam.put("dateTime", new Date());
        try {
            EmployeeServiceImpl EMPLOYEE_SERVICE = new EmployeeServiceImpl();
            Map<String, Object> queryResult = EMPLOYEE_SERVICE.listPersonServiceAgeWithIds(requestParam);
            Boolean success = (Boolean) queryResult.get("success");
            if (success) {
                Map<Long, Map> ageRetMap = (Map<Long, Map>) queryResult.get("data");
                Map map = ageRetMap.get(employeeId);
                if (map != null && map.containsKey("companyWorkAge")) {
                    BigDecimal entservicelen = (BigDecimal) map.get("companyWorkAge");
                    // A key that is present but holds null is shown as 0 instead of being hidden.
                    entservicelen = entservicelen == null ? BigDecimal.ZERO: entservicelen;
                    // Trailing zeros are dropped but plain notation is kept: 3.50 becomes "3.5"
                    // and 100.0 becomes "100" rather than "1E+2".
                    evalFieldConfMap.put("entservicelen",entservicelen.stripTrailingZeros().toPlainString());
                }

                if (map != null && map.containsKey("socialWorkAge")) {
                    BigDecimal servicelen = (BigDecimal) map.get("socialWorkAge");
                    servicelen = servicelen == null ? BigDecimal.ZERO: servicelen;
                    evalFieldConfMap.put("workyear",servicelen.stripTrailingZeros().toPlainString());
                }

            }
        }catch (Exception e){
                // Any failure of the call shows both ages as "-", so their slots stay visible
                // instead of being hidden for a missing key.
                log.error("EMPLOYEE_SERVICE.listPersonServiceAgeWithIds   error, requestParam:" + requestParam);
                log.error(e);
                evalFieldConfMap.put("entservicelen","-");
                evalFieldConfMap.put("workyear","-");
        }

        evalFieldConfMap.put("job", evalObj.getString("perffile.job.name"));
        // Formats the employment date as year, month and day separated by hyphens; a missing date
        // shows "-".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date startdate =evalObj.getDate("perffile.employedate");
        if (startdate!=null){
            evalFieldConfMap.put("entrytime", format.format(startdate));
        }else {
            evalFieldConfMap.put("entrytime", "-");
        }

        // Replacing the value of an existing key during iteration is not a structural change, so
        // it does not break the entrySet iteration. After this loop only keys absent from the map
        // read as null.
        for (Map.Entry<String, Object> entry : evalFieldConfMap.entrySet()) {
            Object value = entry.getValue();
            if (value == null){
                evalFieldConfMap.put(entry.getKey(),"-");
            }
        }
        EmpInfoConfigEntityService EMP_INFO_CONFIG_ENTITY_SERVICE = new EmpInfoConfigEntityService();
        DynamicObject empInfoConfDy = EMP_INFO_CONFIG_ENTITY_SERVICE.queryOne(assessformDy.getLong("empinfoconf"));
        DynamicObjectCollection empInfoConfEntry = empInfoConfDy.getDynamicObjectCollection("entryentity");
        // The split line starts hidden and is shown again only if some displayed field has a
        // sequence number above 6.
        view.setVisible(Boolean.FALSE,"splitline");
        for (DynamicObject empInfo : empInfoConfEntry) {
            DynamicObject field = empInfo.getDynamicObject("areafield");
            if(field != null){
                String fieldKey = field.getString("number");

                int seq =  empInfo.getInt("seq");
                // A configured field that has no map entry, or whose isshow flag is off, hides its
                // whole ap container. For example, a field number that is never put into the map
                // hides slot ap3 when its row has seq 3.
                if(evalFieldConfMap.get(fieldKey) == null || !empInfo.getBoolean("isshow")){
                    view.setVisible(Boolean.FALSE,"ap"+seq);
                    continue;
                }

                Label keyLabel = view.getControl("key"+seq);
                // The key label shows the configured field name followed by a full-width colon;
                // the value label shows the map text.
                keyLabel.setText(field.getString("name")+"：");
                Label valueLabel = view.getControl("value"+seq);
                valueLabel.setText(String.valueOf(evalFieldConfMap.get(fieldKey)));
                view.setVisible(Boolean.TRUE,keyLabel.getKey(),valueLabel.getKey());
                if(seq > 6){
                    view.setVisible(Boolean.TRUE,"splitline");
                }
            }

        }

        // Hides every slot numbered past the configuration row count; slots within that count are
        // handled only by the loop above, through their seq values.
        for (int i = empInfoConfEntry.size()+1; i <= MAXNUM; i++) {
            view.setVisible(Boolean.FALSE,"ap"+i);
        }

    }

}
