/*
 * Holds the property entries of a fragment: an empty vertical box that accepts only
 * FragmentProperty children and reports "properties" in place of an id.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.CssNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.ResponsiveNotSupported;
import com.vaadin.ui.Component;

@DisplayName("properties")
public class FragmentProperties extends EmptyVBoxComponent implements CssNotSupported,
                                                                      IdNotSupported,
                                                                      ResponsiveNotSupported {
    @Override
    public boolean canContain(Component component) {
        // Any other component is refused, nested FragmentProperties included, and a null argument
        // gives false.
        return component instanceof FragmentProperty;
    }

    @Override
    public String getInsteadOfIdValue() {
        return "properties";
    }
}
