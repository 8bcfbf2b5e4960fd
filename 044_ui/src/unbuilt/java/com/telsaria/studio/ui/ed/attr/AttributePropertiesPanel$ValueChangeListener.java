package com.telsaria.studio.ui.ed.attr;

/**
 * Signals a change without passing the new value; listeners read any state they need themselves.
 */
public interface AttributePropertiesPanel$ValueChangeListener {
        void valueChange();
    }
