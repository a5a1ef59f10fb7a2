/*
 * Declaration of the biz score and level utils; its members come with the part that writes it.
 */
package kd.opmc.epa.business.utils;

public class BizScoreAndLevelUtils {
}
