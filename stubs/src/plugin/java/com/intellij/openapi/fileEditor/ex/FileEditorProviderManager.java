// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.ex.FileEditorProviderManager (not in kotlin-compiler): the file editor providers: the text editor's and those the plug-in declares (fileEditorProvider extensions).
package com.intellij.openapi.fileEditor.ex;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPoint;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public class FileEditorProviderManager {
    public static final String EP_NAME = "com.intellij.fileEditorProvider";
    private static final FileEditorProviderManager INSTANCE = new FileEditorProviderManager();

    public static FileEditorProviderManager getInstance() {
        return INSTANCE;
    }

    /** The providers that accept the file; the text editor's comes first unless one hides it. */
    public FileEditorProvider[] getProviders(Project project, VirtualFile file) {
        List<FileEditorProvider> accepted = new ArrayList<>();
        boolean hideDefault = false;
        if (ApplicationManager.getApplication().getExtensionArea().hasExtensionPoint(EP_NAME)) {
            ExtensionPoint<FileEditorProvider> point =
                    ApplicationManager.getApplication().getExtensionArea().getExtensionPoint(EP_NAME);
            for (FileEditorProvider provider : point.getExtensions()) {
                if (provider.accept(project, file)) {
                    accepted.add(provider);
                    hideDefault |= provider.getPolicy() == FileEditorPolicy.HIDE_DEFAULT_EDITOR;
                }
            }
        }
        // The text editor's provider is added by hand here, at index 0; in IntelliJ it is itself
        // registered as a fileEditorProvider extension.
        TextEditorProvider text = TextEditorProvider.getInstance();
        if (!hideDefault && text.accept(project, file)) {
            accepted.add(0, text);
        }
        return accepted.toArray(new FileEditorProvider[0]);
    }
}
