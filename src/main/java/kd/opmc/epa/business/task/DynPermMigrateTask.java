/*
 * Declaration of the dyn perm migrate task; its members come with the part that writes it.
 */
package kd.opmc.epa.business.task;

public class DynPermMigrateTask {
}
