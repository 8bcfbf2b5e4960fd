package com.telsaria.studio.intellij.ui.entity.attr;

/**
 * Called with the id of the source property. Implementations read that property's current value
 * from the form.
 */
public interface PropertyAction {

    /**
     * Execute action if predicates are true
     */
    void fire(String propertyId);

}
