/*
 * Declaration of the opmc job form; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils;

public class OpmcJobForm {
}
