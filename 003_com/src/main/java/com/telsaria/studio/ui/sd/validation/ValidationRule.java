/*
 * Contract for a layout check returning messages for one component, never null.
 */
package com.telsaria.studio.ui.sd.validation;

import com.vaadin.ui.Component;

import java.util.List;

import javax.annotation.Nonnull;

public interface ValidationRule {

    @Nonnull
    List<ValidationMessage> check(Component component, String containerId);
}
