/*
 * Checks that the first registered safe-delete delegate that takes a service bean is
 * ServiceBeanSafeDeleteProcessor, and that it adds the bean's service interface to the delete. The
 * test writes a minimal @Service annotation, an interface and a bean implementing it into a
 * temporary directory, and builds a plugin host over it. It filters the registered delegates by
 * whether they take the bean and asks the first for its additional elements.
 */
package com.telsaria.studio.intellij.safedelete.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegate;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The safe-delete processor that plugin.xml declares for a middleware service bean takes the safe
 * delete of a class annotated with Spring's @Service and deletes the service interface with it.
 */
@Tag("ide")
class ServiceBeanSafeDeleteProcessorTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Resolves the path against the project directory, creates its parent directories and writes
     * the text as UTF-8.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void theBeanTakesItsServiceInterfaceAlong() throws Exception {
        // Spring's annotation (the host has no libraries)
        write("org/springframework/stereotype/Service.java",
                "package org.springframework.stereotype;\n\npublic @interface Service {\n    String value() default \"\";\n}\n");
        // NAME is a compile-time constant, so the bean's annotation can use it as its value.
        write("com/demo/service/OrderService.java", "package com.demo.service;\n\n"
                + "public interface OrderService {\n    String NAME = \"demo_OrderService\";\n\n    void close();\n}\n");
        // The bean both implements OrderService and names it in @Service through
        // OrderService.NAME.
        write("com/demo/service/OrderServiceBean.java", "package com.demo.service;\n\n"
                + "@org.springframework.stereotype.Service(OrderService.NAME)\n"
                + "public class OrderServiceBean implements OrderService {\n    public void close() {\n    }\n}\n");
        PluginHost host = new PluginHost(projectDir, root);
        PsiClass bean = host.findClass("com.demo.service.OrderServiceBean");

        // Delegates keep the extension list's order, so delegates.get(0) is the first registered
        // delegate that takes the bean.
        List<SafeDeleteProcessorDelegate> delegates = SafeDeleteProcessorDelegate.EP_NAME.getExtensionList().stream()
                .filter(d -> d.handlesElement(bean)).collect(Collectors.toList());
        assertEquals(ServiceBeanSafeDeleteProcessor.class, delegates.get(0).getClass());

        // The list already holds the bean, so the returned list should carry only what is added.
        List<PsiElement> toDelete = new ArrayList<>(List.of(bean));
        // The result must be exactly the interface, found through the host, with nothing else.
        assertEquals(List.of(host.findClass("com.demo.service.OrderService")),
                delegates.get(0).getAdditionalElementsToDelete(bean, toDelete, false));
    }
}
