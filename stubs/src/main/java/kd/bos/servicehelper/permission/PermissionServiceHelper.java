/*
 * Stand-in, written from this project's calls, for the host platform's class of this name. It
 * answers from the grants kept here: grant(...) (used by the launcher and tests) gives a user a
 * permission item on an entity, for some orgs or for all orgs. Nothing is granted by default.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    /** user id -> "entity|permission item" -> orgs granted on, null meaning all orgs. */
    private static final Map<Long, Map<String, Set<Long>>> GRANTS = new HashMap<>();

    /** Takes back every grant (the launcher's data load starts from none). */
    public static synchronized void clearGrants() {
        GRANTS.clear();
    }

    /** Grants the permission item on the entity to the user, on the given orgs or, with none, on all orgs. */
    public static synchronized void grant(long userId, String entityNumber, String permItemId, Long... orgIds) {
        Map<String, Set<Long>> userGrants = GRANTS.computeIfAbsent(userId, u -> new HashMap<>());
        String key = entityNumber + "|" + permItemId;
        Set<Long> orgs = userGrants.containsKey(key) ? userGrants.get(key) : new LinkedHashSet<>();
        if (orgIds.length == 0 || orgs == null) {
            userGrants.put(key, null);
        } else {
            Collections.addAll(orgs, orgIds);
            userGrants.put(key, orgs);
        }
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return hasPermission(userId, entityNumber, permItemId);
    }

    public static synchronized boolean hasPermission(long userId, String entityNumber, String permItemId) {
        return grantsOf(userId).containsKey(entityNumber + "|" + permItemId);
    }

    public static synchronized HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber,
            String permItemId) {
        String key = entityNumber + "|" + permItemId;
        Map<String, Set<Long>> userGrants = grantsOf(userId);
        if (!userGrants.containsKey(key)) {
            return new HasPermOrgResult(false, new ArrayList<>());
        }
        Set<Long> orgs = userGrants.get(key);
        return new HasPermOrgResult(orgs == null, orgs == null ? new ArrayList<>() : new ArrayList<>(orgs));
    }

    /** The org view scheme is not told apart here: every grant holds in every scheme. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewScheme, String appId, String entityNumber,
            String permItemId) {
        return getAllPermOrgs(userId, appId, entityNumber, permItemId);
    }

    /** The orgs of all the user's grants together. */
    public static synchronized HasPermOrgResult getUserHasPermOrgs(long userId) {
        Set<Long> all = new LinkedHashSet<>();
        for (Set<Long> orgs : grantsOf(userId).values()) {
            if (orgs == null) {
                return new HasPermOrgResult(true, new ArrayList<>());
            }
            all.addAll(orgs);
        }
        return new HasPermOrgResult(false, new ArrayList<>(all));
    }

    /** Orgs are flat here, so sub-orgs add nothing. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSubOrg) {
        return getUserHasPermOrgs(userId);
    }

    private static Map<String, Set<Long>> grantsOf(long userId) {
        return GRANTS.getOrDefault(userId, Collections.emptyMap());
    }
}
