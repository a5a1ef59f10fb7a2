/*
 * Declaration of the activity add not join task; its members come with the part that writes it.
 */
package kd.opmc.epa.business.task;

public class ActivityAddNotJoinTask {
}
