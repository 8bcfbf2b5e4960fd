package com.telsaria.studio.intellij.ui.util;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.ui.EditorTextField;
import com.vaadin.ui.Component;

/**
 * A JPQL query field; it knows the designer component whose data the query is written for.
 */
public class SimpleJpqlField extends EditorTextField {

    private Component providerComponent;

    public SimpleJpqlField(Project project, FileType fileType) {
        super("", project, fileType);
        setOneLineMode(false);
    }

    public void setProviderComponent(Component providerComponent) {
        this.providerComponent = providerComponent;
    }
}
