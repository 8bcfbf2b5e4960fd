/*
 * Defines the dsAlias object property of components that implement HasDsAlias, except fragments.
 * The value is a DsAliasesValue. It is read directly from the component's own tag and written back
 * as repeated dsAlias child elements. A DsAliasEditor bound to the screen and the component edits
 * the value. The value is read and set through the HasDsAlias interface rather than by reflection.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.HasDsAlias;
import com.telsaria.studio.ui.sd.layout.gui.impl.Fragment;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.DsAliasEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsAliasesValue;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

public class DsAliasesComponentProperty extends ObjectComponentProperty {

    /**
     * Shared by _toXml and usedXmlTags, so the tag this class deletes is the same one it declares
     * as owned.
     */
    private static final String TAG = "dsAlias";

    public DsAliasesComponentProperty() {
        super("dsAlias", null, HasDsAlias.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        DsAliasEditor dsAliasEditor = new DsAliasEditor(screen.getProject());
        dsAliasEditor.setScreen(screen);
        // The editor gets the component as well as the screen, unlike the day-names editor.
        dsAliasEditor.setComponent(component);
        return dsAliasEditor;
    }

    @Override
    public Object getValue(Component component) {
        // Calls the interface directly; a component that does not implement HasDsAlias fails the
        // cast with ClassCastException.
        return ((HasDsAlias) component).getDsAliases();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((HasDsAlias) component).setDsAliases((DsAliasesValue) value);
    }

    @Override
    public DsAliasesValue fromXml(XmlTag tag) {
        if (tag == null) {
            return null;
        }

        // Parses the component's own tag rather than a child tag, so DsAliasesValue itself finds
        // the dsAlias entries inside it.
        DsAliasesValue dsAliasesValue = new DsAliasesValue();
        dsAliasesValue.fromXml(tag);
        return dsAliasesValue;
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        // Existing dsAlias children are removed before writing, so rewriting does not duplicate
        // entries; other child tags are left alone.
        XmlTag[] dsAliasTags = tag.findSubTags(TAG);
        for (XmlTag dsAliasTag : dsAliasTags) {
            dsAliasTag.delete();
        }
        DsAliasesValue dsAliasesValue = (DsAliasesValue) value;
        dsAliasesValue.toXml(tag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList(TAG);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Any class assignable to Fragment is rejected, even when the base check passes.
        return super.isValid(componentClass) && !Fragment.class.isAssignableFrom(componentClass);
    }
    
}
