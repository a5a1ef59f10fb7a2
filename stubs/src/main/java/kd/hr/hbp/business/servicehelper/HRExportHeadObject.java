/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name:
 * one column of an export, the key of its value in a data row and its header text.
 */
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {

    private final String key;

    private final String name;

    public HRExportHeadObject(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
