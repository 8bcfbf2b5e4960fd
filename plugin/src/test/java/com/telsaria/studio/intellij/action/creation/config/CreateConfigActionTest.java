package com.telsaria.studio.intellij.action.creation.config;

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
import com.intellij.psi.PsiManager;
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
 * The declared action that creates a configuration interface, run by the host with a core module's package folder
 * selected in a project that it has imported (hold /tmp/hsql9010.lock): its dialog shows (under a display, such as
 * Xvfb's) with that module and package, the class name typed into it is accepted with OK, and the config interface is
 * created there from its file template (in a Kotlin project, from the Kotlin one).
 */
@Tag("ide")
@Tag("display")
class CreateConfigActionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /** The project of the global and core modules, opened and imported by the host as README's commands do. */
    private PluginHost openProject() throws Exception {
        Files.createDirectories(projectDir.resolve("modules/core/src/com/demo/core"));
        ImportedProject.write(projectDir, "global", "core");
        return ImportedProject.open(projectDir, root);
    }

    /** Runs the action on the core's package, with SalesConfig typed into its dialog and accepted. */
    private static void createConfig(PluginHost host) throws Exception {
        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("CreateConfigAction", "modules/core/src/com/demo/core", -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() -> {
            find(dialog.getContentPane(), JTextComponent.class, null).setText("SalesConfig");
            find(dialog.getRootPane(), AbstractButton.class, "OK").doClick();
        });
        assertTrue(performed.get(30, TimeUnit.SECONDS));
    }

    @Test
    void createsTheConfigNamedInItsDialog() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        PluginHost host = openProject();

        createConfig(host);

        PsiClass config = ReadAction.compute(() -> JavaPsiFacade.getInstance(host.getProject())
                .findClass("com.demo.core.SalesConfig", GlobalSearchScope.allScope(host.getProject())));
        assertNotNull(config);
        assertTrue(config.isInterface());
        // the source type the dialog starts with
        assertEquals("@Source(type = SourceType.DATABASE)",
                ReadAction.compute(() -> config.getModifierList().getAnnotations()[0].getText()));
        assertEquals(projectDir.resolve("modules/core/src/com/demo/core/SalesConfig.java").toString(),
                config.getContainingFile().getVirtualFile().getPath());
    }

    @Test
    void createsAKotlinConfigInAKotlinProject() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // the global module compiles with Kotlin's standard library, so the dialog's language starts as Kotlin
        ImportedProject.write(projectDir, "global", "core");
        Path build = projectDir.resolve("build.gradle");
        Files.writeString(build, Files.readString(build).replace("configure(globalModule) {\n",
                "configure(globalModule) {\n    dependencies {\n        compile('org.jetbrains.kotlin:kotlin-stdlib:1.3.41')\n    }\n"));
        PluginHost host = openProject();

        createConfig(host);

        String config = ReadAction.compute(() -> PsiManager.getInstance(host.getProject())
                .findFile(host.findFile("modules/core/src/com/demo/core/SalesConfig.kt")).getText());
        assertTrue(config.startsWith("package com.demo.core\n"), config);
        assertTrue(config.contains("@Source(type = SourceType.DATABASE)\ninterface SalesConfig : Config"), config);
    }
}
