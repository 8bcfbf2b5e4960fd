/*
 * Shows one property file in an ACE editor in properties mode and fills the editor from disk when
 * the tab is built. getContent returns the editor text and readFile the current disk text; the
 * page and panel compare the two to detect changes and build diffs. save writes the editor text
 * through the owning panel's DeploymentService and posts a PropertiesChangedEvent for the tab's
 * scope.
 */
package com.telsaria.studio.ui.pm.appprops;

import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.PropertiesChangedEvent;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class PropertyFileTab extends Panel {

    private Path filePath;

    private BaseProject.PropertyScope scope;

    private AceEditor editor;
    /**
     * Used by save to reach the owner's projectContext and eventPublisher.
     */
    final AppPropertiesSourcePanel owner;

    PropertyFileTab(final AppPropertiesSourcePanel owner, Path filePath,
                    BaseProject.PropertyScope scope) {

        this.owner = owner;
        this.filePath = filePath;
        this.scope = scope;

        VerticalLayout layout = new VerticalLayout();
        layout.setHeight("100%");
        setContent(layout);

        setSizeFull();

        this.setStyleName("light-bg");

        editor = new CodeEditor();
        editor.setMode(AceMode.properties);
        editor.setShowGutter(true);
        editor.setSizeFull();
        // The text is read from disk only here; later changes on disk show up only after the panel
        // builds new tabs.
        editor.setValue(readFile());
        layout.addComponent(editor);
        // Gives the editor all spare height of the layout.
        layout.setExpandRatio(editor, 1);
    }

    public String getContent() {
        return (String) editor.getValue();
    }

    /**
     * Reads the disk on every call; a missing file gives "", so it compares equal to a blank
     * editor.
     */
    public String readFile() {
        if (Files.exists(filePath)) {
            return StudioFiles.readString(filePath);
        } else {
            return "";
        }
    }

    public void save() {
        String content = (String) editor.getValue();
        // Skips the write when the editor is blank and no file exists, so no empty file is
        // created, while an existing file is overwritten even with blank text. The event is posted
        // only after a write.
        if (!StringUtils.isBlank(content) || Files.exists(filePath)) {
            owner.projectContext.writeFile(filePath, content);
            owner.eventPublisher.post(new PropertiesChangedEvent(this, scope));
        }
    }

    @Override
    public void focus() {
        // Falls back to focusing the panel when the editor is missing, hidden or disabled;
        // otherwise the cursor is also moved to the start.
        if (editor != null && editor.isVisible() && editor.isEnabled()) {
            editor.focus();
            editor.setCursorPosition(0);
        } else {
            super.focus();
        }
    }

    public Path getPath() {
        return filePath;
    }

    public BaseProject.PropertyScope getScope() {
        return scope;
    }
}
