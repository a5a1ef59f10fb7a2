/*
 * Declaration of the area indicator permission service impl; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activity.extpoint.impl;

import kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService;

public class AreaIndicatorPermissionServiceImpl implements AreaIndicatorPermissionService {
}
