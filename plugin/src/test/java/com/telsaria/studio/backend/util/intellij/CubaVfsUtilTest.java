package com.telsaria.studio.backend.util.intellij;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.telsaria.studio.host.PluginHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Generated content saved into the project through CubaVfsUtil, on the host example's project: the
 * file is written with its missing folders, handed to the project's IoFileSynchronizationHelper
 * (created from plugin.xml) and found again through the VFS.
 */
@Tag("ide")
class CubaVfsUtilTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();
    private Project project;

    @BeforeEach
    void openProject() throws Exception {
        project = new PluginHost(projectDir, root).getProject();
    }

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void savedContentIsWrittenAndFoundThroughTheVfs() throws Exception {
        VirtualFile baseDir = project.getBaseDir();

        File created = CubaVfsUtil.saveContent(baseDir, "modules\\core\\src\\app.properties", "cuba.x = 1\n", project);
        assertEquals(projectDir.resolve("modules/core/src/app.properties").toFile(), created);
        assertEquals("cuba.x = 1\n", Files.readString(created.toPath()));

        VirtualFile file = CubaVfsUtil.findRelativeFile(baseDir, "modules/core/src/app.properties");
        assertNotNull(file);
        assertEquals("cuba.x = 1\n", CubaVfsUtil.readString(file));

        // an existing file is overwritten, and the written file is returned
        assertEquals(created, CubaVfsUtil.saveContent(baseDir, "modules/core/src/app.properties", "cuba.x = 2\n", project));
        assertEquals("cuba.x = 2\n", Files.readString(created.toPath()));
    }
}
