/*
 * Declaration of the draw area style service impl; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit.extpoint.impl;

import kd.opmc.epa.formplugin.web.assessrule.areaedit.extpoint.DrawAreaStyleService;

public class DrawAreaStyleServiceImpl implements DrawAreaStyleService {
}
