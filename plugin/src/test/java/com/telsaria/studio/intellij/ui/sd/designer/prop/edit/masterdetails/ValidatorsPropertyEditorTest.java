package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.ValidatorModel.ValidatorsType;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The validators editor of a designer component: a row added and left as a custom validator goes into the
 * built value as a custom validator, which is written as a validator tag of its own.
 */
@Tag("ide")
class ValidatorsPropertyEditorTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void aNewRowLeftAsCustomValidatorIsBuiltAsACustomValidator() throws Exception {
        Files.write(projectDir.resolve("settings.gradle"), "rootProject.name = 'demo'\n".getBytes(StandardCharsets.UTF_8));
        Project project = new PluginHost(projectDir, root).getProject();

        AtomicReference<ValueModel> built = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            ValidatorsPropertyEditor editor = new ValidatorsPropertyEditor(project, ValidatorsType.CONSTRAINT_VALIDATOR_TYPE);
            editor.model.addRow(editor.createNewItem());
            built.set(editor.buildValue());
            editor.close(0);
        });

        assertEquals(ValidatorsValue.CustomValidatorElement.class, built.get().getChildren().get(0).getClass(),
                "the element of the new row");
    }
}
