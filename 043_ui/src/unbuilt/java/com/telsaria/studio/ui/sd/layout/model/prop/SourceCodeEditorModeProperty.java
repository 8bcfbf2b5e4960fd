/*
 * Object property "mode" for SourceCodeEditor components with default Mode.Text and every Mode
 * constant as a strict option. Reading returns the editor's current mode; writing parses the
 * value's string form with Mode.parse. Other component types read as null and ignore writes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.SourceCodeEditor;
import com.telsaria.studio.ui.sd.layout.gui.impl.SourceCodeEditor.Mode;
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
    /**
     * Built once in the order of Mode.values(), kept by the LinkedHashSet; getOptions returns this
     * same instance.
     */
    private Set<Object> options;

    public SourceCodeEditorModeProperty() {
        super("mode", Type.OBJECT, Mode.Text, SourceCodeEditor.class);

        this.options = StreamEx.of(Mode.values())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof SourceCodeEditor) {
            return ((SourceCodeEditor) component).getMode();
        }

        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // A null value leaves the mode unchanged rather than resetting it to the default.
        if (component instanceof SourceCodeEditor
                && value != null) {
            ((SourceCodeEditor) component).setMode(Mode.parse(value.toString()));
        }
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen metaClass) {
        return options;
    }
}
