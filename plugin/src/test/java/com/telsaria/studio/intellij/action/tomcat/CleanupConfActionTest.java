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
 * The declared Tomcat action that cleans the deployed core module's configuration, run by the host on a
 * CUBA project whose Tomcat is in the folder: it deletes the files under conf/app-core but keeps
 * local.app.properties there and leaves the other modules' conf directories alone.
 */
@Tag("ide")
class CleanupConfActionTest {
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
    void removesTheCoreConfFilesButLocalAppProperties() throws Exception {
        Path coreProperties = write("deploy/tomcat/conf/app-core/app.properties");
        Path coreNested = write("deploy/tomcat/conf/app-core/reports/report.xml");
        Path coreLocal = write("deploy/tomcat/conf/app-core/local.app.properties");
        Path webProperties = write("deploy/tomcat/conf/app/web-app.properties");
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);

        assertTrue(host.runAction("CleanupCoreConfAction", null, -1));

        assertEquals(List.of(false, false, true, true), List.of(Files.exists(coreProperties), Files.exists(coreNested),
                Files.exists(coreLocal), Files.exists(webProperties)));
    }
}
