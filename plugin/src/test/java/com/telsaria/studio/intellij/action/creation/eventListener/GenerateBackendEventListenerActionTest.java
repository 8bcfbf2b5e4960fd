package com.telsaria.studio.intellij.action.creation.eventListener;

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
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that subscribes to a backend event, run by the host with a core module's package folder
 * selected: its wizard shows (under a display, such as Xvfb's); with the core module and application lifecycle
 * events chosen on its first step, Next and then Finish on its second step create the application lifecycle
 * listener bean from its file template in the core module's listener package under the project's root package.
 */
@Tag("ide")
@Tag("display")
class GenerateBackendEventListenerActionTest {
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

    private PsiClass findClass(PluginHost host, String name) {
        return ReadAction.compute(() -> JavaPsiFacade.getInstance(host.getProject())
                .findClass(name, GlobalSearchScope.allScope(host.getProject())));
    }

    @Test
    void createsTheApplicationLifecycleListener() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // the platform's Entity (it resolves in a CUBA project) and the namespace
        write("modules/global/src/com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("modules/global/src/metadata.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<metadata xmlns=\"http://schemas.telsaria.com/cuba/metadata.xsd\">\n"
                + "    <metadata-model root-package=\"com.demo\" namespace=\"demo\"/>\n</metadata>\n");
        write("modules/core/src/com/demo/core/Worker.java", "package com.demo.core;\n\npublic class Worker {\n}\n");
        ImportedProject.write(projectDir, "global", "core");
        PluginHost host = ImportedProject.open(projectDir, root);

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("GenerateBackendEventListenerAction", "modules/core/src/com/demo/core", -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() -> {
            // the host's view has no selected tree node that names the module, so it is chosen in the wizard
            find(dialog.getContentPane(), JComboBox.class, null).setSelectedItem(CubaModule.CORE);
            find(dialog.getContentPane(), AbstractButton.class, "Application Lifecycle Event").doClick();
            find(dialog.getRootPane(), AbstractButton.class, "Next").doClick();
        });
        SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), AbstractButton.class, "Finish").doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        PsiClass listener = findClass(host, "com.demo.listener.AppLifecycleEventListener");
        assertNotNull(listener);
        assertEquals(projectDir.resolve("modules/core/src/com/demo/listener/AppLifecycleEventListener.java").toString(),
                listener.getContainingFile().getVirtualFile().getPath());
        assertEquals("@Component(\"demo_AppLifecycleEventListener\")",
                ReadAction.compute(() -> listener.getModifierList().getAnnotations()[0].getText()));
        // the first of the step's events is chosen at first
        assertEquals("com.telsaria.cuba.core.sys.events.AppContextInitializedEvent", ReadAction.compute(() ->
                listener.findMethodsByName("onAppContextInitialized", false)[0].getParameterList().getParameters()[0]
                        .getTypeElement().getText()));
    }
}
