/*
 * Represents whether a data component has a loader as the presence of a loader child element
 * rather than an attribute, with a default of false. It applies only to data components that are
 * not nested.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

public class HasLoaderProperty extends BooleanComponentProperty {
    public HasLoaderProperty() {
        super("hasLoader", false, AbstractData.class);
    }

    @Override
    public Boolean fromXml(XmlTag root) {
        // True exactly when a loader child exists, whatever its content.
        return root.findFirstSubTag(getSubTagName()) != null;
    }

    @Override
    protected void _toXml(XmlTag root, Object value) {
        // Adds a loader tag only when none exists and the value is TRUE. A false value never
        // removes an existing tag, and an existing one is not duplicated.
        if (root.findFirstSubTag(getSubTagName()) == null && Boolean.TRUE.equals(value)) {
            CubaXmlUtil.addSubTag(root, getSubTagName());
        }
    }

    @Override
    public Object getValue(Component component) {
        return ((AbstractData) component).isHasLoader();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((AbstractData) component).setHasLoader(Boolean.TRUE.equals(value));
    }

    @Override
    public String getSubTagName() {
        return "loader";
    }

    @Override
    public boolean isValid(Component component) {
        // Also excludes nested data components, so the flag is offered only for top-level ones.
        return super.isValid(component) && (component instanceof AbstractData) && !((AbstractData) component).isNested();
    }
}
