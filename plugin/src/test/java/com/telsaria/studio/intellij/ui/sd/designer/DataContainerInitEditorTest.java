package com.telsaria.studio.intellij.ui.sd.designer;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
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
import com.telsaria.studio.intellij.ui.sd.designer.dd.DataContainerInitEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdAutoCompleteComboBoxWithActions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Collection;
import com.telsaria.studio.ui.server.ServerManager;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The after-drop editor of a data container, opened as RequiredComponentPropertiesManager opens it on a new
 * collection dropped into a collection of a screen open in its designer: the nested container asks for its
 * master's property, which proposes the id, and OK sets both on the container.
 */
@Tag("ide")
@Tag("display")
class DataContainerInitEditorTest {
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

    private static <T> T node(ComponentTreeNode node, Class<T> type) {
        if (type.isInstance(node.getComponent())) {
            return type.cast(node.getComponent());
        }
        for (ComponentTreeNode child : node.getChildren()) {
            T found = node(child, type);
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
    void okSetsTheNestedContainersPropertyAndTheIdItProposes() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the designer needs a display");
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("lib/cuba-global-7.2.5.jar", "");
        write(".idea/libraries/cuba_global.xml", "<component name=\"libraryTable\">\n"
                + "  <library name=\"cuba-global\">\n    <CLASSES>\n"
                + "      <root url=\"file://$PROJECT_DIR$/lib/cuba-global-7.2.5.jar\" />\n"
                + "    </CLASSES>\n  </library>\n</component>\n");
        write("com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customers\">\n"
                + "    <data>\n"
                + "        <collection id=\"customersDc\" class=\"com.demo.entity.Customer\">\n"
                + "            <loader id=\"customersDl\"/>\n"
                + "        </collection>\n"
                + "    </data>\n"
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
        ComponentHierarchy hierarchy = ComponentHierarchy.getInstance(project);
        // the screen's collection as the designer's component tree holds it, where a new collection is dropped
        Collection customers = node((ComponentTreeNode) hierarchy.getModel().getRoot(), Collection.class);
        assertNotNull(customers, "the collection is not in the designer's tree");
        Collection collection = new Collection();

        List<Window> before = List.of(Window.getWindows());
        AtomicReference<DataContainerInitEditor> initEditor = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> initEditor.set(new DataContainerInitEditor(project, hierarchy.getScreen())));
        SwingUtilities.invokeLater(() -> initEditor.get().activateAndShow(customers, collection));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() -> {
            // the master's property (the first completion field; the view's is hidden for a nested container)
            find(dialog.getContentPane(), SdAutoCompleteComboBoxWithActions.class, null).setText("orders");
            find(dialog.getRootPane(), AbstractButton.class, "OK").doClick();
        });
        SwingUtilities.invokeAndWait(() -> { });

        assertEquals("orders", collection.getProperty());
        assertEquals("ordersDc", collection.getComponentId());
    }
}
