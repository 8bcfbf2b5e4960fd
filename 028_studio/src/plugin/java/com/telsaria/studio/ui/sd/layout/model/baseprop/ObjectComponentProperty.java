/*
 * Base for properties whose ValueModel value is kept as a child tag rather than an attribute.
 * Subclasses supply the handler that edits it, and commitToTag uses findObjectValueTag to replace
 * an existing child in place.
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

    public ObjectComponentProperty(String property, Object defaultValue, Class<?> validBaseClass) {
        super(property, Type.OBJECT, defaultValue, validBaseClass);
    }

    @Nullable
    protected XmlTag findObjectValueTag(@NotNull XmlTag tag, @NotNull ValueModel newValue) {
        // The child is matched by the value's XML name. A null name or no such child gives null,
        // and commitToTag then writes into the element directly.
        String tagName = newValue.getXmlName();

        XmlTag existingObjectTagCopy = null;
        if (tagName != null) {
            existingObjectTagCopy = tag.findFirstSubTag(tagName);
        }

        return existingObjectTagCopy;
    }

    @Nullable
    public String getEditButtonCaption(Component component) {
        return null;
    }

    public abstract ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator);
}
