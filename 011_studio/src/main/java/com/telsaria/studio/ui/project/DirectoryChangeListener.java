package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.telsaria.studio.common.FileUtils2;
import com.vaadin.data.Property;

import java.io.File;

import javax.annotation.Nullable;

/**
 * Value change listener for {@code WorkspaceBrowseWindow} instance.
 * If passed in {@code valueChange()} event value is {@code null}, the selected path field of {@code WorkspaceBrowseWindow}
 * will be set to default value and chosen directory confirmation will be impossible
 */
public class DirectoryChangeListener implements Property.ValueChangeListener {

    /**
     * Window instance
     */
    private WorkspaceBrowseWindow window;

    /**
     * Default text to be set in the selected path field when nothing is selected
     */
    @Nullable
    private String defaultValue;

    public DirectoryChangeListener(WorkspaceBrowseWindow window, @Nullable String defaultValue) {
        this.window = window;
        this.defaultValue = defaultValue;
    }

    /**
     * Updates the path field and the confirmation and remove buttons of the window after selection of new object.
     * The event value is expected to be a {@code File}
     *
     * @param event event which represents new selected object in tree
     */
    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // Any value that is not a File fails here with ClassCastException.
        File selectedValue = (File) event.getProperty().getValue();
        // A null value means the selection was cleared; defaultValue may itself be null. Both
        // buttons are then disabled.
        if (selectedValue == null) {
            window.getSelectedField().setValue(defaultValue);
            window.getOkButton().setEnabled(false);
            window.getRemoveFolderBtn().setEnabled(false);
            return;
        }
        window.getSelectedField().setValue(selectedValue.toString());
        // Confirm needs a directory, while remove depends on FileUtils2.isUsable. A usable regular
        // file can therefore be removed but not confirmed.
        boolean isDirectoryUsable = FileUtils2.isUsable(selectedValue);
        window.getOkButton().setEnabled(selectedValue.isDirectory());
        window.getRemoveFolderBtn().setEnabled(isDirectoryUsable);
    }
}
