/*
 * Builds a host on an empty temporary folder, runs the action by its id and requires runAction to
 * report true, then asks the project's FileEditorManager for its open files. Exactly one file must
 * be open, and WelcomeScreenFile.isProjectWelcomeScreen must accept it. An action that opens a
 * second file, or some other file, fails the test.
 */
package com.telsaria.studio.intellij.welcome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.telsaria.studio.host.PluginHost;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that opens the welcome screen, run by the host on a project folder: it opens
 * the single in-memory welcome file.
 */
@Tag("ide")
class WelcomeScreenOpenActionTest {
    @TempDir
    Path projectDir;

    /**
     * Parent of the host, disposed by tearDown after each test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void opensTheWelcomeScreenFile() throws Exception {
        PluginHost host = new PluginHost(projectDir, root);

        assertTrue(host.runAction("WelcomeScreenFile.OpenAction", null, -1));

        List<VirtualFile> opened = Arrays.asList(FileEditorManager.getInstance(host.getProject()).getOpenFiles());
        assertEquals(1, opened.size());
        assertTrue(WelcomeScreenFile.isProjectWelcomeScreen(opened.get(0)));
    }
}
