/*
 * Declaration of the evalute overall draw entry util; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall.utils;

public class EvaluteOverallDrawEntryUtil {
}
