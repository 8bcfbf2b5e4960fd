/*
 * Exposes a map from string keys to InheritanceState values.
 */
package com.telsaria.studio.common.model;

import java.util.Map;

public interface InheritanceMapHolder {

    Map<String, InheritanceState> getInheritanceMap();
}
