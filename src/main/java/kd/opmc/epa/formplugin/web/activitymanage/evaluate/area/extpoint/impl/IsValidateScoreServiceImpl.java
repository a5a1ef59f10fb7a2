/*
 * Declaration of the is validate score service impl; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl;

import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.IsValidateScoreService;

public class IsValidateScoreServiceImpl implements IsValidateScoreService {
}
