/*
 * Declaration of the iis all import indicators service; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint;

public interface IisAllImportIndicatorsService {
}
