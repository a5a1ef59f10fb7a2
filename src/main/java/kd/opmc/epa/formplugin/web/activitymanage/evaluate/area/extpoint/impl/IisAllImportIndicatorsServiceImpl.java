/*
 * Declaration of the iis all import indicators service impl; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl;

public class IisAllImportIndicatorsServiceImpl {
}
