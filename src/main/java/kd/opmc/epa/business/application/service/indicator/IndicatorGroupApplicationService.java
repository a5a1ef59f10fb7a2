/*
 * Indicator groups of an activity and their area instances, and the evaluation objects that use a
 * group: each such object holds a copy of the group's area instances (epa_*_assign, by group and
 * area configuration) whose preset indicators (ispreinstall) follow the group's indicators
 * (srcindicator). Changes to a group are passed on to those copies here.
 */
package kd.opmc.epa.business.application.service.indicator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class IndicatorGroupApplicationService {

    private static final String ENTRY = "entryentity";

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final IndicatorGroupEntityService groupService = new IndicatorGroupEntityService();

    /**
     * Backs the reference checks; every query on it filters by the indigroup field, the group an
     * evaluation object uses.
     */
    private final HRBaseServiceHelper evalObjService = new HRBaseServiceHelper("epa_actevalobj");

    public DynamicObject queryIndicatorGroup(Object groupId) {
        return groupService.queryOne(groupId);
    }

    /**
     * Same lookup as queryIndicatorGroup; the indicatorguide rows are read from the whole group
     * row it returns.
     */
    public DynamicObject queryIndicatorGuide(Long groupId) {
        return groupService.queryOne(groupId);
    }

    /**
     * Loads every listed group in one query; ids with no group are simply absent from the array.
     */
    public DynamicObject[] queryIndicatorGroups(List<Object> ids) {
        return groupService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * Only the fields named in selectProperties are loaded, so callers must read nothing else from
     * the result.
     */
    public DynamicObject[] queryIndicatorGroups(String selectProperties, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(IndicatorGroupEntityService.ENTITY, selectProperties, filters, orderBy);
    }

    /** The assessment form of the activity, or null. */
    public DynamicObject queryAssessFormByActivityId(long activityId) {
        // Reads only the form id from the activity, then loads the full form; an unknown activity
        // gives null.
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").queryOriginalOne("assessform.id as form", activityId);
        return activity == null ? null : new HRBaseServiceHelper("epa_assessform").queryOne(activity.getLong("form"));
    }

    public List<Long> getScoreIntervalIdList(long scoreSystemId) {
        // An empty list when the score system has no intervals.
        return Arrays.stream(new HRBaseServiceHelper("hbss_scoreinterval").queryOriginalArray("id",
            new QFilter[]{new QFilter("scoresystem", "=", scoreSystemId)})).map(row -> row.getLong("id"))
                .collect(Collectors.toList());
    }

    /** Whether evaluation objects use the group. */
    public boolean isRefActevalObj(Object groupId) {
        // An existence check only, so it stays cheap however many objects use the group.
        return evalObjService.isExists(new QFilter[]{new QFilter("indigroup", "=", groupId)});
    }

    /**
     * Whether objects using the group have started their formulation flow, formulate, have
     * formulated or have left indicator setting (distributed).
     */
    public boolean isProcessOrDistrActevalObj(Object groupId) {
        // A null id gives false without querying. One matching object is enough: && binds tighter
        // than ||, so a node counts only when it is set and is not the indicator-setting node. For
        // example, assessnode 0 with status formulating matches, while assessnode SET_INDICATOR
        // with an empty flow and no formulating status does not.
        return groupId != null && Arrays.stream(evalObjService.queryOriginalArray("formulateflowins,assessnode,nodestatus",
            new QFilter[]{new QFilter("indigroup", "=", groupId)})).anyMatch(obj -> obj.getLong("formulateflowins") != 0L
                || obj.getLong("assessnode") != 0L && obj.getLong("assessnode") != PassNodeConstants.SET_INDICATOR
                || AssessNodeStatusEnum.TARGET_FORMULATING.getStatus().equals(obj.getString("nodestatus"))
                || AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(obj.getString("nodestatus")));
    }

    /** A new, empty instance of the area for a group, its id; 0 for areas without indicators. */
    public Long initIndicatorArea(DynamicObject areaReg, long areaConfId) {
        // Only the general, plus-minus and attach registrations have a group instance entity, so
        // any other area gets 0 and nothing is saved.
        HRBaseServiceHelper service = groupInstanceService(areaReg.getLong("id"));
        if (service == null) {
            return 0L;
        }
        DynamicObject instance = service.generateEmptyDynamicObject();
        instance.set("areareg", areaReg);
        instance.set("areaconf", areaConfId);
        service.saveOne(instance);
        // The id is read after saveOne, so the caller receives the id of the stored instance to
        // put in the group's areainstance.
        return instance.getLong("id");
    }

    /** Deletes the group with its area instances. */
    public void deleteIndicatorGroup(DynamicObject group) {
        // Each area's instance is deleted by the areainstance id the group row holds; areas with
        // no instance entity have nothing to delete.
        for (DynamicObject area : group.getDynamicObjectCollection("indareaconfentry")) {
            String entity = groupInstanceEntity(area.getLong("area.id"));
            if (entity != null) {
                DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "=", area.getLong("areainstance"))});
            }
        }
        DeleteServiceHelper.delete(IndicatorGroupEntityService.ENTITY, new QFilter[]{new QFilter("id", "=", group.getPkValue())});
    }

    /**
     * Copies the group with its area instances into the activity, under a name not yet used there.
     * Areas the activity's assessment form lacks are not copied and reported. item1 is the new group's
     * id (0 when nothing was copied), item2 the reports and the messages.
     */
    public Tuple<Long, Tuple<List<Map<String, Object>>, List<String>>> copyIndicatorGroup(DynamicObject source,
            Set<String> existNames, Long activityId) {
        List<Map<String, Object>> errors = new ArrayList<>(4);
        List<String> messages = new ArrayList<>(4);
        DynamicObject form = queryAssessFormByActivityId(activityId);
        // Without a form the set is empty, so every area is reported as missing and nothing of it
        // is copied.
        Set<Long> formConfs = form == null ? new HashSet<>(0) : form.getDynamicObjectCollection("areaconfentry").stream()
                .map(row -> row.getLong("areaconf")).collect(Collectors.toSet());
        DynamicObject copy = groupService.generateEmptyDynamicObject();
        String name = source.getString("name");
        // Each try builds on the original name, not the last try: with "Plan" and "Plan_1" taken,
        // the copy becomes "Plan_2".
        for (int i = 1; existNames.contains(name); i++) {
            name = source.getString("name") + "_" + i;
        }
        copy.set("name", name);
        copy.set("description", source.get("description"));
        copy.set("activity", activityId);
        // Guide rows are copied without their ids, so the copy gets rows of its own.
        copyRows(source.getDynamicObjectCollection("indicatorguide"), copy.getDynamicObjectCollection("indicatorguide"));
        DynamicObjectCollection areas = copy.getDynamicObjectCollection("indareaconfentry");
        for (DynamicObject area : source.getDynamicObjectCollection("indareaconfentry")) {
            // An area is kept only when its configuration is on the target activity's form;
            // otherwise its area name and reason go into the report.
            if (!formConfs.contains(area.getLong("areaconf"))) {
                Map<String, Object> error = new HashMap<>(4);
                error.put("name", area.getString("area.name"));
                error.put("reason", ResManager.loadKDString("当前活动的评估表单无此区域，未复制。",
                        "IndicatorGroupApplicationService_0", "opmc-epa-business", new Object[0]));
                errors.add(error);
                continue;
            }
            DynamicObject row = areas.addNew();
            // copyProps also copies areainstance, so the row points at the source's instance until
            // the copied instance's id replaces it below.
            copyProps(area, row);
            HRBaseServiceHelper service = groupInstanceService(area.getLong("area.id"));
            // An area without an instance entity, or whose instance no longer exists, gets no
            // instance copy.
            DynamicObject instance = service == null ? null : service.queryOne(area.getLong("areainstance"));
            if (instance != null) {
                DynamicObject instanceCopy = service.generateEmptyDynamicObject();
                copyProps(instance, instanceCopy);
                // The instance's indicator rows are copied separately because copyProps leaves
                // entry collections out.
                copyRows(instance.getDynamicObjectCollection(ENTRY), instanceCopy.getDynamicObjectCollection(ENTRY));
                // The instance is saved before the group so its new id can be stored in the
                // group's area row.
                service.saveOne(instanceCopy);
                row.set("areainstance", instanceCopy.getLong("id"));
            }
        }
        // When the source had areas but none fit the form, no group is saved, and no instance was
        // saved either since every area was skipped; a source with no areas at all is still
        // copied.
        if (areas.isEmpty() && !source.getDynamicObjectCollection("indareaconfentry").isEmpty()) {
            messages.add(ResManager.loadKDString("“{0}”的区域在当前活动中均不存在。", "IndicatorGroupApplicationService_1",
                    "opmc-epa-business", source.getString("name")));
            return new Tuple<>(0L, new Tuple<>(errors, messages));
        }
        // The rename message is added only when a suffix was needed.
        if (!name.equals(source.getString("name"))) {
            messages.add(ResManager.loadKDString("“{0}”已存在，复制为“{1}”。", "IndicatorGroupApplicationService_2",
                    "opmc-epa-business", source.getString("name"), name));
        }
        // The group is saved last, after all instance copies exist, so every areainstance it
        // stores refers to a saved instance.
        groupService.saveOne(copy);
        return new Tuple<>(copy.getLong("id"), new Tuple<>(errors, messages));
    }

    /** Sets a field of the area (areascore, areaweight, scoresystem) on the objects' copies. */
    public void updateObjIndicatorArea(Long areaRegId, long areaInsId, String field, Object value) {
        // The group and area configuration are found from the group's area instance id; an unknown
        // id gives no instances and an empty save.
        DynamicObject[] instances = objInstancesOfGroupArea(areaRegId, areaInsId);
        for (DynamicObject instance : instances) {
            instance.set(field, value);
        }
        // All copies are saved in one call after every field is set.
        objInstanceService(areaRegId).save(instances);
    }

    /** Adds the group's new indicator to the objects' copies of the area, as a preset indicator. */
    public void addObjIndicatorAreaEntry(Long areaRegId, long areaInsId, DynamicObject indicator) {
        DynamicObject[] instances = objInstancesOfGroupArea(areaRegId, areaInsId);
        for (DynamicObject instance : instances) {
            DynamicObjectCollection entries = instance.getDynamicObjectCollection(ENTRY);
            DynamicObject entry = entries.addNew();
            copyPreset(indicator, entry);
            // addNew has already grown the collection, so the new row is numbered last: with three
            // rows it gets seq 4.
            entry.set("seq", entries.size());
        }
        objInstanceService(areaRegId).save(instances);
    }

    /** Passes the group's changed indicator on to its preset copies. */
    public void updateObjIndicatorAreaEntry(Long areaRegId, DynamicObject indicator) {
        // Loads object instances holding any row copied from this indicator, which may cover
        // several groups' objects.
        DynamicObject[] instances = objInstancesOfIndicator(areaRegId, indicator.getPkValue());
        for (DynamicObject instance : instances) {
            for (DynamicObject entry : instance.getDynamicObjectCollection(ENTRY)) {
                if (isCopyOf(entry, indicator.getPkValue())) {
                    // copyPreset also copies the group row's seq, so the object's own seq is kept
                    // and put back after the copy.
                    Object seq = entry.get("seq");
                    copyPreset(indicator, entry);
                    entry.set("seq", seq);
                }
            }
        }
        objInstanceService(areaRegId).save(instances);
    }

    /** Whether objects hold a copy of the group's indicator. */
    public boolean queryObjIndicatorAreaEntry(Long areaRegId, DynamicObject indicator) {
        // True as soon as one object instance holds a row whose srcindicator is this indicator.
        return objInstancesOfIndicator(areaRegId, indicator.getPkValue()).length > 0;
    }

    /** Takes the copies of the group's indicator off the objects and renumbers the rest. */
    public void deleteAndUpdateSeqObjIndicatorAreaEntry(Long areaRegId, long areaInsId, Long indicatorId) {
        DynamicObject[] instances = objInstancesOfGroupArea(areaRegId, areaInsId);
        for (DynamicObject instance : instances) {
            DynamicObjectCollection entries = instance.getDynamicObjectCollection(ENTRY);
            // Only preset copies of this indicator are removed; the object's own indicators stay.
            entries.removeIf(entry -> isCopyOf(entry, indicatorId));
            // Renumbers from 1 without gaps: seqs 1, 2, 3 with row 2 removed become 1 and 2.
            for (int i = 0; i < entries.size(); i++) {
                entries.get(i).set("seq", i + 1);
            }
        }
        objInstanceService(areaRegId).save(instances);
    }

    /** Whether an object using the group already has an indicator of its own by that name in the area. */
    public boolean checkNameIndicatorAreaEntry(Long areaRegId, long areaInsId, String name) {
        // Attach areas keep the name in keyactname, other areas in indctrname.
        String nameField = AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId) ? "keyactname" : "indctrname";
        return Arrays.stream(objInstancesOfGroupArea(areaRegId, areaInsId))
                .flatMap(instance -> instance.getDynamicObjectCollection(ENTRY).stream())
                .anyMatch(entry -> !entry.getBoolean("ispreinstall") && name.equals(entry.getString(nameField)));
    }

    /** Spreads the weights evenly over the general areas of the group and the indicators of each. */
    public void updateIndicatorGroupAvgWeight(long groupId) {
        DynamicObject group = groupService.queryOne(groupId);
        if (group == null) {
            return;
        }
        // Only general indicator areas take part; plus-minus and attach areas keep their weights.
        HRBaseServiceHelper service = groupInstanceService(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        List<Object> ids = group.getDynamicObjectCollection("indareaconfentry").stream()
                .filter(area -> AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(area.getLong("area.id")))
                .map(area -> area.get("areainstance")).collect(Collectors.toList());
        DynamicObject[] instances = service.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
        // The area weights of this group's general areas share 100 between them, and each area's
        // indicator weights share 100 too.
        spreadWeights(instances);
        service.save(instances);
    }

    /** The same even weights on the general areas each object using the group holds. */
    public void updateObjAvgWeightByGroup(long groupId) {
        HRBaseServiceHelper service = objInstanceService(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        // Loads the general area copies of every object using the group at once.
        DynamicObject[] instances = service.loadDynamicObjectArray(new QFilter[]{new QFilter("indigroup", "=", groupId)});
        Map<Long, List<DynamicObject>> byObject = Arrays.stream(instances)
                .collect(Collectors.groupingBy(instance -> instance.getLong("actevalobj")));
        // Grouped by object so each object's areas share 100 on their own, not with other objects'
        // areas.
        byObject.values().forEach(objInstances -> spreadWeights(objInstances.toArray(new DynamicObject[0])));
        // One save for all objects after every group of instances has its weights.
        service.save(instances);
    }

    /** Renews the preset indicators and area values of the objects using the group from its areas. */
    public void updateEvalObjByIndicGroupId(long groupId) {
        DynamicObject group = groupService.queryOne(groupId);
        if (group == null) {
            return;
        }
        for (DynamicObject area : group.getDynamicObjectCollection("indareaconfentry")) {
            Long areaRegId = area.getLong("area.id");
            HRBaseServiceHelper service = groupInstanceService(areaRegId);
            // Areas with no instance entity or a missing instance are skipped, leaving the
            // objects' copies of them unchanged.
            DynamicObject groupInstance = service == null ? null : service.queryOne(area.getLong("areainstance"));
            if (groupInstance == null) {
                continue;
            }
            DynamicObject[] instances = objInstances(areaRegId, groupId, area.getLong("areaconf"));
            for (DynamicObject instance : instances) {
                for (String field : new String[]{"areascore", "areaweight", "scoresystem"}) {
                    // A field is copied only when the group's instance type has it, since not
                    // every area entity carries all three.
                    if (groupInstance.getDynamicObjectType().getProperty(field) != null) {
                        instance.set(field, groupInstance.get(field));
                    }
                }
                DynamicObjectCollection entries = instance.getDynamicObjectCollection(ENTRY);
                // All preset rows are dropped and rebuilt from the group, so indicators removed
                // from the group also disappear; own indicators stay.
                entries.removeIf(entry -> entry.getBoolean("ispreinstall"));
                for (DynamicObject indicator : groupInstance.getDynamicObjectCollection(ENTRY)) {
                    copyPreset(indicator, entries.addNew());
                }
                // The rebuilt rows are appended, so after renumbering the object's own indicators
                // come first, then the presets in the group's order.
                for (int i = 0; i < entries.size(); i++) {
                    entries.get(i).set("seq", i + 1);
                }
            }
            objInstanceService(areaRegId).save(instances);
        }
    }

    /**
     * Maps a group's area instance to the objects' copies of it by way of the group and the area's
     * configuration.
     */
    private DynamicObject[] objInstancesOfGroupArea(Long areaRegId, long areaInsId) {
        DynamicObject group = groupService.queryByAreaInstanceId(areaInsId);
        if (group == null) {
            return new DynamicObject[0];
        }
        long areaConf = group.getDynamicObjectCollection("indareaconfentry").stream()
                .filter(area -> area.getLong("areainstance") == areaInsId).map(area -> area.getLong("areaconf"))
                .findFirst().orElse(0L);
        return objInstances(areaRegId, group.getLong("id"), areaConf);
    }

    /**
     * Object copies are matched by the group they use and the area configuration they were taken
     * from.
     */
    private DynamicObject[] objInstances(Long areaRegId, long groupId, long areaConf) {
        return objInstanceService(areaRegId).loadDynamicObjectArray(new QFilter[]{new QFilter("indigroup", "=", groupId),
            new QFilter("areaconf", "=", areaConf)});
    }

    private DynamicObject[] objInstancesOfIndicator(Long areaRegId, Object indicatorId) {
        return objInstanceService(areaRegId).loadDynamicObjectArray(new QFilter[]{
            new QFilter(ENTRY + ".srcindicator", "=", indicatorId)});
    }

    private static boolean isCopyOf(DynamicObject entry, Object indicatorId) {
        // Compares as text so a numeric id matches a srcindicator read as a string; the row must
        // also be preset, so own indicators never match.
        return entry.getBoolean("ispreinstall") && String.valueOf(indicatorId).equals(entry.getString("srcindicator"));
    }

    /** Even weights: over the areas, and over the indicators of each area; the last takes the rest. */
    private static void spreadWeights(DynamicObject[] instances) {
        // Zero instances or zero indicator rows give an empty share array, so nothing is set.
        BigDecimal[] areaWeights = evenShares(instances.length);
        for (int i = 0; i < instances.length; i++) {
            instances[i].set("areaweight", areaWeights[i]);
            DynamicObjectCollection entries = instances[i].getDynamicObjectCollection(ENTRY);
            BigDecimal[] weights = evenShares(entries.size());
            for (int j = 0; j < weights.length; j++) {
                entries.get(j).set("weight", weights[j]);
            }
        }
    }

    private static BigDecimal[] evenShares(int count) {
        BigDecimal[] shares = new BigDecimal[count];
        BigDecimal rest = HUNDRED;
        for (int i = 0; i < count; i++) {
            // Each share is 100/count cut to two decimals and the last takes what is left, so the
            // total stays exactly 100: count 3 gives 33.33, 33.33, 33.34; count 7 gives six of
            // 14.28 and 14.32; count 1 gives 100.
            shares[i] = i == count - 1 ? rest : HUNDRED.divide(new BigDecimal(count), 2, RoundingMode.DOWN);
            rest = rest.subtract(shares[i]);
        }
        return shares;
    }

    private static void copyPreset(DynamicObject indicator, DynamicObject entry) {
        copyProps(indicator, entry);
        // Set after copyProps, so it replaces any srcindicator the group row carried and links the
        // row to the group's indicator.
        entry.set("srcindicator", indicator.getPkValue());
        entry.set("ispreinstall", Boolean.TRUE);
    }

    private static void copyRows(DynamicObjectCollection source, DynamicObjectCollection target) {
        for (DynamicObject row : source) {
            // Rows are appended as new rows, without the source ids.
            copyProps(row, target.addNew());
        }
    }

    /** Copies every plain value and reference but the id; entries are left out. */
    private static void copyProps(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty prop : source.getDynamicObjectType().getProperties()) {
            Object value = source.get(prop.getName());
            // The id is skipped so the target keeps its own; entry collections are skipped and
            // copied by copyRows where needed.
            if (!"id".equals(prop.getName()) && !(value instanceof DynamicObjectCollection)) {
                target.set(prop.getName(), value);
            }
        }
    }

    private static HRBaseServiceHelper objInstanceService(Long areaRegId) {
        // Object copies of an area live in the assign entity its registration names.
        return new HRBaseServiceHelper(AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign());
    }

    private static HRBaseServiceHelper groupInstanceService(Long areaRegId) {
        String entity = groupInstanceEntity(areaRegId);
        // Null for area registrations other than the three that have a group instance entity;
        // callers treat that as an area without indicators.
        return entity == null ? null : new HRBaseServiceHelper(entity);
    }

    /**
     * Only the general, plus-minus and attach registrations map to an entity.
     */
    private static String groupInstanceEntity(Long areaRegId) {
        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
            return "epa_genareainstance";
        } else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
            return "epa_addsubareains";
        } else if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId)) {
            return "epa_attachareains";
        }
        return null;
    }
}
