/*
 * A read-only boolean telling whether a component is the child its parent container expands.
 * getValue derives it from the parent's expand id each time. setValue, _toXml and fromXml do
 * nothing, so the value is never stored on the component or in its own XML. isValid limits the
 * property to identifiable components whose parent is an expanding container.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ServiceProperty;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

public class ExpandedComponentProperty extends ComponentProperty implements ServiceProperty {

    public static final String NAME = "expanded";

    public ExpandedComponentProperty() {
        super(NAME, Type.BOOLEAN, false, GuiComponent.class);
    }

    @Override
    public Object getValue(Component component) {
        // Example: a parent with expand "grid" yields true for child "grid" and false for child
        // "btn". An empty expand yields false, and a missing expanding parent yields null.
        HasComponents container = ModelHelper.getParent(component);
        if (container instanceof Container.Expanding && component instanceof Identifiable) {
            String expand = ((Container.Expanding) container).getExpand();
            return StringUtil.isNotEmpty(expand) && expand.equals(((Identifiable) component).getComponentId());
        }

        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        //not supported
    }

    @Override
    protected void _toXml(XmlTag xml, Object value) {
        //not supported
    }

    @Override
    public boolean isValid(Component component) {
        // The expanding-parent check mirrors getValue, so a valid component never reads null.
        return super.isValid(component)
                && (component instanceof Identifiable) && (ModelHelper.getParent(component) instanceof Container.Expanding);
    }

    @Override
    public <T> T fromXml(XmlTag xml) {
        //not supported
        return null;
    }
}
