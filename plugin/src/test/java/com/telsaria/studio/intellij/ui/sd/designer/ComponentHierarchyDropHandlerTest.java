package com.telsaria.studio.intellij.ui.sd.designer;

import static com.telsaria.studio.host.ShownDialogs.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.browser.WebBrowser;
import com.telsaria.studio.intellij.ui.sd.ScreenTextEditorWithPreview;
import com.telsaria.studio.intellij.ui.sd.designer.dd.DefaultMutableTreeNodeTransferable;
import com.telsaria.studio.intellij.ui.sd.designer.palette.ItemList;
import com.telsaria.studio.ui.sd.layout.gui.impl.Label;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.server.ServerManager;
import com.telsaria.studio.ui.util.UiWrapper;

import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.Clipboard;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A component dragged from the designer's palette and dropped onto the screen's layout in the designer's component
 * tree, through the tree's drop handler as a drop on the layout's node calls it: the descriptor gains its tag.
 */
@Tag("ide")
@Tag("display")
class ComponentHierarchyDropHandlerTest {
    @TempDir
    Path projectDir;

    @TempDir
    Path systemDir;

    private final Disposable root = Disposer.newDisposable();

    private ServerManager manager;

    @AfterEach
    void tearDown() {
        if (manager != null) {
            manager.projectClosed();
        }
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static ComponentTreeNode node(ComponentTreeNode node, Class<?> type) {
        if (type.isInstance(node.getComponent())) {
            return node;
        }
        for (ComponentTreeNode child : node.getChildren()) {
            ComponentTreeNode found = node(child, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The Vaadin client's first request for the page that the designer's browser was asked to load. */
    private static void openPage(WebBrowser browser) throws Exception {
        Field lastUrl = WebBrowser.class.getDeclaredField("lastUrl");
        lastUrl.setAccessible(true);
        String url = ((String) lastUrl.get(browser)).replace("localhost", InetAddress.getLoopbackAddress().getHostAddress())
                .replace("/studio?", "/studio/?");
        HttpURLConnection connection = (HttpURLConnection) new URL(url
                + "&v-browserDetails=1&v-appId=studio-1&v-wn=studio-1-0.1"
                + "&v-sw=1440&v-sh=900&v-cw=1440&v-ch=900&v-tzo=0&v-rtzo=0&v-dstd=0&v-dston=false"
                + "&v-curdate=0&v-loc=" + url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().close();
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    void aLabelDroppedFromThePaletteOnTheLayoutIsWrittenIntoTheDescriptor() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the designer needs a display");
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customers\">\n"
                + "    <layout>\n"
                + "        <button id=\"okBtn\" caption=\"OK\"/>\n"
                + "    </layout>\n"
                + "</window>\n");
        System.setProperty("idea.system.path", systemDir.toString());
        PluginHost host = new PluginHost(projectDir, root);
        Project project = host.getProject();
        manager = project.getComponent(ServerManager.class);
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        manager.startServer(port);
        ApplicationManager.getApplication().getExtensionArea().<FileEditorProvider>getExtensionPoint(FileEditorProviderManager.EP_NAME)
                .registerExtension(new ScreenPsiWatchEngineTest.LicensedScreenDesignerProvider(), root);
        VirtualFile descriptor = host.findFile("com/demo/web/customer-browse.xml");
        FileEditorManager editors = FileEditorManager.getInstance(project);
        SwingUtilities.invokeAndWait(() -> {
            editors.openFile(descriptor, false);
            editors.setSelectedEditor(descriptor, EditorType.SCREEN_DESIGNER.getId());
        });
        ScreenTextEditorWithPreview editor =
                assertInstanceOf(ScreenTextEditorWithPreview.class, editors.getSelectedEditor(descriptor));
        SwingUtilities.invokeAndWait(editor::selectNotifyForPreview);
        openPage(editor.getPreviewEditor().getComponent().getVisualDesigner().wysiwygDesigner);
        SwingUtilities.invokeAndWait(() -> { });
        EditorTools tools = editor.getPreviewEditor().getComponent().getEditorTools();
        ComponentHierarchy hierarchy = tools.getComponentHierarchy();
        ComponentTreeNode layout = node((ComponentTreeNode) hierarchy.getModel().getRoot(), Layout.class);
        assertNotNull(layout, "the layout is not in the designer's tree");

        // the palette's Label item, dragged as the palette's list starts a drag
        ItemList items = find(tools.getComponentPalette(), ItemList.class, null);
        Clipboard drag = new Clipboard("drag");
        SwingUtilities.invokeAndWait(() -> {
            tools.getComponentPalette().setTextToSearchField("Label");
            for (int i = 0; i < items.getModel().getSize(); i++) {
                if (items.getModel().getElementAt(i).getClazz() == Label.class) {
                    items.setSelectedIndex(i);
                }
            }
            items.getTransferHandler().exportToClipboard(items, drag, TransferHandler.COPY);
        });
        ComponentTreeNode dragged = DefaultMutableTreeNodeTransferable.getComponentNodes(drag.getContents(null))[0];
        assertInstanceOf(Label.class, dragged.getComponent());

        // dropped onto the layout's node (child index -1), in the layout's UI as the tree's drop does
        AtomicBoolean dropped = new AtomicBoolean();
        SwingUtilities.invokeAndWait(() -> dropped.set(UiWrapper.<Boolean, RuntimeException>computeComponent(
                layout.getComponent(), () -> hierarchy.getDropHandler().handleDropFromComponentPalette(layout, dragged.getComponent(), -1))));
        assertTrue(dropped.get());
        // the designer writes the tag in a write command later on the UI thread
        SwingUtilities.invokeAndWait(() -> { });

        String text = FileDocumentManager.getInstance().getDocument(descriptor).getText();
        assertTrue(text.matches("(?s).*<layout>.*<button id=\"okBtn\" caption=\"OK\"/>\\s*<label[ />].*</layout>.*"), text);
    }
}
