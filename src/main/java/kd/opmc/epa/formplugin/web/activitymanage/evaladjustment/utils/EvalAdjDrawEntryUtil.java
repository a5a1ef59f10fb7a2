/*
 * Declaration of the eval adj draw entry util; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.utils;

public class EvalAdjDrawEntryUtil {
}
