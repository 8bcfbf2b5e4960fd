package com.telsaria.studio.ui.sd.layout.gui;

/**
 * Components that keep the expand ratio they get inside a box layout.
 */
public interface HasExpandRatio {

    float getBoxExpandRatio();

    void setBoxExpandRatio(float boxExpandRatio);
}
