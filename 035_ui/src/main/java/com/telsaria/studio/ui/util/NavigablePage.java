/*
 * Page contract: select its editable object, optionally within an accordion; report newness.
 */
package com.telsaria.studio.ui.util;

import com.vaadin.ui.Accordion;

import javax.annotation.Nullable;

public interface NavigablePage {

    void selectEditableObject(@Nullable Accordion accordion);

    boolean isNew();
}
