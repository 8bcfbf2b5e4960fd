/*
 * Three severity levels, INFO, WARNING and ERROR, used as the level of a Notice.
 */
package com.telsaria.studio.common.events;

public enum Severity {
    INFO, WARNING, ERROR
}
