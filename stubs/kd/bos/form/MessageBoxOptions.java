/*
 * Stand-in for the platform's MessageBoxOptions constants used here.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
