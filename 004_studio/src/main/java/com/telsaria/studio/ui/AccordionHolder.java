package com.telsaria.studio.ui;

import com.vaadin.ui.Accordion;

import javax.annotation.Nullable;

/**
 * Interface should be implemented by the components that integrated with content {@link com.vaadin.ui.Accordion}
 */
public interface AccordionHolder {

    /**
     * Accepts null as well as an accordion instance.
     */
    void setAccordion(@Nullable Accordion accordion);

    boolean isDirty();
}
