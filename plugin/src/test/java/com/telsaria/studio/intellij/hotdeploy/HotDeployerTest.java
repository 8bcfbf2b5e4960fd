package com.telsaria.studio.intellij.hotdeploy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The project's HotDeployer, a project service that plugin.xml's startup activity creates when the
 * project opens, deploys a changed file of a hot deploy directory while the application runs: it
 * collects the change, compiles what it has to on its compile thread and copies the file into the deployed
 * application on the UI thread.
 */
@Tag("ide")
class HotDeployerTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void deploysTheChangedFileWhileTheServerRuns() throws Exception {
        Path src = projectDir.resolve("modules/web/src/com/demo/web/screens/customer-browse.xml");
        Files.createDirectories(src.getParent());
        Files.write(src, "<window caption=\"Customers\"/>".getBytes(StandardCharsets.UTF_8));
        Project project = new PluginHost(projectDir, root).getProject();
        PluginProjectConfig.getInstance(project).getState().setHotDeployDirectories(Collections.singletonList(
                new Pair<>("modules/web/src", "deploy/tomcat/webapps/app/WEB-INF/classes")));

        HotDeployer hotDeployer = HotDeployer.getInstance(project);
        hotDeployer.onRunningStateChanged(true);
        hotDeployer.scheduleProcessPath(src, HotDeployer.EventType.FILE_CONTENT_CHANGE);

        Path target = projectDir.resolve("deploy/tomcat/webapps/app/WEB-INF/classes/com/demo/web/screens/customer-browse.xml");
        for (int i = 0; i < 200 && !Files.exists(target); i++) {
            Thread.sleep(100);
        }
        assertEquals("<window caption=\"Customers\"/>", new String(Files.readAllBytes(target), StandardCharsets.UTF_8));
    }
}
