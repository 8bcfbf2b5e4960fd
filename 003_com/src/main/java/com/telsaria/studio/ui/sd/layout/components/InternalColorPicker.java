/*
 * A full-size ColorPicker with a readable and settable popup caption. Its showPopup override has
 * an empty body, so calls to it open nothing.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.vaadin.ui.ColorPicker;

public class InternalColorPicker extends ColorPicker {

    public InternalColorPicker() {
        setSizeFull();
    }

    public void setPopupCaption(String popupCaption) {
        this.popupCaption = popupCaption;
    }

    public String getPopupCaption() {
        return popupCaption;
    }

    @Override
    protected void showPopup(boolean small) {
    }
}
