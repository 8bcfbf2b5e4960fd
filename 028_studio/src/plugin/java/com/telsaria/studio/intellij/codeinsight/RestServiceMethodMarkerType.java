package com.telsaria.studio.intellij.codeinsight;

import com.intellij.codeInsight.daemon.impl.MarkerType;

/**
 * Gutter marker of a service method that REST services expose: the tooltip counts the REST methods
 * found for it, the navigation offers them.
 */
public class RestServiceMethodMarkerType extends MarkerType {
    public RestServiceMethodMarkerType() {
        super("REST_SERVICE_METHOD",
                new RestServiceMethodMarkerTypeTooltip(),
                new RestServiceMethodMarkerTypeNavigator()
        );
    }
}
