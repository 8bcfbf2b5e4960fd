package com.telsaria.studio.ui.ed.attr.appender;

/**
 * Options of attribute append actions.
 */
public enum AttributeAppendOption {

    LOOKUP_FOR_ENTITY
}
