/*
 * Writes minimal annotation declarations, an annotated MBean interface, an annotated connector
 * class and a plain class as sources under the temporary folder, then opens that folder as a
 * project with PluginHost. The providers do not come from the running IDE: declaredProviders
 * builds each implementation class named in plugin.xml. The test then picks out the one of
 * CubaAnnotationsImplicitUsagesProvider type and asks it about the interface, both of its methods
 * and the two classes. The host is created under root, which tearDown disposes after each test.
 */
package com.telsaria.studio.intellij.usages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.telsaria.studio.host.PluginHost;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The implicit-usage providers plugin.xml declares tell the IDE that a JMX interface's managed
 * operations and a Vaadin connector are used although nothing in the project calls them.
 */
@Tag("ide")
class CubaAnnotationsImplicitUsagesTest {
    /**
     * JUnit creates this folder fresh for each test, and the sources are written directly under it
     * at their package paths.
     */
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Resolves the relative path against the project folder, creates any missing parent folders
     * and writes the text as UTF-8, replacing any file already there.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Parses plugin.xml from the test class path and builds each declared implementation class
     * with its no-argument constructor. A class that is missing, lacks that constructor or is not
     * a provider makes this throw.
     */
    private static List<ImplicitUsageProvider> declaredProviders() throws Exception {
        List<ImplicitUsageProvider> result = new ArrayList<>();
        try (InputStream in = CubaAnnotationsImplicitUsagesTest.class.getClassLoader().getResourceAsStream("META-INF/plugin.xml")) {
            // getElementsByTagName matches implicitUsageProvider elements at any depth, in
            // document order.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("implicitUsageProvider");
            for (int i = 0; i < nodes.getLength(); i++) {
                String cls = ((Element) nodes.item(i)).getAttribute("implementation");
                result.add((ImplicitUsageProvider) Class.forName(cls).getDeclaredConstructor().newInstance());
            }
        }
        return result;
    }

    @Test
    void managedOperationsAndConnectorsAreUsed() throws Exception {
        // The annotation types exist only as project sources, so the fully qualified names used in
        // the classes below resolve inside the project.
        write("org/springframework/jmx/export/annotation/ManagedResource.java",
                "package org.springframework.jmx.export.annotation;\n\npublic @interface ManagedResource {\n}\n");
        write("org/springframework/jmx/export/annotation/ManagedOperation.java",
                "package org.springframework.jmx.export.annotation;\n\npublic @interface ManagedOperation {\n}\n");
        write("com/vaadin/shared/ui/Connect.java", "package com.vaadin.shared.ui;\n\npublic @interface Connect {\n}\n");
        // clear carries ManagedOperation and size carries nothing, so the test can tell a marked
        // operation from an unmarked one on the same managed interface.
        write("com/demo/jmx/CacheMBean.java", "package com.demo.jmx;\n\n"
                + "@org.springframework.jmx.export.annotation.ManagedResource\n"
                + "public interface CacheMBean {\n"
                + "    @org.springframework.jmx.export.annotation.ManagedOperation\n    void clear();\n\n"
                + "    int size();\n}\n");
        write("com/demo/web/ChartConnector.java", "package com.demo.web;\n\n"
                + "@com.vaadin.shared.ui.Connect\npublic class ChartConnector {\n}\n");
        write("com/demo/web/Plain.java", "package com.demo.web;\n\npublic class Plain {\n}\n");
        PluginHost host = new PluginHost(projectDir, root);
        List<ImplicitUsageProvider> providers = declaredProviders();
        // orElseThrow fails with NoSuchElementException if plugin.xml declares no such provider.
        ImplicitUsageProvider annotations = providers.stream()
                .filter(p -> p instanceof CubaAnnotationsImplicitUsagesProvider).findFirst().orElseThrow();

        PsiClass mbean = host.findClass("com.demo.jmx.CacheMBean");
        assertTrue(annotations.isImplicitUsage(mbean), "a managed resource interface");
        assertTrue(annotations.isImplicitUsage(mbean.findMethodsByName("clear", false)[0]));
        // The interface's annotation alone does not make every method used, so size must stay
        // unused.
        assertFalse(annotations.isImplicitUsage(mbean.findMethodsByName("size", false)[0]));
        assertTrue(annotations.isImplicitUsage(host.findClass("com.demo.web.ChartConnector")));
        assertFalse(annotations.isImplicitUsage(host.findClass("com.demo.web.Plain")));
        // Exactly one declaration is expected, so a duplicate entry in plugin.xml fails here.
        assertEquals(1, providers.stream().filter(p -> p instanceof CubaAnnotationsImplicitUsagesProvider).count());
    }
}
