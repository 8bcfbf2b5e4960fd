/*
 * Declares one accessor: a map from each option value to the string shown for it.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import java.util.Map;

public interface OptionsWithPresentationProperty {
    Map<Object, String> getOptionsMap();
}
