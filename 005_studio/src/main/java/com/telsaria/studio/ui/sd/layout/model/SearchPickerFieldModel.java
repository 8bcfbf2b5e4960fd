/*
 * Registers the search picker field as "searchPickerField" and reuses LookupPickerFieldModel
 * unchanged.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.SearchPickerField;

@ForComponent(classes = SearchPickerField.class, name = "searchPickerField")
public class SearchPickerFieldModel extends LookupPickerFieldModel {
}
