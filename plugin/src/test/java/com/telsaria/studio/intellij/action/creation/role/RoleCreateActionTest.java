/*
 * Checks the role action from start to end: the test writes stub platform types and opens the
 * project, starts the action on a pool thread, and waits for its dialog. It then types the role
 * name and presses OK on the Swing event thread, and waits up to 30 seconds. The created class is
 * then inspected through PSI. The typed name Manager must produce the class ManagerRole, which
 * CubaRoles recognises as a role and whose RolePsi name reads back as Manager.
 */
package com.telsaria.studio.intellij.action.creation.role;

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
import com.telsaria.studio.backend.role.RolePsi;
import com.telsaria.studio.backend.util.CubaRoles;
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
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that creates a role, run by the host on a project folder of a 7.2 platform with a core module
 * that it has imported (hold /tmp/hsql9010.lock): its dialog shows (under a display, such as Xvfb's), the role name typed into it is accepted with OK, and a role
 * class named after it is created in the selected package of the core module.
 */
@Tag("ide")
@Tag("display")
class RoleCreateActionTest {
    /**
     * JUnit creates a new folder per test and removes it afterwards.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent disposable for the opened project, freed after each test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Writes a UTF-8 file under the project, creating its missing parent folders first, so a file
     * can be placed at any depth in one call.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void createsTheRoleNamedInItsDialog() throws Exception {
        // The dialog needs Swing, so without a display the test is skipped rather than failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // the platform's role base class and annotation, which the created role uses
        write("modules/global/src/com/telsaria/cuba/security/app/role/AnnotatedRoleDefinition.java",
                "package com.telsaria.cuba.security.app.role;\n\npublic class AnnotatedRoleDefinition {\n}\n");
        // The annotation has a name element because the generated role records its role name
        // there, which RolePsi reads back at the end.
        write("modules/global/src/com/telsaria/cuba/security/app/role/annotation/Role.java",
                "package com.telsaria.cuba.security.app.role.annotation;\n\npublic @interface Role {\n    String name();\n}\n");
        // The selected package folder has to exist before the import for runAction to find it.
        Files.createDirectories(projectDir.resolve("modules/core/src/com/demo"));
        ImportedProject.write(projectDir, "global", "core");
        // The stubs are written before this import, so they are part of the global module's
        // sources when the project opens.
        PluginHost host = ImportedProject.open(projectDir, root);

        // Snapshot of the open windows, the baseline for spotting the action's dialog.
        List<Window> before = List.of(Window.getWindows());
        // runAction runs on a pool thread, so this thread can drive the dialog meanwhile.
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("RoleCreateAction", "modules/core/src/com/demo", -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() -> {
            // Both the typed name and the click happen on the event thread, and invokeAndWait
            // returns only after both.
            find(dialog.getContentPane(), JTextComponent.class, null).setText("Manager");
            find(dialog.getRootPane(), AbstractButton.class, "OK").doClick();
        });
        // Waits at most 30 seconds for the action's result and requires it to be true.
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        // The class name is the typed Manager plus the Role suffix, in the package of the selected
        // folder.
        PsiClass created = ReadAction.compute(() -> JavaPsiFacade.getInstance(host.getProject())
                .findClass("com.demo.ManagerRole", GlobalSearchScope.allScope(host.getProject())));
        assertNotNull(created);
        assertEquals(projectDir.resolve("modules/core/src/com/demo/ManagerRole.java").toString(),
                created.getContainingFile().getVirtualFile().getPath());
        // CubaRoles.isRole reads PSI, so it is called inside a read action like every other PSI
        // access here.
        assertTrue(ReadAction.compute(() -> CubaRoles.isRole(created)));
        // The role name comes from the created class's PSI and must equal the typed name without
        // the Role suffix.
        assertEquals("Manager", ReadAction.compute(() -> RolePsi.Companion.getInstance(created).getName()));
    }
}
