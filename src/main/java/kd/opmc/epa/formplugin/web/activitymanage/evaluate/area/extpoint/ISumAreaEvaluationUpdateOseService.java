/*
 * Declaration of the i sum area evaluation update ose service; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint;

public interface ISumAreaEvaluationUpdateOseService {
}
