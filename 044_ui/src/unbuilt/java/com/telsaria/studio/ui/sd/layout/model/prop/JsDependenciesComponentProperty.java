/*
 * Maps a JS component's dependency list between the designer component, its XML tag and an editor
 * handler. The constant "dependencies" serves as both the property name and the child tag name.
 * fromXml reads the first such child into a new JsDependencies. _toXml removes all existing
 * children of that name before the value writes itself into the tag.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.JsComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.JsDependenciesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.JsDependencies;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

public class JsDependenciesComponentProperty extends ObjectComponentProperty {
    public JsDependenciesComponentProperty() {
        // TAG is a compile-time constant, so it can be used here in the super call even though it
        // is declared further down.
        super(TAG, null, JsComponent.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator navigator) {
        return new JsDependenciesEditor(screen.getProject());
    }

    @Override
    public Object getValue(Component component) {
        return ((JsComponent)component).getJsDependencies();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((JsComponent)component).setJsDependencies((JsDependencies)value);
    }

    @Override
    public JsDependencies fromXml(XmlTag tag) {
        // A null tag, or a tag without a "dependencies" child, gives null.
        if (tag == null)
            return null;

        XmlTag jdTag = tag.findFirstSubTag(TAG);

        if (jdTag != null) {
            JsDependencies result = new JsDependencies();
            result.fromXml(jdTag);

            return result;
        }

        return null;
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        // Old children are deleted first so that repeated saves leave no duplicates. The cast
        // below assumes the value is a JsDependencies.
        for (XmlTag t : tag.findSubTags(TAG))
            t.delete();

        ((JsDependencies)value).toXml(tag);
    }

    public static final String TAG = "dependencies";

    @Override
    public List<String> usedXmlTags() {
        // Reports the single child tag this property reads and writes.
        return Collections.singletonList(TAG);
    }
}
