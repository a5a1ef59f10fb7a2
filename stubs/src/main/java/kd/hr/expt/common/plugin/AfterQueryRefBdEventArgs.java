/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its export framework).
 */
package kd.hr.expt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

/** The base data the exported rows refer to; without them the reference cells stay empty. */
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
