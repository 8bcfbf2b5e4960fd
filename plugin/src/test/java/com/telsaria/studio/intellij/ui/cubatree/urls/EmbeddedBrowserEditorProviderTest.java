package com.telsaria.studio.intellij.ui.cubatree.urls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.browser.WebBrowser;
import com.telsaria.studio.intellij.ui.cubatree.CubaProjectViewPane;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web application's URL in the CUBA project tree, opened in the embedded browser (as the tree's "open in browser"
 * action does): its URL file is opened, and the embedded browser tab that plugin.xml declares (the host's file editors
 * do not consult declared providers, so the test asks it as the IDE would) shows it in a browser panel.
 */
@Tag("ide")
class EmbeddedBrowserEditorProviderTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void opensTheWebUrlInTheEmbeddedBrowserTab() throws Exception {
        // the web module of the project, whose URL the tree's URLs section lists
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/app-web.iml\" />\n    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/app-web.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../../modules/web\" />\n  </component>\n</module>\n");
        Files.createDirectories(projectDir.resolve("modules/web"));
        PluginHost host = new PluginHost(projectDir, root);
        StudioProject.getInstance(host.getProject()).setTomcatPort("8181");

        AbstractProjectViewPane pane = new CubaProjectViewPane(host.getProject());
        pane.createComponent();
        TreeModel model = pane.getTree().getModel();
        Object urls = child(model, model.getRoot(), UrlsSection.class);
        ((UrlElement) child(model, urls, WebUrl.class)).openInBrowser(BrowserType.EMBEDDED);

        FileEditorManager editors = FileEditorManager.getInstance(host.getProject());
        assertEquals(1, editors.getOpenFiles().length);
        VirtualFile file = editors.getOpenFiles()[0];
        assertEquals("http://localhost:8181/app", file.getUrl());
        // the tab the IDE opens the file in with the provider that plugin.xml declares
        EmbeddedBrowserEditorProvider provider = new EmbeddedBrowserEditorProvider();
        assertTrue(provider.accept(host.getProject(), file));
        FileEditor browser = provider.createEditor(host.getProject(), file);
        Disposer.register(root, browser);
        assertEquals("Embedded browser", browser.getName());
        assertTrue(browser.getComponent() instanceof WebBrowser);
    }

    private static Object child(TreeModel model, Object parent, Class<?> node) {
        for (int i = 0; i < model.getChildCount(parent); i++) {
            if (node.isInstance(model.getChild(parent, i))) {
                return model.getChild(parent, i);
            }
        }
        throw new AssertionError("no " + node.getSimpleName() + " under " + parent);
    }
}
