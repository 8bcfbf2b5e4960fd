package com.telsaria.studio.intellij.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Editor actions run as README's action command runs them on a copy of the example project, with a file and an
 * offset selected: the host opens the file's editor there, as the IDE gives the editor of the file open at the caret.
 */
@Tag("ide")
class ExampleEditorActionsTest {
    static final String EDIT_SCREEN = "modules/web/src/com/demo/web/customer-edit.xml";

    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /** A copy of the example project, with the files given, imported. */
    static PluginHost openExample(Path projectDir, Disposable root, String... files) throws Exception {
        ImportedProject.copyExample(projectDir);
        for (int i = 0; i < files.length; i += 2) {
            Files.createDirectories(projectDir.resolve(files[i]).getParent());
            Files.writeString(projectDir.resolve(files[i]), files[i + 1]);
        }
        return ImportedProject.open(projectDir, root);
    }

    /** The text of the editor that the action command opened. */
    static String editorText(PluginHost host) {
        return ReadAction.compute(() -> FileEditorManager.getInstance(host.getProject()).getSelectedTextEditor().getDocument().getText());
    }

    @Test
    void addsAFieldOfTheFormsEntityFromTheDeclaredLiveTemplate() throws Exception {
        PluginHost host = openExample(projectDir, root);
        String screen = Files.readString(projectDir.resolve(EDIT_SCREEN));
        String field = "<textField id=\"nameField\" property=\"name\"/>";

        assertTrue(host.runAction("AddFieldToFormAction", EDIT_SCREEN, screen.indexOf(field) + field.length()));

        // the template's field: the first of the entity's attributes that entityProperty() offers (the id that it
        // inherits from BaseUuidEntity), as its tag
        assertEquals(screen.replace(field, field + "<textField property=\"id\"/>"), editorText(host));
    }

    @Test
    void switchesFromAScreenDescriptorToItsUiController() throws Exception {
        PluginHost host = openExample(projectDir, root);

        assertTrue(host.runAction("SwitchBetweenXmlAndControllerAction", "modules/web/src/com/demo/web/customer-browse.xml", -1));

        List<String> opened = Arrays.stream(FileEditorManager.getInstance(host.getProject()).getOpenFiles())
                .map(VirtualFile::getName).collect(Collectors.toList());
        assertEquals(List.of("CustomerBrowse.java"), opened);
    }

    @Test
    void generatesNoEntityAttributeBehindTheLicenceCheck() throws Exception {
        PluginHost host = openExample(projectDir, root);
        String entity = "modules/global/src/com/demo/entity/Customer.java";

        assertFalse(host.runAction("GenerateEntityAttributeAction", entity,
                Files.readString(projectDir.resolve(entity)).indexOf("protected String name")));
    }

    @Test
    void generatesAnEventHandlerInAKotlinScreenThroughItsJavaView() throws Exception {
        String screen = "modules/web/src/com/demo/web/OrderBrowse.kt";
        PluginHost host = openExample(projectDir, root, screen,
                "package com.demo.web\n\nimport com.telsaria.cuba.gui.screen.Screen\n\nclass OrderBrowse : Screen() {\n}\n");

        // enabled, as its class's light class extends Screen; headless, its wizard answers Cancel
        assertTrue(host.runAction("KtGenerateEventAction", screen, Files.readString(projectDir.resolve(screen)).indexOf("{")));
    }
}
