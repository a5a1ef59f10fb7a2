/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 */
package kd.opmc.pbs.common.utils;

public class EntityMetaDataUtils {
}
