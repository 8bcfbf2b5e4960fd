package com.telsaria.studio.intellij.safedelete.enum_;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiField;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessor;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegate;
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
 * The safe-delete processors that plugin.xml declares for the project's enumerations (enums that
 * implement the platform's EnumClass) take the safe delete of such an enum and of its constants, not
 * of a plain Java enum, and the host's safe delete removes the constant through them.
 */
@Tag("ide")
class EnumSafeDeleteProcessorTest {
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

    /** The declared delegates that take the element, in plugin.xml's order. */
    private static List<Class<?>> delegatesFor(PsiElement element) {
        return SafeDeleteProcessorDelegate.EP_NAME.getExtensionList().stream()
                .filter(d -> d.handlesElement(element)).map(Object::getClass).collect(Collectors.toList());
    }

    @Test
    void enumerationsAndTheirConstantsGoThroughTheEnumProcessors() throws Exception {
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
        PsiClass status = host.findClass("com.demo.entity.Status");

        assertEquals(List.of(EnumSafeDeleteProcessor.class), delegatesFor(status));
        assertEquals(List.of(EnumConstantSafeDeleteProcessor.class), delegatesFor(status.findFieldByName("NEW", false)));
        assertTrue(delegatesFor(host.findClass("com.demo.entity.Plain")).isEmpty());

        // the delete edits a copy of the class (the host's project files are read-only)
        PsiClass edited = host.findClassToEdit("com.demo.entity.Status");
        SafeDeleteProcessor.createInstance(host.getProject(), null,
                new PsiElement[]{edited.findFieldByName("CLOSED", false)}, false, false, false).run();

        assertEquals(List.of("NEW"), Arrays.stream(edited.getFields()).filter(f -> f instanceof PsiEnumConstant)
                .map(PsiField::getName).collect(Collectors.toList()));
        assertFalse(edited.getText().contains("CLOSED"));
    }
}
