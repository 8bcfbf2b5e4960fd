package com.telsaria.studio.intellij.safedelete.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo;
import com.intellij.usageView.UsageInfo;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared entity safe-delete service (EntitySafeDeleteService.getInstance()) takes entity
 * classes, not other classes, and its usage search of an entity runs the Java search and gives its
 * non-code search info. (The host has no reference search, and finds no views, registrations, FTS
 * configs or message packs without app properties, so no usage is found here.)
 */
@Tag("ide")
class EntitySafeDeleteServiceImplTest {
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
    void theServiceSearchesTheUsagesOfEntities() throws Exception {
        // the platform's root entity interface and the JPA annotation (the host has no libraries)
        write("com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n}\n");
        write("com/demo/entity/Plain.java", "package com.demo.entity;\n\npublic class Plain {\n}\n");
        PluginHost host = new PluginHost(projectDir, root);

        EntitySafeDeleteService service = EntitySafeDeleteService.Companion.getInstance();
        PsiClass customer = host.findClass("com.demo.entity.Customer");
        assertTrue(service.handlesElement(customer));
        assertFalse(service.handlesElement(host.findClass("com.demo.entity.Plain")));

        List<UsageInfo> usages = new ArrayList<>();
        NonCodeUsageSearchInfo info = service.findUsages(customer, new PsiElement[]{customer}, usages);
        assertNotNull(info);
        assertTrue(usages.isEmpty());
        assertEquals(List.of(customer), List.copyOf(service.getElementsToSearch(customer, List.of(customer))));
    }
}
