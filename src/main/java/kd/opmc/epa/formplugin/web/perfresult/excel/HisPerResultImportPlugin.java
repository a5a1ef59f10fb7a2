/*
 * Fills two derived fields on each row of a historical performance result import, after the rows
 * have been converted to DynamicObjects. afterConvertDynamicObjects walks the rows under the
 * "default" key. For each row it first writes assessperiod from the year date and the period text.
 * It then fills perffilef7, unless that field already holds an object, by looking up candidate
 * performance files by person number and name. setPerffile narrows those candidates through a
 * fixed cascade of org, position and job matches and passes the first non-empty set to
 * getClosestDate, which keys them by bsed and writes the one chosen by HisPerResultUtils.
 */
package kd.opmc.epa.formplugin.web.perfresult.excel;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.opmc.epa.formplugin.web.utils.permission.HisPerResultUtils;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * @Description 历史绩效结果导入插件
 **/
public class HisPerResultImportPlugin implements HRImportPlugin {

    /**
     * Flat keys are read from the imported row; the dotted ones (adminorg.name, position.name,
     * job.name) are read from the performance file objects returned by the lookup.
     */
    private static final String PERSON_NUMBER = "personnumber";// 人员工号
    private static final String YEAR = "year";// 年份
    private static final String PERIOD = "period";// 周期
    private static final String ADMIN_ORG_NAME = "adminorgname";// 行政组织
    private static final String ADMINORG_NAME = "adminorg.name";// 行政组织
    private static final String POSITION_NAME = "position.name";// 岗位
    private static final String JOB_NAME = "job.name";// 职位
    private static final String ASSESS_PERIOD = "assessperiod";// 考核周期
    private static final String POSITIONNAME = "positionname";// 岗位
    private static final String JOBNAME = "jobname";// 职位


    @Override
    public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
        Map<String, DynamicObject[]> map = args.getDynamicObjects();
        // Only the "default" entry is processed; when it is missing the hook returns with nothing
        // changed.
        DynamicObject[] dynamicObjects = map.get("default");
        if (dynamicObjects == null) {
            return;
        }

        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            // The assess period is set for every row, whether or not the file lookup that follows
            // finds a match.
            setAssessPeriod(dynamicObject);
            setPerffile(dynamicObject);
        }
    }

    private void setPerffile(DynamicObject dynamicObject) {
        // A row that already references a performance file object keeps it; a non-object value in
        // perffilef7 fails the instanceof check and goes on to the lookup.
        if (dynamicObject.get("perffilef7") instanceof DynamicObject && !Objects.isNull(dynamicObject.getDynamicObject("perffilef7"))) {
            return;
        }
        // 按人员工号、姓名从绩效档案中获取数据
        String personNumber = dynamicObject.getString(PERSON_NUMBER);
        String personName = dynamicObject.getString("name");
        Date date = dynamicObject.getDate(YEAR);
        String period = dynamicObject.getString(PERIOD);
        String adminOrgName = dynamicObject.getString(ADMIN_ORG_NAME);
        String positionName = dynamicObject.getString(POSITIONNAME);
        String jobName = dynamicObject.getString(JOBNAME);

        PerffileEntityService PERFFILE_ENTITY_SERVICE = new PerffileEntityService();
        DynamicObject[] dynamicObjects = PERFFILE_ENTITY_SERVICE.queryPerffileByDepempNumberAndName(personNumber, personName);
        // When no file matches the number and name, perffilef7 is left as it was.
        if (dynamicObjects.length <= 0) {
            return;
        }
        // 按人员工号、姓名匹配到多条绩效档案信息, 再根据导入文件中的所属组织及岗位与绩效档案中的所属组织及岗位进行匹配
        List<DynamicObject> orgAndPositionCollect = Stream.of(dynamicObjects).filter(tmpDynamicObject -> !Objects.isNull(adminOrgName) && HRStringUtils.equals(tmpDynamicObject.getString(ADMINORG_NAME), adminOrgName)).filter(tmpDynamicObject -> !Objects.isNull(positionName) && HRStringUtils.equals(tmpDynamicObject.getString(POSITION_NAME), positionName)).collect(Collectors.toList());
        if (!orgAndPositionCollect.isEmpty()) {
            getClosestDate(date, period, orgAndPositionCollect, dynamicObject);
            return;
        }
        // 所属组织和岗位不能匹配到绩效档案信息，再根据所属组织、职位与绩效档案中的所属组织及职位进行匹配
        List<DynamicObject> orgAndJobCollect = Stream.of(dynamicObjects).filter(tmpDynamicObject -> !Objects.isNull(adminOrgName) && HRStringUtils.equals(tmpDynamicObject.getString(ADMINORG_NAME), adminOrgName)).filter(tmpDynamicObject -> !Objects.isNull(jobName) && HRStringUtils.equals(tmpDynamicObject.getString(JOB_NAME), jobName)).collect(Collectors.toList());
        if (!orgAndJobCollect.isEmpty()) {
            getClosestDate(date, period, orgAndJobCollect, dynamicObject);
            return;
        }
        // 所属组织和职位不能匹配到绩效档案信息，再根据所属组织与绩效档案中的所属组织进行匹配
        List<DynamicObject> orgCollect = Stream.of(dynamicObjects).filter(tmpDynamicObject -> !Objects.isNull(adminOrgName) && HRStringUtils.equals(tmpDynamicObject.getString(ADMINORG_NAME), adminOrgName)).collect(Collectors.toList());
        if (!orgCollect.isEmpty()) {
            getClosestDate(date, period, orgCollect, dynamicObject);
            return;
        }
        // 所属组织不能匹配到绩效档案信息，再根据岗位与绩效档案中的岗位进行匹配
        List<DynamicObject> positionCollect = Stream.of(dynamicObjects).filter(tmpDynamicObject -> !Objects.isNull(positionName) && HRStringUtils.equals(tmpDynamicObject.getString(POSITION_NAME), positionName)).collect(Collectors.toList());
        if (!positionCollect.isEmpty()) {
            getClosestDate(date, period, positionCollect, dynamicObject);
            return;
        }
        // 岗位不能匹配到绩效档案信息，再根据职位与绩效档案中的职位进行匹配
        List<DynamicObject> jobCollect = Stream.of(dynamicObjects).filter(tmpDynamicObject -> !Objects.isNull(jobName) && HRStringUtils.equals(tmpDynamicObject.getString(JOB_NAME), jobName)).collect(Collectors.toList());
        if (!jobCollect.isEmpty()) {
            getClosestDate(date, period, jobCollect, dynamicObject);
            return;
        }
        // 所属组织、岗位和职位都不能匹配到绩效档案信息，则在按人员工号与姓名查到的全部档案中匹配
        List<DynamicObject> collect = Stream.of(dynamicObjects).collect(Collectors.toList());
        getClosestDate(date, period, collect, dynamicObject);
    }

    /**
     * Example: a year date in 2023 with period "H1" gives assessperiod "2023H1"; the period text
     * is appended exactly as it is.
     */
    private void setAssessPeriod(DynamicObject dynamicObject) {
        Date date = dynamicObject.getDate(YEAR);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        String period = dynamicObject.getString(PERIOD);
        dynamicObject.set(ASSESS_PERIOD, year + period);
    }

    private void getClosestDate(Date date, String period, List<DynamicObject> orgAndJobCollect, DynamicObject dynamicObject) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // Candidates are keyed by their bsed date; when two share a date, the merge keeps the
        // first one in list order, so the later one can never be chosen.
        Map<Date, DynamicObject> map = orgAndJobCollect.stream().collect(Collectors.toMap(tmpDynamicObject -> tmpDynamicObject.getDate("bsed"), tmpDynamicObject -> tmpDynamicObject, (v1, v2) -> v1));

        Date closestDateFromMap = HisPerResultUtils.getClosestDateFromMap(year, period, map);
        // If the returned date is not a key of the map, map.get yields null and perffilef7 is set
        // to null.
        dynamicObject.set("perffilef7", map.get(closestDateFromMap));
    }

}
