/*
 * Declaration of the activity job form; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.process;

public class ActivityJobForm {
}
