/*
 * Provides a single in-memory virtual file that stands for the welcome screen, created lazily and
 * shared by all projects. Its fake file type accepts only this exact instance, and its file system
 * is looked up through the protocol defined by WelcomeScreenFs. Opening the file in a project's
 * editor manager lets the welcome-screen editor provider recognise it through
 * isProjectWelcomeScreen and show the welcome editor in its place.
 */
package com.telsaria.studio.intellij.welcome;

import com.telsaria.studio.backend.util.TempVirtualFile;
import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.ex.FakeFileType;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileSystem;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class WelcomeScreenFile extends TempVirtualFile {

    private static final String NAME = "Welcome";
    /**
     * Created on first use inside the synchronized getInstance, so concurrent callers get the same
     * object.
     */
    private static WelcomeScreenFile INSTANCE;

    private FakeFileType type = new FakeFileType() {
        @Override
        public boolean isMyFileType(@NotNull VirtualFile file) {
            // Identity comparison, so only this one file instance ever gets this file type.
            return file == WelcomeScreenFile.this;
        }

        @NotNull
        @Override
        public String getName() {
            return "WelcomeScreen";
        }

        @NotNull
        @Override
        public String getDescription() {
            return "";
        }

        @Override
        public Icon getIcon() {
            return CubaIcons.Cuba;
        }
    };

    private WelcomeScreenFile() {
        super(NAME, "", WelcomeScreenFs.PROTOCOL, true);
    }

    public static synchronized VirtualFile getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new WelcomeScreenFile();
        }
        return INSTANCE;
    }

    public static void showWelcomeScreen(Project project) {
        // The second argument requests focus for the opened editor.
        FileEditorManagerEx.getInstanceEx(project).openFile(getInstance(), true);
    }

    public static boolean isProjectWelcomeScreen(VirtualFile file) {
        // Creates the instance if it does not exist yet, and throws NullPointerException on a null
        // file.
        return file.equals(getInstance());
    }

    @NotNull
    @Override
    public VirtualFileSystem getFileSystem() {
        return VirtualFileManager.getInstance().getFileSystem(WelcomeScreenFs.PROTOCOL);
    }

    @NotNull
    @Override
    public FileType getFileType() {
        return type;
    }

    /**
     * Being DumbAware lets this action run while the IDE is still indexing.
     */
    public static class OpenAction extends AnAction implements DumbAware {

        public OpenAction() {
            super(CubaIcons.CubaStudio);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            showWelcomeScreen(e.getProject());
        }
    }
}
