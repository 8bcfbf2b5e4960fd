/*
 * Exposes a map from string keys to InheritanceState values.
 */
package com.telsaria.studio.common.model;

import java.util.Map;

public interface InheritanceAware {
    Map<String, InheritanceState> getInheritanceMap();
}
