/*
 * Edits the dsAlias elements of components implementing HasDsAlias, except fragments, as one
 * DsAliasesValue. Reading parses the component's own tag. Writing first deletes every dsAlias
 * child and then lets the value write itself, so the old elements are removed before the new ones
 * are added. The editor comes from the project's UiDesignerAdapter.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.HasDsAlias;
import com.telsaria.studio.ui.sd.layout.gui.impl.Fragment;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsAliasesValue;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DsAliasesComponentProperty extends InfoBarObjectComponentProperty {
    /**
     * TAG is both the property name and the name of the child elements that are read, deleted and
     * reported as used.
     */
    private static final String TAG = "dsAlias";

    public DsAliasesComponentProperty() {
        super(TAG, null, HasDsAlias.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component guiComponent, Screen screen, CodeNavigator codeNavigator) {
        return UiDesignerAdapter.getInstance(screen.getProject()).createDsAliasEditor(screen, guiComponent);
    }

    @Override
    public Object getValue(Component guiComponent) {
        // The cast assumes the component implements HasDsAlias.
        return ((HasDsAlias) guiComponent).getDsAliases();
    }

    @Override
    public void setValue(Component guiComponent, Object o) {
        ((HasDsAlias) guiComponent).setDsAliases((DsAliasesValue) o);
    }

    @Override
    public DsAliasesValue fromXml(XmlTag tag) {
        // Unlike the day-names property, this parses the passed tag itself rather than a child.
        // The result is null only for a null tag, so a tag without aliases still gives a value.
        if (tag == null)
            return null;
        DsAliasesValue value = new DsAliasesValue();
        value.fromXml(tag);
        return value;
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        // Every existing dsAlias child is deleted before writing, so aliases are not added a
        // second time next to the old ones.
        XmlTag[] dsAliases = tag.findSubTags(TAG);
        for (XmlTag dsAlias : dsAliases) {
            dsAlias.delete();
        }

        ((DsAliasesValue) value).toXml(tag);
    }

    @Override
    public @NotNull String getInfoBarIcon() {
        return "img/canvas/quick-action-a.svg";
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList(TAG);
    }

    @Override
    public boolean isValid(Class type) {
        // Fragment and its subclasses are rejected even when they pass the base check.
        return super.isValid(type) && !Fragment.class.isAssignableFrom(type);
    }
}
