/*
 * Writes a one-module CUBA project folder with a screen controller, then calls the field marker
 * provider directly instead of going through the host's gutter pass. It loads the controller's PSI
 * file and gathers every element of its tree. It hands all of them to the provider's slow-marker
 * pass in one read action, then turns each collected marker into "line: tooltip" with a one-based
 * line.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.uast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The UAST field markers (declared for Kotlin sources, which the host cannot parse: run here over a Java
 * controller through the host's UAST) in a CUBA project folder: a screen controller's injected
 * configuration gets the marker that leads to the configuration's implementations, its plain field none.
 */
@Tag("ide")
class CubaFieldLineMarkerProviderTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Creates the parent folders, then writes the text as UTF-8, replacing any file already at
     * that path.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void marksAControllersInjectedConfiguration() throws Exception {
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
        write("build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n}\n");
        write("javax/inject/Inject.java", "package javax.inject;\n\npublic @interface Inject {\n}\n");
        write("com/telsaria/cuba/core/config/Config.java", "package com.telsaria.cuba.core.config;\n\npublic interface Config {\n}\n");
        write("com/telsaria/cuba/gui/screen/Screen.java", "package com.telsaria.cuba.gui.screen;\n\npublic abstract class Screen {\n}\n");
        write("com/telsaria/cuba/gui/screen/UiController.java",
                "package com.telsaria.cuba.gui.screen;\n\npublic @interface UiController {\n    String value() default \"\";\n}\n");
        write("com/demo/DemoConfig.java", "package com.demo;\n\n"
                + "import com.telsaria.cuba.core.config.Config;\n\n"
                + "public interface DemoConfig extends Config {\n}\n");
        write("com/demo/web/CustomerBrowse.java", "package com.demo.web;\n\n"
                + "import com.demo.DemoConfig;\n"
                + "import com.telsaria.cuba.gui.screen.Screen;\n"
                + "import com.telsaria.cuba.gui.screen.UiController;\n"
                + "import javax.inject.Inject;\n\n"
                + "@UiController(\"demo_Customer.browse\")\n"
                + "public class CustomerBrowse extends Screen {\n"
                + "    @Inject\n"
                + "    private DemoConfig demoConfig;\n"
                + "    private String caption;\n"
                + "}\n");
        PluginHost host = new PluginHost(projectDir, root);

        // PSI may only be read inside a read action; host.findFile gives the virtual file that
        // PsiManager maps to its PSI file.
        PsiFile file = ReadAction.compute(() ->
                PsiManager.getInstance(host.getProject()).findFile(host.findFile("com/demo/web/CustomerBrowse.java")));
        // The document comes from the same view provider, so its offsets match the ranges of the
        // markers found in this file.
        Document document = file.getViewProvider().getDocument();
        // The always-true filter keeps every element of the tree, leaf tokens included, so the
        // provider sees the field, its type and its name alike.
        List<PsiElement> elements = ReadAction.compute(() -> Arrays.asList(PsiTreeUtil.collectElements(file, e -> true)));
        List<LineMarkerInfo<?>> found = new ArrayList<>();
        // The provider appends what it finds to the given list; the call runs inside a read action
        // because it walks PSI.
        ApplicationManager.getApplication().runReadAction(() -> new CubaFieldLineMarkerProvider().collectSlowLineMarkers(elements, found));

        assertEquals(List.of("11: Go to 'com.demo.DemoConfig'"), found.stream()
                .map(info -> (document.getLineNumber(info.getRange().getStartOffset()) + 1) + ": " + info.getLineMarkerTooltip())
                .distinct().collect(Collectors.toList()));
    }
}
