/*
 * Declaration of the middle area parent edit; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

public class MiddleAreaParentEdit {
}
