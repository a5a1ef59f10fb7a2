/*
 * What a cross-evaluation task covers: the area and indicator it evaluates, and the status and
 * turnover order of its role.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

public class TaskCrossBo {

    private final String areaName;
    private final String indicatorName;
    private final String roleStatus;
    private final Integer roleTurnoverSort;

    public TaskCrossBo(String areaName, String indicatorName, String roleStatus, Integer roleTurnoverSort) {
        this.areaName = areaName;
        this.indicatorName = indicatorName;
        this.roleStatus = roleStatus;
        this.roleTurnoverSort = roleTurnoverSort;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public String getRoleStatus() {
        return roleStatus;
    }

    public Integer getRoleTurnoverSort() {
        return roleTurnoverSort;
    }
}
