package com.telsaria.studio.intellij.action.customdb;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.findWhere;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.model.dbtype.CustomDbType;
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
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action generateCustomDb, run by the host on a project folder with a core module: the type id and
 * name typed into its dialog (under a display, such as Xvfb's) are accepted with OK, the type's properties, DDL
 * generator and the generator's delegate are written into the core module from the studio's templates, and
 * CustomDbLoader reads the new type back.
 */
@Tag("ide")
@Tag("display")
class GenerateCustomDbActionTest {
    static final String DB = "modules/core/src/com/telsaria/studio/db/my_db/";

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
    void writesTheTypeNamedInItsDialogAndReadsItBack() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        ImportedProject.write(projectDir, "global", "core");
        PluginHost host = ImportedProject.open(projectDir, root);

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("generateCustomDb", null, -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() -> {
            // the id field, then the name field, as the dialog lays them out
            find(dialog.getContentPane(), JTextField.class, null).setText("my_db");
            findWhere(dialog.getContentPane(), JTextField.class, f -> f.getText().isEmpty()).setText("My database");
            find(dialog.getRootPane(), AbstractButton.class, "OK").doClick();
        });
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        assertTrue(Files.exists(projectDir.resolve(DB + "MyDbDbProperties.groovy")));
        assertTrue(Files.exists(projectDir.resolve(DB + "MyDbDdlGenerator.groovy")));
        assertTrue(Files.readString(projectDir.resolve(DB + "DdlGeneratorDelegate.groovy"))
                .startsWith("package com.telsaria.studio.db.my_db\n"));
        CustomDbLoader loader = CustomDbLoader.getInstance(host.getProject());
        CustomDbType type = loader.getCustomTypes().stream()
                .filter(t -> "my_db".equals(t.getCubaDbmsId())).findFirst().orElse(null);
        assertNotNull(type, "the type is read back");
        assertEquals("My database", type.getCaption());
        assertNotNull(loader.getDdlGenerator("my_db"));
    }
}
