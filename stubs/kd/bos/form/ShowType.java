/*
 * Stand-in for the platform's ShowType constants used here.
 */
package kd.bos.form;

public enum ShowType {
    Modal, InContainer
}
