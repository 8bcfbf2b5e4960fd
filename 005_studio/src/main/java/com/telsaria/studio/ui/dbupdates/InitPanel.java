/*
 * Shows one SQL script in a full-size Ace editor with a line gutter. setScript loads a name and
 * its text, and the getters read them back. openingFocus puts the caret at the start only when the
 * editor is visible, enabled and not blank.
 */
package com.telsaria.studio.ui.dbupdates;

import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class InitPanel extends VerticalLayout implements DbUpdateDesignPanel {
    private String scriptName;
    private AceEditor aceEditor;

    public InitPanel() {
        setSizeFull();

        aceEditor = new CodeEditor();
        aceEditor.setMode(AceMode.sql);
        aceEditor.setShowGutter(true);
        aceEditor.setSizeFull();
        addComponent(aceEditor);
        // Expand ratio 1 gives the editor all vertical space of the panel.
        setExpandRatio(aceEditor, 1f);
    }

    public void setScript(String name, String code) {
        scriptName = name;
        aceEditor.setValue(code);
    }

    public String getScriptName() {
        return scriptName;
    }

    public String getAceEditor() {
        return aceEditor.getValue();
    }

    @Override
    public void openingFocus() {
        if (aceEditor != null && aceEditor.isVisible() && aceEditor.isEnabled() &&
                StringUtils.isNotBlank(aceEditor.getValue())) {
            aceEditor.focus();
            aceEditor.setCursorPosition(0);
        }
    }
}
