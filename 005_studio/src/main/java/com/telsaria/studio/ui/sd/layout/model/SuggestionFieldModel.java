/*
 * Registers the suggestion field as "suggestionField" with no behavior beyond ComponentModel.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.SuggestionField;

@ForComponent(classes = SuggestionField.class, name = "suggestionField")
public class SuggestionFieldModel extends ComponentModel {

}
