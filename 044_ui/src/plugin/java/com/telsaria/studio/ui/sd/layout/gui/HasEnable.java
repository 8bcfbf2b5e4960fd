package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Components with the enable property. The accessors are named apart from Component's own enabled
 * accessors.
 */
public interface HasEnable {

    boolean isComponentEnabled();

    void setComponentEnabled(boolean enable);
}
