package com.telsaria.studio.intellij.ui.sd.designer;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.util.SimpleJpqlField;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.CollectionDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceQueryComponentProperty;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The designer's object properties open their editors through the project's UiDesignerAdapter, the service that
 * plugin.xml declares: a datasource's query property opens the JPQL editor (under a display, such as Xvfb's), which
 * shows the query and, once confirmed, commits the edited text.
 */
@Tag("ide")
@Tag("display")
class UiDesignerAdapterImplTest {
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
    void theQueryPropertyOpensTheJpqlEditorThatCommitsTheEditedQuery() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the editor needs a display");
        write("com/demo/web/customer-browse.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<window xmlns=\"http://schemas.telsaria.com/cuba/screen/window.xsd\" caption=\"Customers\">\n"
                + "    <layout/>\n"
                + "</window>\n");
        PluginHost host = new PluginHost(projectDir, root);
        Screen screen = ReadAction.compute(() -> Screen.fromDescriptor((XmlFile) PsiManager.getInstance(host.getProject())
                .findFile(host.findFile("com/demo/web/customer-browse.xml"))));
        assertNotNull(screen, "no screen for the descriptor");

        List<Window> before = List.of(Window.getWindows());
        ObjectPropertyHandler handler = new DatasourceQueryComponentProperty()
                .createHandler(new CollectionDatasourceComponent(), screen, null);
        AtomicReference<Object> committed = new AtomicReference<>();
        CompletableFuture<Void> edited = CompletableFuture.runAsync(() ->
                handler.editProperty("select c from demo_Customer c", committed::set));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no editor shown");
        AtomicReference<String> shown = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            SimpleJpqlField query = find(dialog.getContentPane(), SimpleJpqlField.class, null);
            shown.set(query.getText());
            query.setText("select c from demo_Customer c where c.active = true");
            find(dialog.getRootPane(), AbstractButton.class, "OK").doClick();
        });
        edited.get(30, TimeUnit.SECONDS);

        assertEquals("select c from demo_Customer c", shown.get());
        assertEquals("select c from demo_Customer c where c.active = true", committed.get());
    }
}
