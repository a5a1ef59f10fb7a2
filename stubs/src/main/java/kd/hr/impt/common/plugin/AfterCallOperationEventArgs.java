/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its import framework).
 */
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class AfterCallOperationEventArgs {

    private final DynamicObject[] dynamicObjects;

    private final OperationResult result;

    public AfterCallOperationEventArgs(DynamicObject[] dynamicObjects, OperationResult result) {
        this.dynamicObjects = dynamicObjects;
        this.result = result;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public OperationResult getResult() {
        return result;
    }
}
