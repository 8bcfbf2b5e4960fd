/*
 * Models the root layout element; its toXml calls _toXml directly instead of going through the
 * base class's toXml.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;

import org.w3c.dom.Element;

@ForComponent(classes = Layout.class, name = "layout")
public class RootLayoutModel extends ComponentModel {

    @Override
    public Element toXml(Element parent, App app) {
        return _toXml(parent, app);
    }

}
