package com.telsaria.studio.ui.screens;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;

/**
 * The screen-creation form that holds the browse and edit screen layouts: it fills their view
 * field and gives the module and message pack their captions are written to.
 */
public interface ScreenPresenter {
    /**
     * Sets up the view field of a layout for the view named viewName.
     */
    void initViewField(LookupPickerField viewField, String viewName);

    Module getSrcModule();

    String getMessagePath();
}
