/*
 * Binds a component's formatter, stored as a nested formatter element, to a FormatterValue.
 * fromXml parses the first such child into a new value, and getValue and setValue pass it through
 * the HasFormatter interface. _toXml removes every existing formatter element before the value
 * writes itself into the parent tag. Editing uses a formatter editor obtained from the project's
 * designer adapter.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasFormatter;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

public class FormatterComponentProperty extends ObjectComponentProperty {
    public static final String TAG = "formatter";
    public static final String CLASS_ATTR = "class";

    public FormatterComponentProperty(Class<?> componentClass) {
        super(TAG, null, componentClass);
    }

    @Override
    public FormatterValue fromXml(XmlTag root) {
        if (root == null) {
            return null;
        }
        // Only the first formatter child is read; a missing tag yields null rather than an empty
        // value.
        XmlTag fTag = root.findFirstSubTag(TAG);
        if (fTag == null) {
            return null;
        }
        FormatterValue f = new FormatterValue();
        f.fromXml(fTag);
        return f;
    }

    @Override
    public Object getValue(Component component) {
        // Components without formatter support report null instead of failing the cast.
        if (component instanceof HasFormatter) {
            return ((HasFormatter) component).getFormatter();
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        ((HasFormatter) component).setFormatter(((FormatterValue) value));
    }

    @Override
    public void _toXml(XmlTag root, Object value) {
        // Deleting every existing formatter tag first leaves a single formatter element after
        // writing, even if the markup held duplicates.
        XmlTag[] formatterTags = root.findSubTags(TAG);
        for (XmlTag fTag : formatterTags) {
            fTag.delete();
        }
        ((FormatterValue) value).toXml(root);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList(TAG);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        // The editor comes from the designer adapter of the screen's project; the component and
        // navigator arguments are not used.
        return UiDesignerAdapter.getInstance(screen.getProject()).createFormatterEditor(screen);
    }

    @Override
    public List<String> usedXmlAttributes() {
        return Collections.singletonList(TAG);
    }
}
