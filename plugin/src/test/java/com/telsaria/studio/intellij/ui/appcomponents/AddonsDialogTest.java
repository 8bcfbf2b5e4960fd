/*
 * Drives the add-ons dialog end to end on a real display. Each test writes a project whose
 * build.gradle already lists one add-on, opens it, replaces the marketplace descriptor service
 * with the file-backed provider, and then runs the registered action on the Swing thread. The
 * action's boolean result reaches the test thread through a CompletableFuture, which the tests
 * read only after closing the dialog. The test thread polls for labels and new windows, while
 * every lookup and click runs on the event thread. Results are checked in the build script's PSI
 * text or in the project's own base projects.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.findWhere;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.CommonBundle;
import com.intellij.mock.MockApplication;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.intellij.util.pico.DefaultPicoContainer;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.account.service.AccountService;
import com.telsaria.studio.intellij.appcomponents.FileDescriptorsProvider;
import com.telsaria.studio.intellij.appcomponents.MarketplaceDescriptorsProvider;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The add-ons dialog, opened by the action plugin.xml declares under InstalledAddonsDialogAction's id (through
 * the declared AddonsService) on a project whose build.gradle lists an add-on, with the marketplace read from the
 * program's file provider (the test's available_app_components.json and marketplace_view.json) in place of the
 * HTTP one: the Installed tab lists the project's add-on, and on the Marketplace tab a commercial add-on offers
 * only a sign-in to try it, which the account client refuses, and no trial install follows, so nothing is queued
 * for install; a free add-on installed there and applied gets its appComponent line
 * in build.gradle (under a display, such as Xvfb's).
 */
@Tag("ide")
@Tag("display")
class AddonsDialogTest {
    /**
     * The exact dependency line that openProject inserts into build.gradle; the install test later
     * checks that it is still there beside the newly added add-on.
     */
    private static final String ADDON = "appComponent(\"com.demo.addon:addon-global:1.1.0\")";

    /**
     * JUnit creates a fresh temporary folder for each test and removes it afterwards, so each test
     * writes its own project.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent disposable for the opened project; JUnit Jupiter creates a new test instance per
     * method, so each test gets its own root.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Disposing the root releases the host and everything registered under it, whether the
        // test passed or failed.
        Disposer.dispose(root);
    }

    /**
     * The imported project, whose build script lists an add-on beside the platform (with the add-on's library, as the
     * Gradle import leaves it), with the marketplace read from the test's files.
     */
    private PluginHost openProject() throws Exception {
        // The app-component descriptor goes under lib/addon-global, the folder that the library
        // entry written next uses as its classes root.
        Path descriptor = Files.createDirectories(projectDir.resolve("lib/addon-global/META-INF")).resolve("addon-app-component.xml");
        Files.writeString(descriptor, "<app-component xmlns=\"http://schemas.telsaria.com/cuba/app-component.xsd\" dependsOn=\"com.telsaria.cuba\">\n"
                + "    <module name=\"global\">\n        <artifact name=\"addon-global\"/>\n    </module>\n</app-component>\n");
        // The library file name and its Gradle library name both carry the coordinates
        // com.demo.addon:addon-global:1.1.0 that ADDON declares, which ties the build script line
        // to that classes root.
        Files.writeString(Files.createDirectories(projectDir.resolve(".idea/libraries")).resolve("Gradle__com_demo_addon_addon_global_1_1_0.xml"),
                "<component name=\"libraryTable\">\n  <library name=\"Gradle: com.demo.addon:addon-global:1.1.0\">\n    <CLASSES>\n"
                + "      <root url=\"file://$PROJECT_DIR$/lib/addon-global\" />\n    </CLASSES>\n  </library>\n</component>\n");
        // This must run before the edit below, because it creates the build.gradle that is then
        // read and rewritten.
        ImportedProject.write(projectDir, "global");
        Path buildGradle = projectDir.resolve("build.gradle");
        // String.replace inserts ADDON on its own indented line after every line ending in
        // $cubaVersion"); if no line matches, the file is silently left without the add-on.
        Files.writeString(buildGradle, Files.readString(buildGradle).replace("$cubaVersion\")\n", "$cubaVersion\")\n    " + ADDON + "\n"));
        // The project is opened only after all its files are written.
        PluginHost host = ImportedProject.open(projectDir, root);
        MockApplication application = host.getApplicationEnvironment().getApplication();
        ((DefaultPicoContainer) application.getPicoContainer()).unregisterComponent(MarketplaceDescriptorsProvider.class.getName());
        application.registerService(MarketplaceDescriptorsProvider.class, new FileDescriptorsProvider());
        return host;
    }

    /** The add-ons dialog that the declared action shows, run on the Swing thread as the IDE runs it from its menu. */
    private static JDialog showDialog(PluginHost host, CompletableFuture<Boolean> shown) throws Exception {
        // Snapshot of the windows open before the action runs; shownDialog compares against it to
        // pick out the dialog that appears afterwards.
        List<Window> before = List.of(Window.getWindows());
        // invokeLater is used because the action only returns once its dialog closes, and the test
        // thread must stay free to drive that dialog.
        SwingUtilities.invokeLater(() -> {
            try {
                // The action id, a null second argument and -1 are passed as they stand; the
                // returned boolean completes the future.
                shown.complete(host.runAction("installedAddonsAction", null, -1));
            } catch (Throwable e) {
                // Any failure, assertion errors included, is carried to the test thread through
                // the future instead of being lost on the event thread.
                shown.completeExceptionally(e);
            }
        });
        // May be null; callers assert on it.
        return shownDialog(before);
    }

    @Test
    void installsAFreeAddonIntoTheBuildScript() throws Exception {
        // Skips rather than fails when there is no display, since a JDialog cannot be shown
        // headless.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        PluginHost host = openProject();
        CompletableFuture<Boolean> shown = new CompletableFuture<>();
        JDialog dialog = showDialog(host, shown);
        assertNotNull(dialog, "no add-ons dialog shown");
        // Polls for up to about 20 seconds instead of looking the label up once, and accepts the
        // label only while it is showing.
        assertNotNull(waitForLabel(dialog, "Demo add-on"), "the installed add-on is not listed");

        // The Marketplace tab is a JLabel, so it is switched by delivering a synthetic click
        // straight to its mouse listeners on the event thread.
        SwingUtilities.invokeAndWait(() -> click(findLabel(dialog, "Marketplace")));
        assertNotNull(waitForLabel(dialog, "Other add-on"), "the free add-on is not offered");
        // Only an enabled button with the exact text Install qualifies.
        SwingUtilities.invokeAndWait(() -> {
            JButton install = findWhere(dialog.getContentPane(), JButton.class,
                    button -> button.isEnabled() && "Install".equals(button.getText()));
            assertNotNull(install, "the free add-on offers no install");
            install.doClick();
        });
        // the dialog's OK button asks to confirm the queued install; Continue applies it
        List<Window> withDialog = List.of(Window.getWindows());
        // The click is posted with invokeLater because it opens a confirmation, and shownDialog
        // finds that confirmation against the snapshot taken just before.
        SwingUtilities.invokeLater(() -> find(dialog.getRootPane(), JButton.class, "Apply").doClick());
        JDialog confirm = shownDialog(withDialog);
        assertNotNull(confirm, "the install is not asked to confirm");
        // Continue is matched by the platform's bundle text rather than by a literal.
        SwingUtilities.invokeAndWait(() -> find(confirm.getRootPane(), JButton.class, CommonBundle.getContinueButtonText()).doClick());
        // The action's result is read only after Continue, so build.gradle is checked after the
        // dialog has closed.
        assertTrue(shown.get(30, TimeUnit.SECONDS));

        // Reads the file's text from its PSI inside a read action, as PSI access requires, rather
        // than from disk.
        String buildGradle = ReadAction.compute(() ->
                PsiManager.getInstance(host.getProject()).findFile(host.findFile("build.gradle")).getText());
        // The new add-on is written with single quotes while ADDON keeps double quotes, so both
        // checks together show that a line was added and the old one kept.
        assertTrue(buildGradle.contains("appComponent('com.demo.other:other-global:2.0.0')"), buildGradle);
        assertTrue(buildGradle.contains(ADDON), buildGradle);
    }

    @Test
    void listsTheInstalledAddonAndRefusesACommercialOneWithoutSubscription() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        PluginHost host = openProject();
        StudioProject studioProject = StudioProject.getInstance(host.getProject());
        // A copy is taken before the dialog opens, so the final comparison is against a snapshot
        // and not against a list that could change in place.
        List<BaseProject> installed = new ArrayList<>(studioProject.getOwnBaseProjects());
        CompletableFuture<Boolean> shown = new CompletableFuture<>();
        JDialog dialog = showDialog(host, shown);
        assertNotNull(dialog, "no add-ons dialog shown");
        assertNotNull(waitForLabel(dialog, "Demo add-on"), "the installed add-on is not listed");
        // Looked up once without polling, since the row's name label was already found showing.
        assertNotNull(findLabel(dialog, "v1.1.0"), "the installed add-on's version is not shown");

        SwingUtilities.invokeAndWait(() -> click(findLabel(dialog, "Marketplace")));
        assertNotNull(waitForLabel(dialog, "Premium add-on"), "the commercial add-on is not offered");
        AtomicReference<JButton> tryButton = new AtomicReference<>();
        // The lookup runs on the event thread and hands its result out through an AtomicReference,
        // because a lambda cannot assign a local variable.
        SwingUtilities.invokeAndWait(() -> tryButton.set(find(dialog.getContentPane(), JButton.class, "Try")));
        assertNotNull(tryButton.get(), "no sign-in to try the commercial add-on");
        assertNull(find(dialog.getContentPane(), JButton.class, "Buy"));

        List<Window> withDialog = List.of(Window.getWindows());
        // Posted with invokeLater because the click opens the sign-in prompt, which the test must
        // then drive.
        SwingUtilities.invokeLater(() -> tryButton.get().doClick());
        JDialog signIn = shownDialog(withDialog);
        assertNotNull(signIn, "no sign-in prompt shown");
        // the account client refuses the sign-in (the store's client credentials are not held) and says so, and the
        // add-on's sign-in is told the error too, so no trial install follows
        List<Window> withSignIn = List.of(Window.getWindows());
        // The prompt's button is matched with null text instead of by a caption.
        SwingUtilities.invokeLater(() -> find(signIn.getRootPane(), JButton.class, null).doClick());
        JDialog first = shownDialog(withSignIn);
        assertNotNull(first, "nothing follows the sign-in");
        // The first error stays open, so it joins the snapshot; otherwise shownDialog could return
        // it again instead of the second.
        List<Window> withFirst = new ArrayList<>(withSignIn);
        withFirst.add(first);
        JDialog second = shownDialog(withFirst);
        assertNotNull(second, "the refused login is not told to the add-on's sign-in");
        // Both errors must carry the same title and a message containing the same refusal text.
        for (JDialog error : List.of(first, second)) {
            assertEquals("Login Error", error.getTitle());
            assertNotNull(findLabelContaining(error, "client credentials are not held"));
        }
        List<Window> withBoth = new ArrayList<>(withFirst);
        withBoth.add(second);
        // Closes the errors in reverse order, the later and upper one first, each posted with
        // invokeLater.
        for (JDialog error : List.of(second, first)) {
            SwingUtilities.invokeLater(() -> find(error.getRootPane(), JButton.class, "OK").doClick());
        }
        // The snapshot holds both errors, so neither is mistaken for a dialog that appears after
        // them.
        assertNull(shownDialog(withBoth), "a trial install follows the refused login");
        assertFalse(AccountService.getInstance().isLoggedIn());

        // nothing was queued: Apply stays disabled and the project keeps its one add-on
        AtomicReference<JButton> apply = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> apply.set(find(dialog.getRootPane(), JButton.class, "Apply")));
        // A disabled Apply shows that the dialog holds no queued change.
        assertFalse(apply.get().isEnabled());
        // Cancel is handled fully before invokeAndWait returns, and the action's future can
        // complete after that.
        SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), JButton.class, "Cancel").doClick());
        assertTrue(shown.get(30, TimeUnit.SECONDS));
        // List equality with the earlier copy shows that no base project was added or removed.
        assertEquals(installed, studioProject.getOwnBaseProjects());
    }

    /**
     * Calls each registered mouse listener directly with one MOUSE_CLICKED event at (1, 1), click
     * count 1, no modifiers and no popup trigger. Only mouseClicked is called, so listeners that
     * react only to press or release see nothing.
     */
    private static void click(Component component) {
        MouseEvent event = new MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false);
        for (MouseListener listener : component.getMouseListeners()) {
            listener.mouseClicked(event);
        }
    }

    /**
     * Up to 200 tries with 100 ms sleeps, about 20 seconds; each try searches on the event thread
     * and returns null on timeout.
     */
    private static JLabel waitForLabel(JDialog dialog, String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            AtomicReference<JLabel> label = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> label.set(findLabel(dialog, text)));
            if (label.get() != null && label.get().isShowing()) {
                return label.get();
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static JLabel findLabel(Container container, String text) {
        return findLabel(container, text, false);
    }

    private static JLabel findLabelContaining(Container container, String text) {
        return findLabel(container, text, true);
    }

    /**
     * Depth-first search that returns the first JLabel whose non-null text equals text, or
     * contains it when part is true. A JLabel that does not match is still searched as a
     * Container.
     */
    private static JLabel findLabel(Container container, String text, boolean part) {
        for (Component child : container.getComponents()) {
            if (child instanceof JLabel && ((JLabel) child).getText() != null
                    && (part ? ((JLabel) child).getText().contains(text) : ((JLabel) child).getText().equals(text))) {
                return (JLabel) child;
            }
            if (child instanceof Container) {
                JLabel found = findLabel((Container) child, text, part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
