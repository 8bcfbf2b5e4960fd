/*
 * Enables the import window's OK button only while the selected value is a folder that directly
 * contains a build.gradle or settings.gradle file.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ImportProjectWindow;
import com.vaadin.data.Property;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

class ImportPathListener implements Property.ValueChangeListener {

    final ImportProjectWindow window;

    ImportPathListener(ImportProjectWindow projectWindow) {
        window = projectWindow;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        File file = (File) event.getProperty().getValue();
        if (file == null) {
            window.getOkButton().setEnabled(false);
        } else {
            // only folders containing Gradle build files can be imported
            try (DirectoryStream<Path> directoryStream =
                         Files.newDirectoryStream(file.toPath(), "{build.gradle,settings.gradle}")) {
                // The glob matches entry names exactly, so one matching file is enough. The try
                // block closes the stream after this single check.
                window.getOkButton().setEnabled(directoryStream.iterator().hasNext());
            } catch (IOException e) {
                window.getOkButton().setEnabled(false);
            }
        }
    }
}
