package com.telsaria.studio.common.model;

import java.util.Map;

/**
 * Implemented by models that can provide info about the inheritance of their own elements.
 */
public interface InheritableModel {

    /**
     * Return the inheritance state of the model elements.
     *
     * @return map {@code (model identifier -> inheritance state)} (For example {@code (entity fqn -> state)})
     */
    Map<String, InheritanceState> getInheritanceMap();
}
