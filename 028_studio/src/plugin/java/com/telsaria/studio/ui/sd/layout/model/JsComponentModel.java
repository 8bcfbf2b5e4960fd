package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.JsComponent;

/**
 * Maps JsComponent to jsComponent tags, adding nothing to ComponentModel.
 */
@ForComponent(classes = JsComponent.class, name = "jsComponent")
public class JsComponentModel extends ComponentModel {
}
