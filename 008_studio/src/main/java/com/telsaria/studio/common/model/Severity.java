/*
 * Three severity levels, SUCCESSFUL, WARN and ERROR, attached to every ImportStatusCode.
 */
package com.telsaria.studio.common.model;

public enum Severity {
    SUCCESSFUL,
    WARN,
    ERROR
}
