/*
 * Writes one Java class annotated @Entity and opens the folder through PluginHost before each
 * test. The tests check three things about language services. Kotlin's CubaSmartPointerFactory
 * must be a KotlinAsJavaSupportSmartPointerFactory, and the same instance on a second lookup. Java
 * must have no factory. A pointer made for the Java class must give back that very PsiClass.
 */
package com.telsaria.studio.backend.multilanguage;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.telsaria.studio.backend.CubaSmartPointerFactory;
import com.telsaria.studio.backend.KotlinAsJavaSupportSmartPointerFactory;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.kotlin.idea.KotlinLanguage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's project component LanguageServiceManager, created by the host example from
 * plugin.xml, hands out the language services that plugin.xml declares on the cubaLanguageService
 * extension point: the smart pointer factory of Kotlin classes.
 */
@Tag("ide")
class LanguageServiceManagerTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();
    /**
     * Set again before each test. Each test gets a host over a fresh temporary folder.
     */
    private PluginHost host;

    @BeforeEach
    void openProject() throws Exception {
        Path file = projectDir.resolve("com/demo/entity/Customer.java");
        Files.createDirectories(file.getParent());
        // The class only needs to exist for findClass. javax.persistence.Entity is imported but
        // not written to the folder.
        Files.write(file, ("package com.demo.entity;\n\nimport javax.persistence.Entity;\n\n"
                + "@Entity(name = \"demo_Customer\")\npublic class Customer {\n}\n").getBytes(StandardCharsets.UTF_8));
        host = new PluginHost(projectDir, root);
    }

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void handsOutTheServiceDeclaredForALanguageOnce() {
        LanguageServiceManager manager = LanguageServiceManager.getInstance(host.getProject());

        CubaSmartPointerFactory factory = manager.getService(KotlinLanguage.INSTANCE, CubaSmartPointerFactory.class);
        assertInstanceOf(KotlinAsJavaSupportSmartPointerFactory.class, factory);
        // A second lookup for the same language and type must return the very same instance, not a
        // new one.
        assertSame(factory, manager.getService(KotlinLanguage.INSTANCE, CubaSmartPointerFactory.class));
    }

    @Test
    void aLanguageWithoutADeclaredServiceHasNone() {
        // No factory is declared for Java, so the lookup gives null.
        assertNull(LanguageServiceManager.getInstance(host.getProject())
                .getService(JavaLanguage.INSTANCE, CubaSmartPointerFactory.class));
    }

    @Test
    void aJavaEntityGetsAPlainSmartPointer() {
        PsiClass customer = host.findClass("com.demo.entity.Customer");

        // For a Java class, createPointer must give back the same PsiClass object, not an equal
        // copy.
        assertSame(customer, CubaSmartPointerFactory.Companion.createPointer(customer).getElement());
    }
}
