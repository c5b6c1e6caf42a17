/*
 * Stand-in for the host platform API (not the platform itself): an error's level.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
