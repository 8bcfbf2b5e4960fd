package com.telsaria.studio.intellij.refactoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiField;
import com.intellij.refactoring.rename.RenameProcessor;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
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
 * The rename processor that plugin.xml declares for the constants of the project's enumerations (enums
 * that implement the platform's EnumClass) takes the host's rename of such a constant (not of a plain
 * Java enum's) and renames it (the constant's message keys go with it where the host has a Properties
 * language; the host has none, so none is found here).
 */
@Tag("ide")
class RenameEnumConstantProcessorTest {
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
    void theEnumConstantRenameGoesThroughTheEnumConstantProcessor() throws Exception {
        // the platform's enumeration interface (the host has no libraries)
        write("com/telsaria/chile/core/datatypes/impl/EnumClass.java",
                "package com.telsaria.chile.core.datatypes.impl;\n\npublic interface EnumClass<T> {\n    T getId();\n}\n");
        write("com/demo/entity/Status.java", "package com.demo.entity;\n\n"
                + "public enum Status implements com.telsaria.chile.core.datatypes.impl.EnumClass<String> {\n"
                + "    NEW(\"N\"),\n    CLOSED(\"C\");\n\n"
                + "    private final String id;\n\n    Status(String id) {\n        this.id = id;\n    }\n\n"
                + "    public String getId() {\n        return id;\n    }\n}\n");
        write("com/demo/entity/Plain.java", "package com.demo.entity;\n\npublic enum Plain {\n    ONE\n}\n");
        PluginHost host = new PluginHost(projectDir, root);

        // the host's rename takes the processor that plugin.xml declares for enumeration constants only
        assertTrue(RenamePsiElementProcessor.forElement(host.findClass("com.demo.entity.Status")
                .findFieldByName("NEW", false)) instanceof RenameEnumConstantProcessor);
        assertFalse(RenamePsiElementProcessor.forElement(host.findClass("com.demo.entity.Plain")
                .findFieldByName("ONE", false)) instanceof RenameEnumConstantProcessor);

        // the rename edits a copy of the class (the host's project files are read-only)
        PsiClass edited = host.findClassToEdit("com.demo.entity.Status");
        new RenameProcessor(host.getProject(), edited.findFieldByName("NEW", false), "OPEN").run();

        assertEquals(List.of("OPEN", "CLOSED"), Arrays.stream(edited.getFields()).filter(f -> f instanceof PsiEnumConstant)
                .map(PsiField::getName).collect(Collectors.toList()));
        assertTrue(edited.getText().contains("OPEN(\"N\")"));
    }
}
