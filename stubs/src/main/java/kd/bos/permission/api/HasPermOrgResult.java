/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: the
 * orgs a user holds a permission on, or all of them.
 */
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    @Override
    public String toString() {
        return "HasPermOrgResult{allOrgPerm=" + allOrgPerm + ", hasPermOrgs=" + hasPermOrgs + "}";
    }
}
