/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its import framework).
 */
package kd.hr.impt.common.plugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** The data entities made from the valid bills, by group name. */
public class AfterConvertDynamicObjectsEventArgs {

    private final Map<String, DynamicObject[]> dynamicObjects;

    public AfterConvertDynamicObjectsEventArgs(Map<String, DynamicObject[]> dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public Map<String, DynamicObject[]> getDynamicObjects() {
        return dynamicObjects;
    }
}
