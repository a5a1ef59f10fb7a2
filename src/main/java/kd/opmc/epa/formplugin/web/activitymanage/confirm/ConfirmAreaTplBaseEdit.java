/*
 * Declaration of the confirm area tpl base edit; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

public class ConfirmAreaTplBaseEdit {
}
