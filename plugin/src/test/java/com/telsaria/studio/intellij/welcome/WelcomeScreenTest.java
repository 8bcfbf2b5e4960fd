/*
 * Writes and imports a project through ImportedProject, opens the welcome screen on the event
 * dispatch thread and takes the editor selected afterwards. texts and links search that editor's
 * Swing tree recursively: texts gathers label and button texts depth first, and links finds the
 * pane whose document text equals a title. The link is clicked by sending an ACTIVATED hyperlink
 * event to each of its listeners. The dialog that then appears is found against the windows open
 * before the click, and it is closed in a finally block.
 */
package com.telsaria.studio.intellij.welcome;

import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.sm.StudioManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The welcome screen, opened as the plug-in opens it (WelcomeScreenFile.showWelcomeScreen) on a CUBA project:
 * the declared provider gives the welcome file its editor, which shows the project's platform version, its
 * project buttons by their names and links; its Manage Subscription link opens the licence window, which with no licence held
 * (the licence server's stand-in holds none) is the activation dialog.
 */
@Tag("ide")
@Tag("display")
class WelcomeScreenTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void showsTheProjectAndOpensTheLicenceWindowFromItsLink() throws Exception {
        // assumeFalse makes a headless run count as skipped instead of failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the licence window needs a display");
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();
        // A one-element array lets the lambda hand the editor back, since a captured local must be
        // effectively final.
        FileEditor[] editor = new FileEditor[1];
        // invokeAndWait blocks until the block has run on the event dispatch thread, so editor[0]
        // is set before it is checked.
        SwingUtilities.invokeAndWait(() -> {
            WelcomeScreenFile.showWelcomeScreen(project);
            editor[0] = FileEditorManager.getInstance(project).getSelectedEditor();
        });
        assertTrue(editor[0] instanceof CubaWelcomeScreenEditor, "the welcome file has no welcome screen editor");
        Container screen = editor[0].getComponent();
        List<String> labels = texts(screen, JLabel.class, new ArrayList<>());
        assertTrue(labels.contains("CUBA Platform version: 7.2.5"), labels.toString());
        // the project buttons by their names: their own texts, or their declared action's text
        assertEquals(List.of(" New", " Project properties", " Add-ons Marketplace...", " Main Data Store Settings...",
                " Generate model"), texts(screen, WelcomeScreenActionButton.class, new ArrayList<>()));
        JEditorPane manageLink = links(screen, "Manage Subscription");
        assertNotNull(manageLink, "no Manage Subscription link");

        // Snapshot of the windows open before the click, handed to shownDialog so that the new
        // dialog can be picked out.
        List<Window> before = List.of(Window.getWindows());
        // invokeLater is used rather than invokeAndWait because a listener that shows a modal
        // dialog returns only when that dialog closes. Waiting here would then block the test
        // thread that must find and close it.
        SwingUtilities.invokeLater(() -> {
            // The event carries no URL, only the source pane and the ACTIVATED type.
            HyperlinkEvent click = new HyperlinkEvent(manageLink, HyperlinkEvent.EventType.ACTIVATED, null);
            for (HyperlinkListener listener : manageLink.getHyperlinkListeners()) {
                listener.hyperlinkUpdate(click);
            }
        });
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no licence window shown");
        try {
            assertEquals("CUBA Studio Premium", dialog.getTitle());
            assertNull(StudioManager.getInstance().getSubscriptionInfo());
        } finally {
            // Kept in finally so the dialog is closed on the event dispatch thread even when an
            // assertion above fails.
            SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        }
    }

    /** The texts of the container's components of the type (a button's its presentation's). */
    private static List<String> texts(Container container, Class<?> type, List<String> texts) {
        for (Component child : container.getComponents()) {
            // Only JLabel and WelcomeScreenActionButton children are read, and only when they are
            // of the requested type; any other type collects nothing.
            if (child instanceof JLabel && type.isInstance(child)) {
                texts.add(((JLabel) child).getText());
            } else if (child instanceof WelcomeScreenActionButton && type.isInstance(child)) {
                // A button contributes its presentation's text, for example " New" with its
                // leading space.
                texts.add(((WelcomeScreenActionButton) child).getPresentation().getText());
            }
            // Each container is descended into after its own text is taken, so texts come parent
            // first, depth first, in component order.
            if (child instanceof Container) {
                texts(((Container) child), type, texts);
            }
        }
        return texts;
    }

    /** The link pane of the container whose text shows the title. */
    private static JEditorPane links(Container container, String title) throws BadLocationException {
        for (Component child : container.getComponents()) {
            if (child instanceof JEditorPane) {
                Document document = ((JEditorPane) child).getDocument();
                // The whole document text, trimmed, must equal the title exactly; a pane holding
                // more text is passed over.
                if (document.getText(0, document.getLength()).trim().equals(title)) {
                    return (JEditorPane) child;
                }
            }
            if (child instanceof Container) {
                JEditorPane found = links((Container) child, title);
                if (found != null) {
                    return found;
                }
            }
        }
        // No pane in this subtree matched.
        return null;
    }
}
