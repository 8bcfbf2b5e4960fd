package com.telsaria.studio.intellij.action.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared Tomcat action that cleans every deployed module's configuration, run by the host on a CUBA
 * project whose Tomcat is in the folder: it deletes the files under conf/app, conf/app-core and
 * conf/app-portal, keeps local.app.properties, and leaves another application's conf directory alone.
 */
@Tag("ide")
class CleanupAllConfActionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private Path write(String path) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, "a = b\n".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void removesTheConfFilesOfWebCoreAndPortal() throws Exception {
        Path web = write("deploy/tomcat/conf/app/web-app.properties");
        Path core = write("deploy/tomcat/conf/app-core/app.properties");
        Path portal = write("deploy/tomcat/conf/app-portal/portal/portal-app.properties");
        Path coreLocal = write("deploy/tomcat/conf/app-core/local.app.properties");
        Path other = write("deploy/tomcat/conf/other/app.properties");
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);

        assertTrue(host.runAction("CleanupAllConfAction", null, -1));

        assertEquals(List.of(false, false, false, true, true), List.of(Files.exists(web), Files.exists(core),
                Files.exists(portal), Files.exists(coreLocal), Files.exists(other)));
    }
}
