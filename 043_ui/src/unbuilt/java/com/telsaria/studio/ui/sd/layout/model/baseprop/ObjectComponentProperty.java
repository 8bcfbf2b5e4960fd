/*
 * Base for properties whose value is an object stored as child XML tags rather than as an
 * attribute. ComponentProperty.commitToTag checks for this type both to delete child tags on reset
 * to the default and to replace an existing child in place. Subclasses supply the editing handler
 * through createHandler.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ObjectComponentProperty extends ComponentProperty {

    public ObjectComponentProperty(String property, Object defaultValue, Class<?>... validBaseClasses) {
        super(property, Type.OBJECT, defaultValue, validBaseClasses);
    }

    public abstract ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator);

    @Nullable
    protected XmlTag findObjectValueTag(@NotNull XmlTag xmlTag, @NotNull ValueModel newValue) {
        String name = newValue.getXmlName();
        if (name != null) {
            return xmlTag.findFirstSubTag(name);
        }
        return null;
    }

    @Nullable
    public String getEditButtonCaption(Component component) {
        return null;
    }
}
