/*
 * Rules on evaluation objects: reading and saving them, and their assessment table, the area
 * instances and indicators an indicator group presets for them.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;

/**
 * Loads and saves evaluation objects through one shared entity service, and keeps each object's
 * "areaentry" rows in step with area instances stored in separate per-area entities. Each row
 * names an area registration, a configuration ("areaconf") and an instance id ("areains").
 * Applying an indicator group builds and saves new instances first, then rewrites the rows and
 * saves the objects. Removing presets reloads the objects by id, strips flagged indicators from
 * the instances the rows point at and clears the group. The duplicate-name check reads
 * attached-area instances through the same rows.
 */
public class ActivityEvaluationObjectDomainService {

    /**
     * Every load and save of evaluation objects in this class goes through this one instance;
     * getTask and the area helpers build their own services per call.
     */
    private final ActivityEvaluationObjectEntityService evalObjEntityService = new ActivityEvaluationObjectEntityService();

    public DynamicObject[] loadDynamicObjectArray(Long[] ids) {
        return evalObjEntityService.loadDynamicObjectArray(ids);
    }

    public DynamicObject[] queryActevalObjs(Object[] ids) {
        return evalObjEntityService.loadDynamicObjectArray(ids);
    }

    public DynamicObject[] queryEvaluationObjectById(List<Long> ids) {
        // The list is passed on as an Object array with any duplicate ids kept as given.
        return evalObjEntityService.loadDynamicObjectArray(ids.toArray());
    }

    public Map<Long, DynamicObject> queryEvalObjectsByIds(List<Long> ids) {
        // Ids go through a HashSet first, so each is requested once, and the merge function keeps
        // the later object on a repeated "id", so toMap does not throw; for example ids [5, 5, 7]
        // ask for two objects and give a map of two entries.
        return Arrays.stream(evalObjEntityService.loadDynamicObjectArray(new HashSet<>(ids).toArray()))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity(), (a, b) -> b));
    }

    public DynamicObject[] queryEvalObjWithScoreById(List<Long> ids) {
        // Loads exactly as queryEvaluationObjectById does; the name does not change which fields
        // come back.
        return evalObjEntityService.loadDynamicObjectArray(ids.toArray());
    }

    public DynamicObject[] queryEvalObjWithCalibratById(List<Long> ids) {
        return evalObjEntityService.loadDynamicObjectArray(ids.toArray());
    }

    public Map<Long, DynamicObject> queryEvalObjWithIdList(String selectProperties, List<Long> ids) {
        // Only the given properties are selected, and unlike queryEvalObjectsByIds the ids are not
        // deduplicated first; a repeated id keeps the later object.
        return Arrays.stream(evalObjEntityService.queryActivityEvaluationObjectById(selectProperties, ids))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity(), (a, b) -> b));
    }

    public void saveEvaluationObject(DynamicObject[] evalObjs) {
        evalObjEntityService.save(evalObjs);
    }

    public void saveEvaluationObjectColl(DynamicObjectCollection evalObjs) {
        // A zero-length array makes toArray return a new array sized to the collection.
        evalObjEntityService.save(evalObjs.toArray(new DynamicObject[0]));
    }

    /** The index of the node the object is at. */
    public int getCurrentNodeIndex(Long evalObjId) {
        // Only "nodeindex" is read. A missing object gives 0, the same as an object at index 0, so
        // callers cannot tell the two apart.
        DynamicObject evalObj = evalObjEntityService.queryOriginalOne("nodeindex", evalObjId);
        return evalObj == null ? 0 : evalObj.getInt("nodeindex");
    }

    public DynamicObject getTask(Long taskId) {
        return new FlowRuTaskEntityService().queryOne(taskId);
    }

    /**
     * The name of the attached area of the objects (of that configuration, or every one when it is 0)
     * where two indicators up to the node index share a name, or null when there is none.
     */
    public String checkIndicatorNameInArea(DynamicObject[] evalObjs, long attachAreaConfId, int index) {
        // Objects and then their rows are checked in order, and the first duplicate ends the
        // search, so later objects are not read.
        for (DynamicObject evalObj : evalObjs) {
            for (DynamicObject area : evalObj.getDynamicObjectCollection("areaentry")) {
                // Rows not registered as the attached area are skipped. With attachAreaConfId 0
                // every attached configuration counts; otherwise only rows whose "areaconf" equals
                // it.
                if (!AssessRuleConstants.ATTACH_AREA_PK.equals(area.getLong("areareg.id"))
                        || attachAreaConfId != 0L && area.getLong("areaconf") != attachAreaConfId) {
                    continue;
                }
                DynamicObject instance = instanceService(AreaRegEnum.ATTACH_AREA).queryOne(area.getLong("areains"));
                // Names are collected afresh per instance, so the same name in two instances is
                // not a duplicate.
                Set<String> names = new HashSet<>(16);
                // With index 2, two indicators named "Sales" added at nodes 1 and 2 match, because
                // the second Set.add returns false and stops anyMatch, while one added at node 3
                // is ignored. Index 0 takes every indicator, and a missing instance counts as no
                // duplicate.
                boolean duplicate = instance != null && instance.getDynamicObjectCollection("entryentity").stream()
                        .filter(ind -> index == 0 || ind.getInt("addnodeindex") <= index)
                        .anyMatch(ind -> !names.add(ind.getString("keyactname")));
                if (duplicate) {
                    // The configuration's custom name is preferred. The instance-name fallback
                    // cannot meet a null instance, because duplicate is only true when the
                    // instance was found.
                    DynamicObject conf = new HRBaseServiceHelper("epa_attachconf").queryOne(area.getLong("areaconf"));
                    return conf == null ? instance.getString("name") : conf.getString("areacustname");
                }
            }
        }
        return null;
    }

    /**
     * Gives each object the area instances of the indicator group, with the group's indicators as
     * preset indicators, and marks the group on the object.
     */
    public void initEvalObjAssessTableFromIndicatorGroup(DynamicObject indicatorGroup, DynamicObject[] evalObjs) {
        // Each object gets its own copy of every group instance; nothing is shared between
        // objects.
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject groupArea : indicatorGroup.getDynamicObjectCollection("indareaconfentry")) {
                AreaRegEnum area = AreaRegEnum.get(groupArea.getLong("area.id"));
                // groupInstanceEntity is null for any area other than normal, plus/minus or
                // attached, so those areas are skipped, as are group instances that cannot be
                // found.
                String groupEntity = groupInstanceEntity(area);
                DynamicObject groupInstance = groupEntity == null ? null
                        : new HRBaseServiceHelper(groupEntity).queryOne(groupArea.getLong("areainstance"));
                if (groupInstance == null) {
                    continue;
                }
                HRBaseServiceHelper objInstanceService = instanceService(area);
                DynamicObject instance = objInstanceService.generateEmptyDynamicObject();
                instance.set("actevalobj", evalObj.getLong("id"));
                instance.set("areaconf", groupArea.getLong("areaconf"));
                instance.set("indigroup", indicatorGroup.getLong("id"));
                DynamicObjectCollection indicators = instance.getDynamicObjectCollection("entryentity");
                for (DynamicObject groupIndicator : groupInstance.getDynamicObjectCollection("entryentity")) {
                    DynamicObject indicator = indicators.addNew();
                    // Every property but "id" is copied, so the new row keeps its own id instead
                    // of the group row's.
                    groupIndicator.getDynamicObjectType().getProperties().stream()
                            .filter(prop -> !"id".equals(prop.getName()))
                            .forEach(prop -> indicator.set(prop.getName(), groupIndicator.get(prop.getName())));
                    // This flag is what deletePreinstallIndicator later removes by.
                    indicator.set("ispreinstall", Boolean.TRUE);
                }
                // The instance is saved before the row is written, because the row needs the id
                // saveOne returns.
                Object instanceId = objInstanceService.saveOne(instance);
                // Any earlier row for the same configuration is replaced, so applying a group
                // twice leaves one row per configuration; the earlier instance is not deleted
                // here.
                areaEntry.removeIf(row -> row.getLong("areaconf") == groupArea.getLong("areaconf"));
                DynamicObject row = areaEntry.addNew();
                row.set("areareg", groupArea.get("area"));
                row.set("areaconf", groupArea.getLong("areaconf"));
                row.set("areains", instanceId);
            }
            evalObj.set("indigroup", indicatorGroup);
        }
        // Instances were saved one by one above; the objects, with their new rows and group, are
        // saved together here.
        evalObjEntityService.save(evalObjs);
    }

    /** Takes the preset indicators and the indicator group off the objects. */
    public void deletePreinstallIndicator(List<Object> evalObjIds) {
        // Works on stored objects loaded by id, not on objects a caller already holds.
        DynamicObject[] evalObjs = evalObjEntityService.loadDynamicObjectArray(evalObjIds.toArray());
        for (DynamicObject evalObj : evalObjs) {
            for (DynamicObject area : evalObj.getDynamicObjectCollection("areaentry")) {
                AreaRegEnum areaReg = AreaRegEnum.get(area.getLong("areareg.id"));
                // Only the three areas an indicator group can preset are touched.
                if (groupInstanceEntity(areaReg) == null) {
                    continue;
                }
                HRBaseServiceHelper service = instanceService(areaReg);
                DynamicObject instance = service.queryOne(area.getLong("areains"));
                // removeIf is true only when a preset indicator was removed, so an instance is
                // written back only when it changed; indicators without the flag stay.
                if (instance != null && instance.getDynamicObjectCollection("entryentity")
                        .removeIf(ind -> ind.getBoolean("ispreinstall"))) {
                    service.updateOne(instance);
                }
            }
            // The group is cleared even when no instance changed.
            evalObj.set("indigroup", null);
        }
        evalObjEntityService.save(evalObjs);
    }

    /** The object-level instances of an area. */
    static HRBaseServiceHelper instanceService(AreaRegEnum area) {
        // A new helper per call, for the area's object-level instance entity given by
        // getEvalObjAreaPageIdOfAssign.
        return new HRBaseServiceHelper(area.getEvalObjAreaPageIdOfAssign());
    }

    /**
     * Group-level instance entity for the three areas a group can preset; both callers treat null
     * as "skip this area".
     */
    private static String groupInstanceEntity(AreaRegEnum area) {
        if (area == AreaRegEnum.NORM_INDCTR_AREA) {
            return "epa_genareainstance";
        } else if (area == AreaRegEnum.PLUS_MINUS_AREA) {
            return "epa_addsubareains";
        } else if (area == AreaRegEnum.ATTACH_AREA) {
            return "epa_attachareains";
        }
        return null;
    }
}
