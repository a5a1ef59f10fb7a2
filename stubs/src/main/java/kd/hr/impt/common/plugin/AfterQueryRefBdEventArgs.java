/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its import framework).
 */
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

/** The base data found for a referenced value; the plug-in may narrow them down. */
public class AfterQueryRefBdEventArgs {

    private final String baseDataName;

    private DynamicObject[] datas;

    public AfterQueryRefBdEventArgs(String baseDataName, DynamicObject[] datas) {
        this.baseDataName = baseDataName;
        this.datas = datas;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }
}
