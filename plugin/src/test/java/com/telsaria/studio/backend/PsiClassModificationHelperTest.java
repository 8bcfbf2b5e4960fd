/*
 * Before each test, writes a Customer class implementing java.io.Serializable and two interfaces
 * without members into a temporary folder, opens it in a PluginHost, and fetches the project's
 * PsiClassModificationHelper. Each test edits Customer's PSI through inWriteAction and reads the
 * implements list back as qualified names through implemented. The tests check that an add
 * appends, that a repeated add returns false and leaves the list unchanged, and that removal by a
 * simple name leaves the list untouched.
 */
package com.telsaria.studio.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's project service PsiClassModificationHelper, created by the host example from
 * plugin.xml over a project folder with a JPA entity, edits the entity's implements list.
 */
@Tag("ide")
class PsiClassModificationHelperTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();
    private PluginHost host;
    private PsiClassModificationHelper helper;

    @BeforeEach
    void openProject() throws Exception {
        // Customer starts with exactly one implemented interface, java.io.Serializable, and every
        // test compares against that starting list.
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "import javax.persistence.Entity;\n\n"
                + "@Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements java.io.Serializable {\n}\n");
        write("com/demo/entity/HasName.java", "package com.demo.entity;\n\npublic interface HasName {\n}\n");
        write("com/demo/entity/HasCode.java", "package com.demo.entity;\n\npublic interface HasCode {\n}\n");
        host = new PluginHost(projectDir, root);
        helper = PsiClassModificationHelper.getInstance(host.getProject());
    }

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs edit in a write action and returns its result. A lambda cannot assign an outer local,
     * so the value travels through a one-element list that is read after runWriteAction returns.
     */
    private static <T> T inWriteAction(Supplier<T> edit) {
        List<T> result = new java.util.ArrayList<>();
        ApplicationManager.getApplication().runWriteAction(() -> {
            result.add(edit.get());
        });
        return result.get(0);
    }

    /**
     * Returns the qualified names of the implements references in source order, for example
     * [java.io.Serializable] before any edit.
     */
    private static List<String> implemented(PsiClass psiClass) {
        return Arrays.stream(psiClass.getImplementsList().getReferenceElements())
                .map(PsiJavaCodeReferenceElement::getQualifiedName).collect(Collectors.toList());
    }

    @Test
    void addsAndRemovesAnInterfaceOfAnEntity() {
        PsiClass customer = host.findClassToEdit("com.demo.entity.Customer");

        // addInterface returns true when it adds, and it appends after the existing reference, so
        // Serializable stays first and HasName comes second.
        assertTrue(inWriteAction(() -> helper.addInterface(customer, "com.demo.entity.HasName")));
        assertEquals(List.of("java.io.Serializable", "com.demo.entity.HasName"), implemented(customer));

        // Removing Serializable leaves the other reference in place, so the list becomes just
        // HasName.
        assertTrue(inWriteAction(() -> helper.removeInterface(customer, "java.io.Serializable")));
        assertEquals(List.of("com.demo.entity.HasName"), implemented(customer));
    }

    @Test
    void anInterfaceListedAlreadyIsNotAddedAgain() {
        PsiClass customer = host.findClassToEdit("com.demo.entity.Customer");

        // Serializable is already listed, so addInterface returns false and the list keeps its one
        // entry.
        assertFalse(inWriteAction(() -> helper.addInterface(customer, "java.io.Serializable")));
        assertEquals(List.of("java.io.Serializable"), implemented(customer));
    }

    @Test
    void removalMatchesOnlyTheQualifiedName() {
        // removeInterface matches on qualified names, so the simple name Serializable finds no
        // reference to remove.
        PsiClass customer = host.findClassToEdit("com.demo.entity.Customer");

        // no reference matched: still true, and the list is left as it was
        assertTrue(inWriteAction(() -> helper.removeInterface(customer, "Serializable")));
        assertEquals(List.of("java.io.Serializable"), implemented(customer));
    }
}
