/*
 * Pairs a font icon, given as a font family and code point handled by the Vaadin base class, with
 * a name that getName returns.
 */
package com.telsaria.studio.ui.util.icon.model;

import com.telsaria.studio.ui.util.icon.CubaFontIcon;
import com.vaadin.server.GenericFontIcon;

public class CubaFontIconImpl extends GenericFontIcon implements CubaFontIcon {

    private final String name;

    public CubaFontIconImpl(String fontFamily, int codePoint, String name) {
        super(fontFamily, codePoint);

        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
