/*
 * Binds the radioButtonGroup element and RadioButtonGroup to a model that keeps ComponentModel's
 * behaviour unchanged.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.RadioButtonGroup;

@ForComponent(classes = {RadioButtonGroup.class}, name = "radioButtonGroup")
public class RadioButtonGroupModel extends ComponentModel {
}
