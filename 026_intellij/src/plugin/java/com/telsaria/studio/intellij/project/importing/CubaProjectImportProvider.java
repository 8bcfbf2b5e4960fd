package com.telsaria.studio.intellij.project.importing;

import com.intellij.projectImport.ProjectImportProvider;

import org.jetbrains.annotations.NotNull;

/**
 * The import of a CUBA project through the Gradle external system, with its builder.
 */
public class CubaProjectImportProvider extends ProjectImportProvider {

    public CubaProjectImportProvider(@NotNull CubaProjectImportBuilder builder) {
        super(builder);
    }
}
