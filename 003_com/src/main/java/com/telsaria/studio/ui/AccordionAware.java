/*
 * Contract for components that take an optional Accordion and report whether they hold unsaved
 * changes.
 */
package com.telsaria.studio.ui;

import com.vaadin.ui.Accordion;

import javax.annotation.Nullable;

public interface AccordionAware {

    void setAccordion(@Nullable Accordion accordion);

    boolean hasUnsavedChanges();
}
