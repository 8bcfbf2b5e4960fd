/*
 * Supplies the IDE with an editor that accepts only EmbeddedBrowserUrlFile instances and builds an
 * EmbeddedBrowser for each. Every other virtual file is rejected in accept, so the cast in
 * createEditor holds when the IDE calls accept first. As a DumbAware provider it stays usable
 * while indexing runs.
 */
package com.telsaria.studio.intellij.ui.cubatree.urls;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class EmbeddedBrowserEditorProvider implements FileEditorProvider, DumbAware {

    /**
     * Type id that tells this editor apart from other editors.
     */
    private static final String ID = "cuba_embedded_browser";

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
        return file instanceof EmbeddedBrowserUrlFile;
    }

    @NotNull
    @Override
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
        return new EmbeddedBrowser(project, (EmbeddedBrowserUrlFile) file);
    }

    @NotNull
    @Override
    public String getEditorTypeId() {
        return ID;
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        return FileEditorPolicy.NONE;
    }
}
