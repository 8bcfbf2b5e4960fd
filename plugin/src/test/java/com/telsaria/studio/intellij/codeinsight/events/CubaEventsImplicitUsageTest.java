/*
 * Writes two Java sources into a temporary folder, opens a host on it, and asks a provider loaded
 * from the plug-in's descriptor about implicit use. It asks about an annotated listener and about
 * an unannotated method of the same shape. The provider is built from plugin.xml rather than with
 * new, so the test also fails when the declaration is missing or names another class.
 */
package com.telsaria.studio.intellij.codeinsight.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.telsaria.studio.host.PluginHost;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The events implicit-usage provider plugin.xml declares tells the IDE that an event listener
 * method (and its event parameter) is used although nothing in the project calls it.
 */
@Tag("ide")
class CubaEventsImplicitUsageTest {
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

    /**
     * Parses META-INF/plugin.xml from the test class path and walks every implicitUsageProvider
     * element in document order. It instantiates, through its no-argument constructor, the first
     * element whose implementation attribute equals the provider's class name.
     */
    private static ImplicitUsageProvider declaredProvider() throws Exception {
        try (InputStream in = CubaEventsImplicitUsageTest.class.getClassLoader().getResourceAsStream("META-INF/plugin.xml")) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("implicitUsageProvider");
            for (int i = 0; i < nodes.getLength(); i++) {
                String cls = ((Element) nodes.item(i)).getAttribute("implementation");
                if (cls.equals(CubaEventsImplicitUsageProvider.class.getName())) {
                    return (ImplicitUsageProvider) Class.forName(cls).getDeclaredConstructor().newInstance();
                }
            }
        }
        // Reached only when no element matches, so a missing declaration fails as an assertion
        // with a clear message.
        throw new AssertionError("CubaEventsImplicitUsageProvider is not declared");
    }

    @Test
    void eventListenerMethodsAreUsed() throws Exception {
        // Declares the annotation at the folder's root, so the listener's fully qualified
        // annotation resolves to a class.
        write("org/springframework/context/event/EventListener.java",
                "package org.springframework.context.event;\n\npublic @interface EventListener {\n}\n");
        write("com/demo/core/OrderEvents.java", "package com.demo.core;\n\n"
                + "public class OrderEvents {\n"
                + "    @org.springframework.context.event.EventListener\n"
                + "    public void onOrderCreated(Object event) {\n    }\n\n"
                + "    public void helper(Object value) {\n    }\n}\n");
        PluginHost host = new PluginHost(projectDir, root);
        ImplicitUsageProvider provider = declaredProvider();

        PsiClass events = host.findClass("com.demo.core.OrderEvents");
        // Passing false searches only this class, not its supertypes; each name occurs once, so
        // index 0 is that method.
        PsiMethod listener = events.findMethodsByName("onOrderCreated", false)[0];
        PsiMethod helper = events.findMethodsByName("helper", false)[0];
        assertTrue(provider.isImplicitUsage(listener), "an @EventListener method");
        assertTrue(provider.isImplicitUsage(listener.getParameterList().getParameters()[0]), "its event parameter");
        // The helper is the control: it has the same signature shape but no annotation, so neither
        // it nor its parameter may count as used.
        assertFalse(provider.isImplicitUsage(helper));
        assertFalse(provider.isImplicitUsage(helper.getParameterList().getParameters()[0]));
    }
}
