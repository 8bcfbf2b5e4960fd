package com.telsaria.studio.intellij.hotdeploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.hotdeploy.compile.HotDeployCompilerService;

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
 * project opens, collects a changed file of a hot deploy directory, while the application runs, into the
 * task that copies it into the deployed application.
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
        // the host's application drops what is handed to invokeLater, where the compile thread sends the
        // collected task to the UI thread: its thread is stopped and the test does its part
        hotDeployer.dispose();
        hotDeployer.onRunningStateChanged(true);
        hotDeployer.scheduleProcessPath(src, HotDeployer.EventType.FILE_CONTENT_CHANGE);

        HotDeployTask task = null;
        for (int i = 0; i < 200 && task == null; i++) {
            Thread.sleep(100);
            synchronized (hotDeployer.lock) {
                task = hotDeployer.nextCompileTask;
            }
        }
        assertNotNull(task);
        task.setCompileResult(HotDeployCompilerService.getInstance(project).compile(task.getCompileTask().getFilesToCompile()));
        task.run(HotDeployService.getInstance(project), 0);

        Path target = projectDir.resolve("deploy/tomcat/webapps/app/WEB-INF/classes/com/demo/web/screens/customer-browse.xml");
        assertEquals("<window caption=\"Customers\"/>", new String(Files.readAllBytes(target), StandardCharsets.UTF_8));
    }
}
