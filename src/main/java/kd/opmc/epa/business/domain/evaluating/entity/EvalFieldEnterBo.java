/*
 * What an evaluation area page keeps of its configuration while its fields are drawn: the custom
 * name of the area.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

public class EvalFieldEnterBo {

    private String areacustname;

    public void setAreacustname(String areacustname) {
        this.areacustname = areacustname;
    }
}
