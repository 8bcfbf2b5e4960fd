/*
 * Writes an enum that implements a generic id interface and opens the designer tab on it from the
 * Swing thread. It checks the table's rows, then edits one id cell and reads the class's PSI text
 * for the change. Creating the editor and editing the cell both go through invokeAndWait, so they
 * run on the Swing thread and finish before the test goes on. The PSI text is read inside a read
 * action. The test is skipped when no display is available.
 */
package com.telsaria.studio.intellij.ui.enumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The enumeration's designer tab (EnumEditorProvider, declared in plugin.xml) opens on an enumeration class: its
 * table lists the enumeration's values and ids, and an id edited in the table is written back into the class.
 */
@Tag("ide")
@Tag("display")
class EnumEditorTest {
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
    void theTabListsTheValuesAndWritesAnEditedIdBack() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the designer needs a display");
        // Only the interface the enum implements is written; because getId returns T, the ids of
        // Status are Strings.
        write("com/telsaria/chile/core/datatypes/impl/EnumClass.java",
                "package com.telsaria.chile.core.datatypes.impl;\n\npublic interface EnumClass<T> {\n    T getId();\n}\n");
        write("com/demo/entity/Status.java", "package com.demo.entity;\n\n"
                + "import com.telsaria.chile.core.datatypes.impl.EnumClass;\n\n"
                + "public enum Status implements EnumClass<String> {\n"
                + "    NEW(\"N\"),\n    DONE(\"D\");\n\n"
                + "    private String id;\n\n"
                + "    Status(String value) {\n        this.id = value;\n    }\n\n"
                + "    public String getId() {\n        return id;\n    }\n}\n");
        PluginHost host = new PluginHost(projectDir, root);

        // A one-element array lets the lambda running on the Swing thread hand the editor back to
        // the test thread.
        FileEditor[] editor = new FileEditor[1];
        SwingUtilities.invokeAndWait(() -> editor[0] = new EnumEditorProvider().createEditor(host.getProject(),
                host.findFile("com/demo/entity/Status.java")));
        Disposer.register(root, editor[0]);

        // The cast assumes the editor's preferred focus component is its table.
        JTable table = (JTable) editor[0].getPreferredFocusedComponent();
        List<Object> rows = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            // Column 0 holds the value's name and column 1 its id, so the first row reads as
            // NEW=N.
            rows.add(table.getValueAt(row, 0) + "=" + table.getValueAt(row, 1));
        }
        assertEquals(List.of("NEW=N", "DONE=D"), rows);

        // Row 1, column 1 is the id of DONE; setting it through the model, as a cell edit would,
        // changes D to X.
        SwingUtilities.invokeAndWait(() -> table.getModel().setValueAt("X", 1, 1));
        String text = ReadAction.compute(() -> PsiManager.getInstance(host.getProject())
                .findFile(host.findFile("com/demo/entity/Status.java")).getText());
        // The constructor argument in the class text follows the edited id.
        assertTrue(text.contains("DONE(\"X\")"), text);
    }
}
