/*
 * Declaration of the abstract middle config edit; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaconfig;

public class AbstractMiddleConfigEdit {
}
