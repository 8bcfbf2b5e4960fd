/*
 * Writes one screen descriptor into the web module's sources in the project folder, gets
 * HotDeployService for the host's project, and has it copy that file to the same package path
 * under a WEB-INF/classes tree in a second temporary folder. The target's parent directories are
 * not created by the test; it checks that the copy has the source's text and is writable.
 */
package com.telsaria.studio.intellij.hotdeploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's project service HotDeployService, declared in plugin.xml and looked up the way its
 * getInstance does, copies a changed file of the project folder into the deployed application.
 */
@Tag("ide")
class HotDeployServiceTest {
    @TempDir
    Path projectDir;

    /**
     * A second temporary folder, apart from the project folder, that receives the deployed copy.
     */
    @TempDir
    Path tomcatDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void copiesTheChangedFileIntoTheDeployedModule() throws Exception {
        Path src = projectDir.resolve("modules/web/src/com/demo/web/screens/customer-browse.xml");
        Files.createDirectories(src.getParent());
        Files.write(src, "<window caption=\"Customers\"/>".getBytes(StandardCharsets.UTF_8));
        Project project = new PluginHost(projectDir, root).getProject();

        // The target mirrors the source's package path, com/demo/web/screens, below the classes
        // directory.
        Path dstDir = tomcatDir.resolve("webapps/app/WEB-INF/classes");
        Path target = dstDir.resolve("com/demo/web/screens/customer-browse.xml");
        HotDeployService.getInstance(project).hotDeployFile(dstDir, src, target);

        assertEquals("<window caption=\"Customers\"/>", new String(Files.readAllBytes(target), StandardCharsets.UTF_8));
        assertTrue(Files.isWritable(target));
    }
}
