/*
 * Runs the commercial add-on install directly against an AddonsDialogController, without the
 * add-ons dialog, on a project imported with only the global module and the marketplace read
 * through FileDescriptorsProvider. The controller must load its descriptors before the premium
 * descriptor can be looked up. The install call runs on the Swing thread while the test thread
 * drives the licence-key dialog and the error that follows. HTTPS proxy properties set during the
 * test are cleared in tearDown. The test then checks that nothing was queued and that the
 * project's base projects and build.gradle are unchanged.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.mock.MockApplication;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.pico.DefaultPicoContainer;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.appcomponents.AddonsDialogController;
import com.telsaria.studio.intellij.appcomponents.FileDescriptorsProvider;
import com.telsaria.studio.intellij.appcomponents.MarketplaceDescriptorsProvider;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The install of a commercial add-on as the add-ons dialog's Install button runs it (installCommercialAddon over
 * the dialog's controller, the marketplace read from the test's available_app_components.json), on a project whose
 * repositories do not hold the add-on: no subscription is held (the licence client's stand-in has no sid), so the
 * install dialog asks for a licence key; an entered key is refused (the premium repository does not answer), so
 * nothing is queued for install and build.gradle stays as written (under a display, such as Xvfb's).
 */
@Tag("ide")
@Tag("display")
class CommercialAddonInstallationTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
        // The proxy settings are JVM-wide system properties, so they are cleared here to keep them
        // from reaching later tests.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    void asksForALicenceKeyAndRefusesItWithoutSubscription() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        ImportedProject.write(projectDir, "global");
        // The build script text is captured before the project is opened, for a
        // character-for-character comparison at the end.
        String buildGradle = Files.readString(projectDir.resolve("build.gradle"));
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();
        MockApplication application = host.getApplicationEnvironment().getApplication();
        ((DefaultPicoContainer) application.getPicoContainer()).unregisterComponent(MarketplaceDescriptorsProvider.class.getName());
        application.registerService(MarketplaceDescriptorsProvider.class, new FileDescriptorsProvider());
        StudioProject studioProject = StudioProject.getInstance(project);
        // A copy is taken, so the final comparison does not run against a list that could change
        // in place.
        List<BaseProject> baseProjects = new ArrayList<>(studioProject.getOwnBaseProjects());
        AddonsDialogController controller = new AddonsDialogController(project);
        // Descriptors must be loaded before the map is read; if premium-addon were absent, get
        // would return null and isCommercial would throw.
        controller.runWithLoadedAddonDescriptors(null);
        MarketplaceAppComponentDescriptor premium = controller.getAvailableMarketplaceComponentsMap(null).get("premium-addon");
        assertTrue(premium.isCommercial());
        // the premium repository is asked through a proxy on a closed local port, so no request leaves the machine
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("https.proxyHost", "127.0.0.1");

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Void> installed = new CompletableFuture<>();
        // invokeLater is used because installCommercialAddon returns only after its dialog closes,
        // and the test thread must stay free to drive that dialog.
        SwingUtilities.invokeLater(() -> {
            try {
                AddonsInstallationHandlerAdapterKt.installCommercialAddon(controller, premium);
                installed.complete(null);
            } catch (Throwable e) {
                installed.completeExceptionally(e);
            }
        });
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no install dialog shown");
        assertEquals("Install Commercial Add-On", dialog.getTitle());
        JBTextField keyField = find(dialog.getContentPane(), JBTextField.class, null);
        JButton install = find(dialog.getContentPane(), JButton.class, "Install");
        // Install starts disabled while the key field is empty.
        assertFalse(install.isEnabled(), "Install is enabled without a key");

        // The text is set on the event thread, and Install is then expected to be enabled.
        SwingUtilities.invokeAndWait(() -> keyField.setText("123456789012-ABCDEFGHIJKL"));
        assertTrue(install.isEnabled());
        List<Window> withDialog = List.of(Window.getWindows());
        // Posted with invokeLater because the refusal opens an error dialog, which the test must
        // then find and close.
        SwingUtilities.invokeLater(install::doClick);
        JDialog error = shownDialog(withDialog);
        assertNotNull(error, "the refused key is not told");
        assertEquals("Add-On Installation Error", error.getTitle());
        // The error's button is matched with null text; closing it must leave the install dialog
        // open.
        SwingUtilities.invokeAndWait(() -> find(error.getRootPane(), JButton.class, null).doClick());
        assertTrue(dialog.isShowing(), "the install dialog closed");
        SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), JButton.class, "Cancel").doClick());
        // Returns once installCommercialAddon has finished after Cancel, and rethrows any failure
        // from the event thread.
        installed.get(30, TimeUnit.SECONDS);

        // No change in the controller, the same base projects and identical build.gradle text on
        // disk together show that a refused key neither queues nor writes anything.
        assertFalse(controller.hasChanges(), "the add-on was queued for install");
        assertEquals(baseProjects, studioProject.getOwnBaseProjects());
        assertEquals(buildGradle, Files.readString(projectDir.resolve("build.gradle")));
    }
}
