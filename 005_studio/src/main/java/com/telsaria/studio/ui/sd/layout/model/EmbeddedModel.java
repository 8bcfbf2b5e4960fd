/*
 * Maps Embedded to the embedded XML tag with unchanged ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.Embedded;

@ForComponent(classes = Embedded.class,
        name = "embedded")
public class EmbeddedModel extends ComponentModel {
}
