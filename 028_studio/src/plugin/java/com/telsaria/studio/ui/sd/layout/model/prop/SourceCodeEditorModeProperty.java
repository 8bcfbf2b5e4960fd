/*
 * Object-typed "mode" property of SourceCodeEditor that defaults to Mode.Text. Its choices are all
 * Mode constants, collected once in the constructor. Values are written back by parsing their
 * string form.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.SourceCodeEditor;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

public class SourceCodeEditorModeProperty extends ComponentProperty {
    private Set<Object> options;

    public SourceCodeEditorModeProperty() {
        super("mode", Type.OBJECT, SourceCodeEditor.Mode.Text, SourceCodeEditor.class);
        // A LinkedHashSet keeps the enum's declaration order. The raw Set cast lets the set of
        // Mode constants be returned as Collection<Object>, and getOptions returns this same
        // instance on every call.
        this.options = (Set) StreamEx.of(SourceCodeEditor.Mode.values()).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Object getValue(Component component) {
        Object value = null;
        // Components other than SourceCodeEditor read as null.
        if (component instanceof SourceCodeEditor) {
            value = ((SourceCodeEditor) component).getMode();
        }

        return value;
    }

    @Override
    public void setValue(Component component, Object newValue) {
        // A null value leaves the mode unchanged. Any other value goes through toString and then
        // Mode.parse, so only its string form matters.
        if (component instanceof SourceCodeEditor && newValue != null) {
            ((SourceCodeEditor) component).setMode(SourceCodeEditor.Mode.parse(newValue.toString()));
        }
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        return options;
    }
}
