/*
 * Gives a load-trigger model's fixed event property name to callers.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

public interface DataLoadCoordinatorTriggerModel {
    String getProperty();
}
