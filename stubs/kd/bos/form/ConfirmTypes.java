/*
 * Stand-in for the platform's ConfirmTypes constants used here.
 */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
