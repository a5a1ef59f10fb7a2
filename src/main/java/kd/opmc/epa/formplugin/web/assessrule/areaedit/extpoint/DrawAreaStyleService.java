/*
 * Declaration of the draw area style service; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit.extpoint;

public interface DrawAreaStyleService {
}
