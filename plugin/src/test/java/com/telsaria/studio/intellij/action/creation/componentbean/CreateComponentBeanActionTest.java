/*
 * Creates the core module's package folder and writes the build of a global and a core module. It
 * adds a metadata.xml giving the root package and namespace, then opens and imports the project
 * through the host. The action runs on a background thread while the test thread finds its new
 * dialog and clicks OK on the event thread. The test then waits for the action's result and reads
 * the created class through PSI inside read actions.
 */
package com.telsaria.studio.intellij.action.creation.componentbean;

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

import java.awt.Component;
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that creates a component bean, run by the host on a project folder with a core module that
 * it has imported (hold /tmp/hsql9010.lock): its dialog shows (under a display, such as Xvfb's), its proposed class is accepted with OK, and the bean
 * class is created from its file template, a Spring component named after the project's namespace.
 */
@Tag("ide")
@Tag("display")
class CreateComponentBeanActionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void createsTheBeanClassProposedInItsDialog() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // The package folder exists on disk before import, so the action can be run on it as its
        // target.
        Files.createDirectories(projectDir.resolve("modules/core/src/com/demo/core"));
        ImportedProject.write(projectDir, "global", "core");
        // the namespace, as the new-project templates write it
        Files.writeString(projectDir.resolve("modules/global/src/metadata.xml"), "<metadata xmlns=\"http://schemas.telsaria.com/cuba/metadata.xsd\">\n"
                + "    <metadata-model root-package=\"com.demo\" namespace=\"demo\"/>\n</metadata>\n");
        // Opened only after metadata.xml is written, so the import sees the namespace.
        PluginHost host = ImportedProject.open(projectDir, root);

        // Snapshot of the windows already open, so shownDialog can pick out the one the action
        // adds.
        List<Window> before = List.of(Window.getWindows());
        // runAction is kept off the test thread, because that thread still has to find the dialog
        // and press its button while the action waits on it.
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("CreateComponentBeanAction", "modules/core/src/com/demo/core", -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        // Swing components are touched only on the event dispatch thread; OK accepts the class the
        // dialog proposes unchanged.
        SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), AbstractButton.class, "OK").doClick());
        // The timeout turns an action that never finishes into a failure instead of a hang.
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        // PSI is read inside a read action; with all scope, the class is found whichever module
        // holds it.
        PsiClass bean = ReadAction.compute(() -> JavaPsiFacade.getInstance(host.getProject())
                .findClass("com.demo.core.NewBean", GlobalSearchScope.allScope(host.getProject())));
        assertNotNull(bean);
        // The first annotation must refer to the class's own NAME constant.
        assertEquals("@Component(NewBean.NAME)", ReadAction.compute(() -> bean.getModifierList().getAnnotations()[0].getText()));
        // Worked example: namespace demo from metadata.xml, an underscore and the class name
        // NewBean give "demo_NewBean". The initializer's text includes the quotes.
        assertEquals("\"demo_NewBean\"",
                ReadAction.compute(() -> bean.findFieldByName("NAME", false).getInitializer().getText()));
        // The file lands in the selected package folder of the core module.
        assertEquals(projectDir.resolve("modules/core/src/com/demo/core/NewBean.java").toString(),
                bean.getContainingFile().getVirtualFile().getPath());
    }
}
