package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.BrowserFrame;
import com.telsaria.studio.ui.sd.layout.model.baseprop.SelectComponentProperty;

/**
 * The "referrerpolicy" attribute of a browser frame: one of the referrer policies of HTML, or none.
 */
public class ReferrerpolicyComponentProperty extends SelectComponentProperty {

    public ReferrerpolicyComponentProperty() {
        super("referrerpolicy", null, new String[]{"no-referrer", "no-referrer-when-downgrade", "origin",
                "origin-when-cross-origin", "same-origin", "strict-origin", "strict-origin-when-cross-origin",
                "unsafe-url"}, BrowserFrame.class);
    }
}
