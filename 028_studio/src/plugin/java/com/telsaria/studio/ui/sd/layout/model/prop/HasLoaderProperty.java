/*
 * Maps a boolean "hasLoader" flag of a data component to the presence of a "loader" child tag in
 * its XML: the flag reads true exactly when that tag exists.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

public class HasLoaderProperty extends BooleanComponentProperty {

    public HasLoaderProperty() {
        super("hasLoader", false, AbstractData.class);
    }

    @Override
    public Boolean fromXml(XmlTag root) {
        return root.findFirstSubTag(getSubTagName()) != null;
    }

    @Override
    protected void _toXml(XmlTag root, Object value) {
        // Writing only ever adds the tag. An existing tag is left alone, and a false value removes
        // nothing here.
        if (root.findFirstSubTag(getSubTagName()) == null) {
            if (Boolean.TRUE.equals(value)) {
                CubaXmlUtil.addSubTag(root, getSubTagName());
            }
        }
    }

    @Override
    public Object getValue(Component component) {
        return ((AbstractData) component).isHasLoader();
    }

    /**
     * Anything other than Boolean.TRUE, including null, clears the flag.
     */
    @Override
    public void setValue(Component component, Object newValue) {
        ((AbstractData) component).setHasLoader(Boolean.TRUE.equals(newValue));
    }

    @Override
    public String getSubTagName() {
        return "loader";
    }

    @Override
    public boolean isValid(Component component) {
        // Nested data components are not offered the property.
        return super.isValid(component) && component instanceof AbstractData && !((AbstractData) component).isNested();
    }
}
