/*
 * Declaration of the formulate base edit; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

public class FormulateBaseEdit {
}
