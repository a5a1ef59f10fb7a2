/*
 * Declaration of the evalute draw entry entity utils; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils;

public class EvaluteDrawEntryEntityUtils {
}
