package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.SourceCodeEditor;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the mode of a SourceCodeEditor, defaulting to Text, as a strict choice among the Mode
 * constants. The constructor builds the options once, keyed by each constant with its toString as
 * label, and every getOptions call returns that same map. setValue converts any non-null value
 * through its string form with Mode.parse. For components that are not SourceCodeEditors, getValue
 * gives null and setValue does nothing.
 */
public class SourceCodeEditorModeProperty extends ComponentProperty {

    private Map<Object, String> options;

    public SourceCodeEditorModeProperty() {
        super("mode", Type.OBJECT, SourceCodeEditor.Mode.Text, SourceCodeEditor.class);
        options = new LinkedHashMap<>();
        // Iterating values() in a LinkedHashMap keeps the options in the enum's declaration order.
        for (SourceCodeEditor.Mode mode : SourceCodeEditor.Mode.values()) {
            options.put(mode, mode.toString());
        }
    }

    @Override
    public Object getValue(Component screenComponent) {
    	if (screenComponent instanceof SourceCodeEditor) {
    		SourceCodeEditor sourceCodeEditorComponent = (SourceCodeEditor) screenComponent;
            return sourceCodeEditorComponent.getMode();
        }
        return null;
    }

    @Override
    public void setValue(Component screenComponent, Object value) {
    	if (screenComponent instanceof SourceCodeEditor) {
        	SourceCodeEditor sourceCodeEditorComponent = (SourceCodeEditor) screenComponent;
            // A null value leaves the current mode as it is rather than clearing it.
            if (value != null) {
            	sourceCodeEditorComponent.setMode(SourceCodeEditor.Mode.parse(value.toString()));
            }
         }
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // The same map instance is handed to every caller, so a change a caller makes to it shows
        // up in later calls.
        return options;
    }
}
