/*
 * Background task of the scheme upgrade of permissions: each old process permission setting of an
 * execution plan (epa_processpermsetting) becomes, or updates, the plan's dynamic permission
 * (epa_dynamicpermission, bound to the plan), with an update record per setting (status "1" done,
 * "0" failed with the error) and the flag record (id 1000000) done when all were. Reports
 * "success" and "total".
 */
package kd.opmc.epa.business.task;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.opmc.epa.business.domain.activitymanage.entityservice.DynPermUpdateRecordEntityService;

public class DynPermMigrateTask extends AbstractTask {

    /**
     * The update record with this fixed id holds the status of the whole migration rather than of
     * one setting.
     */
    static final long FLAG_RECORD_ID = 1000000L;

    /**
     * "1" and "0" are also the record statuses written by AtivityPermUpdateTask.
     */
    static final String DONE = "1";

    static final String FAILED = "0";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        HRBaseServiceHelper permService = new HRBaseServiceHelper("epa_dynamicpermission");
        DynPermUpdateRecordEntityService recordService = new DynPermUpdateRecordEntityService();
        // Every setting is loaded, with no filter, on each run.
        DynamicObject[] settings = new HRBaseServiceHelper("epa_processpermsetting").loadDynamicObjectArray(new QFilter[0]);
        int success = 0;
        for (DynamicObject setting : settings) {
            DynamicObject record = recordService.generateEmptyDynamicObject();
            record.set("scheme", setting.getLong("excutescheme"));
            record.set("activity", 0L);
            record.set("name", setting.get("name"));
            record.set("number", setting.get("number"));
            // Each setting is migrated inside its own try, so a RuntimeException fails only that
            // setting's record, with its message kept in "errorinfo", and the loop goes on.
            try {
                // An existing plan-bound permission of the same plan is updated in place; only a
                // new one gets a "createtime".
                DynamicObject permission = permService.loadDynamicObject(new QFilter[]{
                    new QFilter("excutescheme", "=", setting.getLong("excutescheme")), new QFilter("bindtype", "=", "1")});
                if (permission == null) {
                    permission = permService.generateEmptyDynamicObject();
                    permission.set("createtime", new Date());
                }
                // All fields of the setting except "id" overwrite the permission's, so an updated
                // permission keeps its id; "bindtype" and "modifytime" are set after the copy so
                // they win over copied values.
                HRDynamicObjectUtils.copy(setting, permission, Collections.singleton("id"));
                permission.set("bindtype", "1");
                permission.set("modifytime", new Date());
                permService.saveOne(permission);
                record.set("status", DONE);
                success++;
            } catch (RuntimeException e) {
                record.set("status", FAILED);
                record.set("errorinfo", e.getMessage());
            }
            // The record is saved whether the migration succeeded or failed.
            record.set("modifytime", new Date());
            recordService.saveOne(record);
        }
        DynamicObject flag = recordService.queryOne(FLAG_RECORD_ID);
        if (flag == null) {
            flag = recordService.generateEmptyDynamicObject();
            flag.set("id", FLAG_RECORD_ID);
        }
        // Done only if every setting succeeded: 4 of 5 leaves the flag failed; with no settings at
        // all, 0 equals 0 and the flag is done.
        flag.set("status", success == settings.length ? DONE : FAILED);
        recordService.saveOne(flag);
        feedbackCustomdata(ActivityAddActObjTask.result(success, settings.length));
    }
}
