/*
 * Checks how CubaPropertyUtil finds and removes the getters and setters of an entity attribute.
 * Before each test, two classes are written and PluginHost opens the folder. One is a mapped
 * superclass declaring createdBy with its accessors; the other is a Customer entity extending it,
 * with name and xCoord fields and their accessors. The Disposable is released after each test.
 * Lookups use classes from findClass, while the removal test takes Customer from findClassToEdit
 * and changes it inside a write action.
 */
package com.telsaria.studio.backend.util.intellij;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CubaPropertyUtil on the entities of a project folder opened by the host example: it finds and
 * removes the accessors of an entity attribute.
 */
@Tag("ide")
class CubaPropertyUtilTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();
    private PluginHost host;

    @BeforeEach
    void openProject() throws Exception {
        // StandardEntity declares createdBy and its accessors itself, so from Customer's side they
        // are inherited rather than declared.
        write("com/demo/entity/StandardEntity.java", "package com.demo.entity;\n\n"
                + "import javax.persistence.MappedSuperclass;\n\n"
                + "@MappedSuperclass\n"
                + "public class StandardEntity {\n"
                + "    protected String createdBy;\n"
                + "    public String getCreatedBy() { return createdBy; }\n"
                + "    public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }\n"
                + "}\n");
        // xCoord starts with one lowercase letter followed by an uppercase one, and its accessors
        // are written getXCoord and setXCoord.
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "import javax.persistence.*;\n\n"
                + "@Entity(name = \"demo_Customer\")\n"
                + "@Table(name = \"DEMO_CUSTOMER\")\n"
                + "public class Customer extends StandardEntity {\n"
                + "    @Column(name = \"NAME\")\n"
                + "    private String name;\n"
                + "    @Column(name = \"X_COORD\")\n"
                + "    private Integer xCoord;\n"
                + "    public String getName() { return name; }\n"
                + "    public void setName(String name) { this.name = name; }\n"
                + "    public Integer getXCoord() { return xCoord; }\n"
                + "    public void setXCoord(Integer xCoord) { this.xCoord = xCoord; }\n"
                + "}\n");
        host = new PluginHost(projectDir, root);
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
     * Maps methods to their names in the order returned, so assertions compare plain lists of
     * strings.
     */
    private static List<String> names(List<PsiMethod> methods) {
        return methods.stream().map(PsiMethod::getName).collect(Collectors.toList());
    }

    @Test
    void findsTheAccessorsOfAnEntityAttribute() {
        PsiClass customer = host.findClass("com.demo.entity.Customer");

        // Exactly one getter and one setter are expected for name, each matched by its full name.
        assertEquals(List.of("getName"), names(CubaPropertyUtil.getGetters(customer, "name")));
        assertEquals(List.of("setName"), names(CubaPropertyUtil.getSetters(customer, "name")));
    }

    @Test
    void accessorsNamedByPlainCapitalizationAreFoundWhenNoJavaBeanOneIs() {
        PsiClass customer = host.findClass("com.demo.entity.Customer");

        // Under the JavaBeans rule, a property whose second letter is uppercase keeps its
        // lowercase first letter, giving getxCoord. The class has only getXCoord, the name made by
        // capitalizing the first letter.
        assertEquals(List.of("getXCoord"), names(CubaPropertyUtil.getGetters(customer, "xCoord")));
        assertEquals(List.of("setXCoord"), names(CubaPropertyUtil.getSetters(customer, "xCoord")));
    }

    @Test
    void inheritedAccessorsAreLeftOut() {
        PsiClass customer = host.findClass("com.demo.entity.Customer");

        // Customer inherits getCreatedBy but does not declare it, so an empty list is expected;
        // List.of() equals any empty List.
        assertEquals(List.of(), CubaPropertyUtil.getGetters(customer, "createdBy"));
        // The same lookup on the declaring class finds the getter, which shows the empty result
        // above comes from inheritance.
        assertEquals(List.of("getCreatedBy"),
                names(CubaPropertyUtil.getGetters(host.findClass("com.demo.entity.StandardEntity"), "createdBy")));
    }

    @Test
    void removesTheAccessorsOfAnAttribute() {
        PsiClass customer = host.findClassToEdit("com.demo.entity.Customer");

        // The platform requires PSI changes to run inside an application write action.
        ApplicationManager.getApplication().runWriteAction(() -> {
            CubaPropertyUtil.removeGetterMethods(customer, "name");
            CubaPropertyUtil.removeSetterMethods(customer, "name");
        });
        // With name's two accessors removed, only xCoord's remain, in declaration order, read back
        // from the same class object.
        assertEquals(List.of("getXCoord", "setXCoord"),
                Arrays.stream(customer.getMethods()).map(PsiMethod::getName).collect(Collectors.toList()));
    }
}
