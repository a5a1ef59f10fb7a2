/*
 * Declaration of the activity tabs utils; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.utils;

public class ActivityTabsUtils {
}
