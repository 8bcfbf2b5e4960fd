/*
 * Builds a temporary imported project whose global module source root holds an EnumClass
 * interface, an enum Status implementing it, and a plain class Customer. It calls the notification
 * provider directly for both files inside read actions. Customer must get no panel, while Status
 * must get a panel whose text mentions "enum" and whose hyperlink label carries the trial offer.
 * Clicking that label on the event thread must open a new dialog with the expected title and a
 * visible Request Trial button. The dialog is closed in a finally block, so a failed assertion
 * still leaves no window open.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.HyperlinkLabel;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The premium advertiser that plugin.xml declares: without a valid licence (the licence server's stand-in
 * holds none) an enumeration's editor gets its banner, whose "Try" link opens the licence dialog in trial
 * mode; a plain class gets none.
 */
@Tag("ide")
@Tag("display")
class LicenseAdvertiserEditorNotificationProviderTest {
    /**
     * Source root prefix shared by write and the findFile lookups, so files are written where the
     * imported module expects its sources.
     */
    private static final String SRC = "modules/global/src/";

    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Paths given here are relative to SRC, not to the project root.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(SRC + path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void advertisesTheEnumDesignerAndOpensTheTrialDialog() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // Status implements this interface and Customer does not, which is the only difference
        // between the two files the assertions below compare.
        write("com/telsaria/chile/core/datatypes/impl/EnumClass.java",
                "package com.telsaria.chile.core.datatypes.impl;\n\npublic interface EnumClass<T> {\n}\n");
        write("com/demo/Status.java", "package com.demo;\n\n"
                + "public enum Status implements com.telsaria.chile.core.datatypes.impl.EnumClass<String> {\n    ACTIVE\n}\n");
        write("com/demo/Customer.java", "package com.demo;\n\npublic class Customer {\n}\n");
        // The project files for a module named global are written before the host opens the
        // directory.
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();

        LicenseAdvertiserEditorNotificationProvider provider = new LicenseAdvertiserEditorNotificationProvider();
        VirtualFile customer = host.findFile(SRC + "com/demo/Customer.java");
        // openFile with focusEditor false returns the file's editors, and the first one is passed
        // to the provider.
        FileEditor customerEditor = FileEditorManager.getInstance(project).openFile(customer, false)[0];
        // The provider runs under a read action because the platform requires one to read file
        // contents from a thread other than the event thread.
        assertNull(ReadAction.compute(() -> provider.createNotificationPanel(customer, customerEditor, project)));

        VirtualFile status = host.findFile(SRC + "com/demo/Status.java");
        FileEditor statusEditor = FileEditorManager.getInstance(project).openFile(status, false)[0];
        EditorNotificationPanel panel = ReadAction.compute(() -> provider.createNotificationPanel(status, statusEditor, project));
        assertNotNull(panel, "no banner above the enumeration");
        assertTrue(panel.getText().contains("enum"), panel.getText());

        // A null text makes find take the first HyperlinkLabel in the panel.
        HyperlinkLabel tryLink = find(panel, HyperlinkLabel.class, null);
        assertTrue(tryLink.getText().contains("Try CUBA Studio Premium"), tryLink.getText());
        List<Window> before = List.of(Window.getWindows());
        // invokeLater is used because, if the link opens a modal dialog, invokeAndWait would not
        // return until the dialog closed, and the test thread has to stay free to find it.
        SwingUtilities.invokeLater(() -> click(tryLink));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "the licence dialog is not shown");
        try {
            assertEquals("CUBA Studio Premium", dialog.getTitle());
            JButton requestTrial = find(dialog.getContentPane(), JButton.class, "Request Trial");
            // find returns null when no button has that text, which is how a dialog that is not in
            // trial mode shows up.
            assertNotNull(requestTrial, "the dialog is not in trial mode");
            assertTrue(requestTrial.isShowing());
        } finally {
            // Sending WINDOW_CLOSING runs the dialog's own close handling, as the window's close
            // button would, instead of disposing it directly.
            SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        }
    }

    /**
     * Delivers a synthetic click straight to every mouse listener instead of posting it to the
     * event queue, so the click does not depend on the label's position on screen or on focus.
     */
    private static void click(Component component) {
        // The event has click count 1 at point (1,1), no modifiers, and is not a popup trigger.
        MouseEvent event = new MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false);
        for (MouseListener listener : component.getMouseListeners()) {
            listener.mouseClicked(event);
        }
    }
}
