/*
 * Stand-in, written from this project's calls, for the neighbouring application's enum of this name.
 */
package kd.opmc.pbs.common.enums;

public enum FieldTypeEnum {
}
