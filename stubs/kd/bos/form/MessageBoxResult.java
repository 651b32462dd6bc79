/*
 * Stand-in for the platform's MessageBoxResult constants used here.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel
}
