/*
 * The area configurations (areaconfentry rows) selected on the dynamic permission page, handed
 * from the preset permission utilities to the content area utilities.
 */
package kd.opmc.epa.common.vo;

public class AreaCollBO {
}
