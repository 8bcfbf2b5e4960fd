package com.telsaria.studio.intellij.ui.sd.designer.analyzer;

/**
 * The severity of a layout finding; NONE is the state of a layout without findings.
 */
public enum LayoutProblemType {
    NONE,
    WARN,
    ERROR
}
