/*
 * Three outcome levels whose ordinal order runs SUCCESSFUL, WARN, ERROR.
 */
package com.telsaria.studio.common.model;

public enum Severity {
    SUCCESSFUL, WARN, ERROR
}
