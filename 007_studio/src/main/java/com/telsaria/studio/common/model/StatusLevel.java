/*
 * Three severities, from success through warning to error, one of which each StatusCode carries.
 */
package com.telsaria.studio.common.model;

public enum StatusLevel {
    SUCCESSFUL,
    WARN,
    ERROR
}
