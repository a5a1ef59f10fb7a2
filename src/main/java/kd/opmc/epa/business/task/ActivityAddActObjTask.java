/*
 * Declaration of the activity add act obj task; its members come with the part that writes it.
 */
package kd.opmc.epa.business.task;

public class ActivityAddActObjTask {
}
