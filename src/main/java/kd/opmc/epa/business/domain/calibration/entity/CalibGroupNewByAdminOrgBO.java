/*
 * A calibration group to create for an administrative organisation, with its handler.
 */
package kd.opmc.epa.business.domain.calibration.entity;

/**
 * Holds its values with no validation. calibActivityId is a boxed Long that may be null, while
 * adminOrgId and dealUserId are primitive longs that default to 0 when never set, so 0 cannot be
 * told apart from unset.
 */
public class CalibGroupNewByAdminOrgBO {

    private Long calibActivityId;
    private long adminOrgId;
    private String groupName;
    private long dealUserId;

    public Long getCalibActivityId() {
        return calibActivityId;
    }

    public void setCalibActivityId(Long calibActivityId) {
        this.calibActivityId = calibActivityId;
    }

    public long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public long getDealUserId() {
        return dealUserId;
    }

    public void setDealUserId(long dealUserId) {
        this.dealUserId = dealUserId;
    }
}
