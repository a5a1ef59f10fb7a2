/*
 * Background task that adds performance files to an assessment activity as evaluation objects:
 * one joined object per file not yet in the activity and not stopped, with the file's person and
 * organisation, the group and responsible persons of the scheme's assessment object, the
 * activity's default formulation and evaluation flows, and an assessment table following the
 * activity's assessment form. Reports "success" and "total".
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

/**
 * Non-private helpers addEvalObjs, toLongs and result let ActivityAddNotJoinTask reuse the whole
 * adding path with its own parameters; execute only adapts the parameters and reports the counts.
 */
public class ActivityAddActObjTask extends AbstractTask {

    /** Performance file field and the evaluation object field that keeps a copy of it. */
    static final String[][] FILE_FIELDS = {{"person", "person"}, {"employee", "employee"}, {"empposrel", "empposrel"},
        {"pmdorg", "perforg"}, {"affiliateadminorg", "affiliateadminorg"}};

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // toLongs turns each element into a long through its text, so an Integer 5 and a String
        // "5" both become 5L; a missing "success_list" gives an empty list, and nothing is added.
        List<Long> perfFileIds = toLongs((Collection<?>) params.get("success_list"));
        // "activity_id" is read through Number, so an Integer or a Long both work.
        int success = addEvalObjs(((Number) params.get("activity_id")).longValue(), perfFileIds);
        // The total is the number of ids passed, not of files found. For example, 5 ids where one
        // file is already in the activity and one is stopped gives success 3 and total 5.
        feedbackCustomdata(result(success, perfFileIds.size()));
    }

    /** Adds the files to the activity; the number of objects added. */
    protected int addEvalObjs(long activityId, List<Long> perfFileIds) {
        DynamicObject activity = new AssessActivityApplicationService().queryOne(activityId);
        // Returns before any file is read when the activity is not found or no ids are given.
        if (activity == null || perfFileIds.isEmpty()) {
            return 0;
        }
        // The set starts with the files already in the activity, and add() both tests and records
        // each id, so an id that appears twice in the input is added only once.
        Set<Long> joined = Arrays.stream(new ActivityEvaluationObjectApplicationService().queryEvaluationObjectByActId(activityId))
                .map(obj -> obj.getLong("perffile")).collect(Collectors.toSet());
        // Keyed by the scheme object's "perfile" field; when two scheme objects share a file, the
        // merge function keeps the first instead of letting toMap throw.
        Map<Long, DynamicObject> schemeObjs = Arrays.stream(new AssessObjectApplicationService()
                .queryPerffileBySchemeId(activity.getLong("scheme")))
                .collect(Collectors.toMap(obj -> obj.getLong("perfile"), Function.identity(), (a, b) -> a));
        // Both flows are looked up once and shared by every new object; either is null when the
        // workflow has no flow of that type.
        Long formulateFlow = defaultFlow(activity, "1");
        Long evalFlow = defaultFlow(activity, "2");
        ActivityEvaluationObjectEntityService objService = new ActivityEvaluationObjectEntityService();
        // One creator and one timestamp are stamped on the whole batch.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<DynamicObject> objs = new ArrayList<>(perfFileIds.size());
        for (DynamicObject file : new PerffileApplicationService().getPerffileListByIds(
                "id,archivesstatus,person,employee,empposrel,pmdorg,affiliateadminorg", perfFileIds)) {
            // Files with archive status "2" are skipped; because of short-circuiting, such a file
            // is not recorded in the joined set.
            if ("2".equals(file.getString("archivesstatus")) || !joined.add(file.getLong("id"))) {
                continue;
            }
            DynamicObject obj = objService.generateEmptyDynamicObject();
            copyFileFields(file, obj);
            obj.set("perffile", file.getLong("id"));
            obj.set("activity", activityId);
            obj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            // A new object starts at node index 0 in the current period.
            obj.set("nodeindex", 0);
            obj.set("iscurperiod", Boolean.TRUE);
            obj.set("formulateflow", formulateFlow);
            obj.set("evalflow", evalFlow);
            DynamicObject schemeObj = schemeObjs.get(file.getLong("id"));
            // A file without a scheme assessment object gets no group and no responsible persons.
            if (schemeObj != null) {
                obj.set("assgroup", schemeObj.get("assgroup"));
                schemeObj.getDynamicObjectCollection("resperson").forEach(user ->
                        obj.getDynamicObjectCollection("resperson").addNew().set("fbasedataid", user.get("fbasedataid")));
            }
            obj.set("creator", userId);
            obj.set("createtime", now);
            obj.set("modifier", userId);
            obj.set("modifytime", now);
            objs.add(obj);
        }
        // The first save gives the objects their ids, which initAssessTable writes into each area
        // instance as "actevalobj"; the second save stores the area entry rows it appended.
        DynamicObject[] saved = objs.toArray(new DynamicObject[0]);
        objService.save(saved);
        // With a null assessment form, no areas are added, and the second save writes the objects
        // unchanged.
        initAssessTable(saved, new AssessFormEntityService().queryAssessFormByPk(activity.getLong("assessform")));
        objService.save(saved);
        return saved.length;
    }

    static void copyFileFields(DynamicObject file, DynamicObject obj) {
        // Copies each file field to its object field; only "pmdorg" changes name, becoming
        // "perforg".
        for (String[] field : FILE_FIELDS) {
            obj.set(field[1], file.get(field[0]));
        }
    }

    static List<Long> toLongs(Collection<?> ids) {
        return ids == null ? new ArrayList<>(0) : ids.stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toList());
    }

    static Map<String, Object> result(int success, int total) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("total", total);
        return result;
    }

    /** The activity's default flow version of that type, else its first one. */
    private static Long defaultFlow(DynamicObject activity, String flowType) {
        // Picks the first default row. If no row is default, it uses the first row's version; with
        // no rows the result is null. For example, rows A and B where only B is default give B's
        // version.
        DynamicObjectCollection flows = new PerfWorkFlowDomainService().queryAssFlowById(activity.getLong("perfworkflow"), flowType);
        return flows.stream().filter(flow -> flow.getBoolean("isdefaultflow")).findFirst()
                .map(flow -> flow.getLong("flowvid")).orElse(flows.isEmpty() ? null : flows.get(0).getLong("flowvid"));
    }

    /** One empty area instance per area of the assessment form, listed in each object's area entry. */
    private static void initAssessTable(DynamicObject[] objs, DynamicObject assessForm) {
        if (assessForm == null) {
            return;
        }
        for (DynamicObject area : assessForm.getDynamicObjectCollection("areaconfentry")) {
            // Areas whose registration has no AreaRegEnum entry are skipped and get no instance.
            AreaRegEnum areaReg = AreaRegEnum.get(area.getLong("areareg"));
            if (areaReg == null) {
                continue;
            }
            // The instance entity is the area registration's page, so each area is saved in its
            // own entity.
            HRBaseServiceHelper instanceService = new HRBaseServiceHelper(areaReg.getEvalObjAreaPageIdOfAssign());
            for (DynamicObject obj : objs) {
                // One instance is saved per area per object: 3 areas and 10 objects make 30
                // saveOne calls.
                DynamicObject instance = instanceService.generateEmptyDynamicObject();
                instance.set("actevalobj", obj.getLong("id"));
                instance.set("areaconf", area.getLong("areaconf"));
                DynamicObject row = obj.getDynamicObjectCollection("areaentry").addNew();
                row.set("areareg", area.get("areareg"));
                row.set("areaconf", area.getLong("areaconf"));
                // The value saveOne returns is kept as the row's area instance.
                row.set("areains", instanceService.saveOne(instance));
            }
        }
    }
}
