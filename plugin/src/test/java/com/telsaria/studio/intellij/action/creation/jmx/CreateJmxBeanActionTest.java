/*
 * Checks the JMX bean action from start to end: the test writes and opens a project, starts the
 * action on a pool thread, and waits for the new dialog. It then types the interface name and
 * presses OK on the Swing event thread, and waits up to 30 seconds for the result. Both created
 * types are then looked up through the project's PSI. The bean's name is derived from the typed
 * one: CounterMBean yields the interface CounterMBean and the class Counter that implements it.
 */
package com.telsaria.studio.intellij.action.creation.jmx;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that creates a JMX bean, run by the host on a project folder with a core module that it has
 * imported (hold /tmp/hsql9010.lock): its dialog shows (under a display, such as Xvfb's), the interface name typed into it is accepted with OK, and
 * the MBean interface and the bean class that implements it are created from their file templates.
 */
@Tag("ide")
@Tag("display")
class CreateJmxBeanActionTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it after, so the project import starts
     * from nothing.
     */
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Releases the project and anything else that ImportedProject.open bound to root.
        Disposer.dispose(root);
    }

    @Test
    void createsTheMBeanInterfaceAndItsBean() throws Exception {
        // Without a display the test is skipped, not failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // The core package folder must exist before the import so that runAction can resolve it.
        Files.createDirectories(projectDir.resolve("modules/core/src/com/demo/core"));
        ImportedProject.write(projectDir, "global", "core");
        PluginHost host = ImportedProject.open(projectDir, root);

        // These are the windows open before the action, which shownDialog uses to tell the new
        // dialog apart.
        List<Window> before = List.of(Window.getWindows());
        // The action runs off this thread, so the test can drive its dialog before it returns.
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("CreateJmxBeanAction", "modules/core/src/com/demo/core", -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        // The text field and the OK button are changed on the Swing event thread, and
        // invokeAndWait waits for both.
        SwingUtilities.invokeAndWait(() -> {
            find(dialog.getContentPane(), JTextComponent.class, null).setText("CounterMBean");
            find(dialog.getRootPane(), AbstractButton.class, "OK").doClick();
        });
        // Fails with a TimeoutException if the action takes longer than 30 seconds.
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        // PSI may only be read inside a read action, and findClass returns null when no class of
        // that name exists.
        PsiClass mbean = ReadAction.compute(() -> JavaPsiFacade.getInstance(host.getProject())
                .findClass("com.demo.core.CounterMBean", GlobalSearchScope.allScope(host.getProject())));
        assertNotNull(mbean);
        assertTrue(mbean.isInterface());
        PsiClass bean = ReadAction.compute(() -> JavaPsiFacade.getInstance(host.getProject())
                .findClass("com.demo.core.Counter", GlobalSearchScope.allScope(host.getProject())));
        assertNotNull(bean);
        // The first implemented type must be the typed interface, which shows that the bean was
        // generated against it.
        assertEquals("CounterMBean", ReadAction.compute(() -> bean.getImplementsListTypes()[0].getClassName()));
        assertEquals(projectDir.resolve("modules/core/src/com/demo/core/Counter.java").toString(),
                bean.getContainingFile().getVirtualFile().getPath());
    }
}
