/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its import framework).
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** The data entities about to be submitted, one array per group; the plug-in may replace them. */
public class AfterLoadEntityEventArgs {

    private List<DynamicObject[]> listDys;

    public AfterLoadEntityEventArgs(List<DynamicObject[]> listDys) {
        this.listDys = listDys;
    }

    public List<DynamicObject[]> getListDys() {
        return listDys;
    }

    public void setListDys(List<DynamicObject[]> listDys) {
        this.listDys = listDys;
    }
}
