/*
 * Model for the root layout component, registered as "layout"; its public toXml only delegates to
 * the inherited _toXml serialization.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;

import org.w3c.dom.Element;

@ForComponent(classes = Layout.class, name = "layout")
public class RootLayoutModel extends ComponentModel {

    @Override
    public Element toXml(Element parentEl, App app) {
        return _toXml(parentEl, app);
    }
}
