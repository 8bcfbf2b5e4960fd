/*
 * Registers the suggestion picker field as "suggestionPickerField", inheriting everything from
 * LookupPickerFieldModel.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.SuggestionPickerField;

@ForComponent(classes = SuggestionPickerField.class, name = "suggestionPickerField")
public class SuggestionPickerFieldModel extends LookupPickerFieldModel {
}
