/*
 * Declares one operation for models that can inherit values: a map from string keys to their
 * inheritance state.
 */
package com.telsaria.studio.backend.model;

import java.util.Map;

public interface InheritableModel {
    Map<String, InheritanceState> getInheritanceMap();
}
