/*
 * Declaration of the content field entry; its members come with the part that writes it.
 */
package kd.opmc.epa.common.vo.dynpermission;

public class ContentFieldEntry {
}
