package com.telsaria.studio.intellij.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.pm.RunningProjectWatcher;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.cubatree.CubaProjectViewPane;
import com.telsaria.studio.intellij.ui.cubatree.genericui.GenericUiSection;
import com.telsaria.studio.intellij.ui.cubatree.genericui.WebMenuNode;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs over a copy of the example project as the wizard writes it: the platform's app properties that the web.xml's
 * app components give (the locales of the exported model), the web module's menu in the CUBA tree, and the hot deploy of
 * a screen to the running app.
 */
@Tag("ide")
class ExampleProjectTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void exportsTheModelWithThePlatformsLocales() throws Exception {
        PluginHost host = ExampleEditorActionsTest.openExample(projectDir, root);
        assertTrue(host.runAction("ExportProjectModelAction", "build.gradle", -1));
        assertTrue(Files.readString(projectDir.resolve("projectModel.json")).contains("\"locales\":[{\"code\":\"en\""));
    }

    @Test
    void hotDeploysTheSelectedScreenToTheRunningAppBeforeTheProjectCloses() throws Exception {
        // the running app: its port, which the plug-in probes, is listened on
        try (ServerSocket app = new ServerSocket(0, 50, InetAddress.getByName("localhost"))) {
            String script = Files.readString(Path.of("plugin/example-project/build.gradle"));
            PluginHost host = ExampleEditorActionsTest.openExample(projectDir, root,
                    "build.gradle", script.replace("tomcat {", "tomcat {\n        port = '" + app.getLocalPort() + "'"));
            Files.createDirectories(projectDir.resolve("deploy/tomcat"));
            // as the user acts once the studio shows the app running: the watcher's poll has seen the port
            for (int i = 0; i < 100 && !Boolean.TRUE.equals(RunningProjectWatcher.getInstance(host.getProject()).isRunning()); i++) {
                Thread.sleep(100);
            }
            assertTrue(host.runAction("DeployFileAction", "modules/web/src/com/demo/web/customer-browse.xml", -1));
            // as the action command, the host lets what the action queued run, then closes the project
            host.awaitQueued();
            Disposer.dispose(root);
        }
        assertTrue(Files.exists(projectDir.resolve("deploy/app_home/app/conf/com/demo/web/customer-browse.xml")));
    }

    @Test
    void showsTheWebMenuInGenericUi() throws Exception {
        CubaProjectViewPane pane = new CubaProjectViewPane(ExampleEditorActionsTest.openExample(projectDir, root).getProject());
        pane.createComponent();
        TreeModel model = pane.getTree().getModel();
        boolean menu = false;
        for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
            Object section = model.getChild(model.getRoot(), i);
            for (int j = 0; section instanceof GenericUiSection && j < model.getChildCount(section); j++) {
                menu |= model.getChild(section, j) instanceof WebMenuNode;
            }
        }
        assertTrue(menu);
    }
}
