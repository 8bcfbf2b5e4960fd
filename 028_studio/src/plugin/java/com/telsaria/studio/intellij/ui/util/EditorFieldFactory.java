package com.telsaria.studio.intellij.ui.util;

import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.project.Project;

/**
 * Creates the query editor fields of the designer's property editors for a project.
 */
public class EditorFieldFactory {

    private final Project project;

    private EditorFieldFactory(Project project) {
        this.project = project;
    }

    public static EditorFieldFactory getInstance(Project project) {
        return new EditorFieldFactory(project);
    }

    /**
     * A multi-line field for a JPQL query. The IDE's JPA language is not available, so the query
     * is edited as plain text.
     */
    public SimpleJpqlField createJpqlField() {
        return new SimpleJpqlField(project, PlainTextFileType.INSTANCE);
    }
}
