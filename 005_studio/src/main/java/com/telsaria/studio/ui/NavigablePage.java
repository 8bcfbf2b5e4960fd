package com.telsaria.studio.ui;

import com.vaadin.ui.Accordion;

import javax.annotation.Nullable;

/**
 * Page that can highlight its edited object in a navigation tree.
 */
public interface NavigablePage {

    /**
     * Selects the object edited by this page in the navigation tree.
     *
     * @param tree navigation tree, may be null
     */
    void selectEditableObject(@Nullable Accordion tree);

    boolean isNew();
}
