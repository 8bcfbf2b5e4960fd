/*
 * Links a source code editor's mode to an object property with a strict list of choices. The
 * constructor fills the options map once, keyed by every Mode constant and labelled by its
 * toString. getValue and setValue read and write the mode directly on the editor.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.SourceCodeEditor;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class SourceCodeEditorModeProperty extends ComponentProperty {

    /**
     * Each getOptions call on this instance returns this same map, not a copy.
     */
    private Map<Object, String> options = new LinkedHashMap<>();

    public SourceCodeEditorModeProperty() {
        super("mode", Type.OBJECT, SourceCodeEditor.Mode.Text, SourceCodeEditor.class);

        for (SourceCodeEditor.Mode mode : SourceCodeEditor.Mode.values()) {
            options.put(mode, mode.toString());
        }
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof SourceCodeEditor) {
            SourceCodeEditor codeEditor = (SourceCodeEditor) component;
            return codeEditor.getMode();
        }

        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // The value is turned into text and parsed by Mode.parse. A null value or any other
        // component type leaves the component unchanged.
        if (component instanceof SourceCodeEditor && value != null) {
            SourceCodeEditor codeEditor = (SourceCodeEditor) component;
            codeEditor.setMode(SourceCodeEditor.Mode.parse(value.toString()));
        }
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        return options;
    }
}
