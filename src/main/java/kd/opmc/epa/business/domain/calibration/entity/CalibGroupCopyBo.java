/*
 * What to copy a calibration group into: the source group and one entry per new group.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.util.List;

public class CalibGroupCopyBo {

    private long sourceGroupId;
    private List<CalibGroupCopyEntryBO> groupEntrys;

    public long getSourceGroupId() {
        return sourceGroupId;
    }

    public void setSourceGroupId(long sourceGroupId) {
        this.sourceGroupId = sourceGroupId;
    }

    public List<CalibGroupCopyEntryBO> getGroupEntrys() {
        return groupEntrys;
    }

    public void setGroupEntrys(List<CalibGroupCopyEntryBO> groupEntrys) {
        this.groupEntrys = groupEntrys;
    }
}
