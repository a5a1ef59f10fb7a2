/*
 * Declaration of the assess activity conf edit; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activity;

public class AssessActivityConfEdit {
}
