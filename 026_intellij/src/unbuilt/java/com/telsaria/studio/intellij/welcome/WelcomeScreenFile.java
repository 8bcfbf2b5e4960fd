/*
 * Models the welcome page as an in-memory virtual file, looked up as a project service, that the
 * IDE can open in an editor tab. OpenAction asks the project's instance to open itself. The editor
 * manager then consults the providers, and WelcomeScreenProvider accepts only a file equal to that
 * instance. The file reports the file system registered under the cuba name.
 */
package com.telsaria.studio.intellij.welcome;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.testFramework.LightVirtualFile;

import org.jetbrains.annotations.NotNull;

public class WelcomeScreenFile extends LightVirtualFile{

    private static final String NAME = "Welcome";
    private final Project project;

    private WelcomeScreenFile(Project project) {
        // The content is empty text, and WelcomeScreenFileType.INSTANCE marks the file so it gets
        // the welcome label and icon.
        super(NAME, WelcomeScreenFileType.INSTANCE, "");
        this.project = project;
    }

    public static WelcomeScreenFile getInstance(Project project) {
        return project.getService(WelcomeScreenFile.class);
    }

    public void showWelcomeScreen() {
        // Passing true asks the editor manager to focus the tab once it is opened.
        FileEditorManagerEx.getInstanceEx(project).openFile(this,true);
    }

    public boolean isProjectWelcomeScreen(VirtualFile file) {
        return this.equals(file);
    }

    @Override
    public @NotNull VirtualFileSystem getFileSystem() {
        return VirtualFileManager.getInstance().getFileSystem("cuba");
    }

    public static class OpenAction extends CubaProjectAction implements DumbAware {

        public OpenAction() {
            super(CubaIcons.Menu.CubaStudio);
        }

        @Override
        protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
            WelcomeScreenFile.getInstance(project).showWelcomeScreen();
        }
    }
}
