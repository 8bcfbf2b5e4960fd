package com.telsaria.studio.intellij.action.creation.entity;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.pm.AppComponentResolver;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.host.PluginHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that creates an entity, run by the host with a package folder of the global module selected,
 * in a project as the Gradle import leaves it: the platform's global module a project library (the example
 * project's) that holds the base entity classes. Its dialog shows (under a display, such as Xvfb's); accepted with
 * OK, it creates the entity class, a standard entity, and registers it in the project's persistence.xml and its
 * package's messages, which are saved when the host closes; an empty class name is refused by the dialog's own check.
 */
@Tag("ide")
@Tag("display")
class CreateEntityActionTest {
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

    private void module(StringBuilder modules, String name, String content, String source) throws Exception {
        modules.append("      <module filepath=\"$PROJECT_DIR$/.idea/modules/").append(name).append(".iml\" />\n");
        String url = "file://$MODULE_DIR$/../../" + content;
        write(".idea/modules/" + name + ".iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n    <content url=\"" + url + "\">\n"
                + (source == null ? "" : "      <sourceFolder url=\"" + url + source + "\" isTestSource=\"false\" />\n")
                + "    </content>\n  </component>\n</module>\n");
        Files.createDirectories(projectDir.resolve(content));
    }

    /** A project as the Gradle import leaves it, opened by the host, with its data set as the import sets it. */
    private PluginHost openProject() throws Exception {
        StringBuilder modules = new StringBuilder();
        // the root module holds the build script, as a Gradle import leaves it
        module(modules, "app", "", null);
        for (String name : new String[]{"core", "global", "web"}) {
            module(modules, "app-" + name, "modules/" + name, null);
            module(modules, "app-" + name + "_main", "modules/" + name + "/src", "");
        }
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n" + modules + "    </modules>\n  </component>\n</project>\n");
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n");
        // the platform's global module as a project library: the example project's, which holds the base entities
        Path example = Path.of("plugin/example-project");
        try (Stream<Path> files = Stream.concat(Files.walk(example.resolve("lib")), Files.walk(example.resolve(".idea/libraries")))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Files.createDirectories(projectDir.resolve(example.relativize(file)).getParent());
                Files.copy(file, projectDir.resolve(example.relativize(file)));
            }
        }
        // the core's application properties name the project's persistence.xml
        write("modules/core/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        write("modules/core/src/com/demo/app.properties", "cuba.persistenceConfig = +com/demo/persistence.xml\n");
        write("modules/global/src/com/demo/persistence.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\" version=\"2.0\">\n"
                + "    <persistence-unit name=\"demo\">\n    </persistence-unit>\n</persistence>\n");
        write("modules/global/src/com/demo/entity/messages.properties", "");
        PluginHost host = new PluginHost(projectDir, root);
        // what the Gradle import leaves: the project's name, group and platform, and the app components of its
        // dependencies resolved
        StudioProject studioProject = StudioProject.getInstance(host.getProject());
        studioProject.setName("demo");
        studioProject.setArtifactGroup("com.demo");
        studioProject.setBaseProjectsGroup(new BaseProjectsGroup("cuba", "7.2.5", "7.2.5", List.of(), List.of(), null));
        assertTrue(AppComponentResolver.getInstance(host.getProject()).resolveAppComponents(studioProject,
                List.of(new AppComponentResolver.AppComponentDependency("com.telsaria.cuba", "cuba-global", "7.2.5"))));
        return host;
    }

    private static String text(PluginHost host, String path) {
        return ReadAction.compute(() -> PsiManager.getInstance(host.getProject()).findFile(host.findFile(path)).getText());
    }

    private static List<String> labels(Container container) {
        List<String> texts = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (child instanceof JLabel) {
                texts.add(((JLabel) child).getText());
            } else if (child instanceof Container) {
                texts.addAll(labels((Container) child));
            }
        }
        return texts;
    }

    @Test
    void createsTheEntityNamedInItsDialog() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        PluginHost host = openProject();

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("CreateEntityAction", "modules/global/src/com/demo/entity", -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() -> {
            find(dialog.getContentPane(), JTextComponent.class, null).setText("Order");
            find(dialog.getRootPane(), AbstractButton.class, "OK").doClick();
        });
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        PsiClass created = ReadAction.compute(() -> JavaPsiFacade.getInstance(host.getProject())
                .findClass("com.demo.entity.Order", GlobalSearchScope.allScope(host.getProject())));
        assertNotNull(created);
        assertEquals(projectDir.resolve("modules/global/src/com/demo/entity/Order.java").toString(),
                created.getContainingFile().getVirtualFile().getPath());
        // a standard entity, named after the project's namespace
        assertEquals("com.telsaria.cuba.core.entity.StandardEntity", ReadAction.compute(() -> created.getSuperClass().getQualifiedName()));
        assertEquals("\"demo_Order\"", ReadAction.compute(() -> created.getModifierList()
                .findAnnotation("javax.persistence.Entity").findAttributeValue("name").getText()));
        assertTrue(text(host, "modules/global/src/com/demo/persistence.xml").contains("<class>com.demo.entity.Order</class>"));
        assertEquals("Order = Order", text(host, "modules/global/src/com/demo/entity/messages.properties").trim());

        // closed as the IDE closes a project, the host saves the changed documents: the new class and the changed
        // persistence.xml are on the disk as the plug-in left them
        String order = text(host, "modules/global/src/com/demo/entity/Order.java");
        String persistence = text(host, "modules/global/src/com/demo/persistence.xml");
        Disposer.dispose(root);
        assertEquals(order, Files.readString(projectDir.resolve("modules/global/src/com/demo/entity/Order.java")));
        assertEquals(persistence, Files.readString(projectDir.resolve("modules/global/src/com/demo/persistence.xml")));
    }

    @Test
    void anEmptyClassNameIsRefused() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        PluginHost host = openProject();

        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() ->
                host.runAction("CreateEntityAction", "modules/global/src/com/demo/entity", -1));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        SwingUtilities.invokeAndWait(() -> {
            find(dialog.getContentPane(), JTextComponent.class, null).setText("");
            find(dialog.getRootPane(), AbstractButton.class, "OK").doClick();
        });
        // the dialog stays open and tells why
        assertTrue(dialog.isShowing());
        assertTrue(labels(dialog.getRootPane()).contains(MainResourceBundle.message("Validation.notQualifiedName")));
        SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), AbstractButton.class, "Cancel").doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));
        try (Stream<Path> files = Files.list(projectDir.resolve("modules/global/src/com/demo/entity"))) {
            assertEquals(List.of(projectDir.resolve("modules/global/src/com/demo/entity/messages.properties")), files.toList());
        }
    }
}
