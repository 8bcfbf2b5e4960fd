/*
 * Message levels; NONE is never set by ValidationMessage's factory methods.
 */
package com.telsaria.studio.ui.sd.validation;

public enum Severity {
    NONE, WARN, ERROR
}
