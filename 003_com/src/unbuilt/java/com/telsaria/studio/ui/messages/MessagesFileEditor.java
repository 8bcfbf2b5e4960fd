/*
 * Panel with a properties-mode editor for one messages file, filled from disk when it is created.
 * saveFile writes through the owning tabs' DeploymentService and posts a FileSavedEvent on their
 * EventEngine, and readFile and getText let the page compare disk and editor content.
 */
package com.telsaria.studio.ui.messages;

import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.FileSavedEvent;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class MessagesFileEditor extends Panel {

    private Path file;
    private AceEditor editor;

    final LocaleMessagesTabs tabs;

    public MessagesFileEditor(LocaleMessagesTabs tabs, Path file) {
        this.tabs = tabs;
        this.file = file;

        VerticalLayout content = new VerticalLayout();
        content.setHeight("100%");
        setContent(content);

        setSizeFull();
        setStyleName("light-bg");

        editor = new CodeEditor();
        editor.setMode(AceMode.properties);
        editor.setShowGutter(true);
        editor.setSizeFull();

        editor.setValue(readFile());

        content.addComponent(editor);
        content.setExpandRatio(editor, 1f);
    }

    public String getText() {
        return editor.getValue();
    }

    public String readFile() {
        // A missing file reads as an empty string, the same as an empty existing file.
        if (Files.exists(file)) {
            return StudioFiles.readString(file);
        }
        return "";
    }

    public void saveFile() {
        String text = editor.getValue();
        // a blank editor does not create a file that does not exist yet
        if (StringUtils.isBlank(text) && !Files.exists(file)) {
            return;
        }

        // The FileSavedEvent is posted only after the write call has returned.
        tabs.projectSettings.writeFile(file, text);
        tabs.projectContext.post(new FileSavedEvent(file));
    }

    @Override
    public void focus() {
        if (editor != null && editor.isVisible() && editor.isEnabled()){
            editor.focus();
            editor.setCursorPosition(0);
        } else {
            // Without a visible, enabled editor, the panel itself takes the focus.
            super.focus();
        }
    }
}
