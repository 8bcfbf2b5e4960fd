/*
 * Exposes the mode of a SourceCodeEditor as a strict choice among all SourceCodeEditor.Mode
 * values, with Text as the default. The option map is built once per instance from the enum and
 * returned as it is. setValue turns the chosen value into a mode by passing its string form to
 * Mode.parse.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.SourceCodeEditor;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

public class SourceCodeEditorModeProperty extends ComponentProperty {

    /**
     * Keys are the enum constants and labels their toString text, in declaration order.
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
        // Other components give null rather than a cast failure.
        if (component instanceof SourceCodeEditor) {
            SourceCodeEditor codeEditor = (SourceCodeEditor) component;
            return codeEditor.getMode();
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // A null value, or a component of another type, is ignored, and the current mode is kept.
        if (component instanceof SourceCodeEditor && value != null) {
            SourceCodeEditor codeEditor = (SourceCodeEditor) component;
            SourceCodeEditor.Mode mode = SourceCodeEditor.Mode.parse(value.toString());
            codeEditor.setMode(mode);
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
