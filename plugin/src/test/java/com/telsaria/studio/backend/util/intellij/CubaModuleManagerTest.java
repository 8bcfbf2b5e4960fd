/*
 * Checks how CubaModuleManager and its helpers map the project's IDE modules to CUBA modules.
 * Before each test, .idea/modules.xml lists modules for core, global and web. Each gets a
 * content-only root module, a _main module whose source folder is src and a _test module whose
 * test folder is test. Web also gets a themes module. Every module has its own .iml file and
 * content folder, and one Java class sits in core's sources. PluginHost then opens the folder
 * under a Disposable released after each test.
 */
package com.telsaria.studio.backend.util.intellij;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in's project service CubaModuleManager, created by the host example from plugin.xml, over
 * a CUBA project folder whose IDE modules (.idea/modules.xml and .iml files, one module per Gradle
 * module and one per source set) have their roots under modules/.
 */
@Tag("ide")
class CubaModuleManagerTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();
    private Project project;

    @BeforeEach
    void openProject() throws Exception {
        // in the IDE's (alphabetical) order, so the web root's themes child comes before its main module
        StringBuilder modules = new StringBuilder();
        for (String name : new String[]{"core", "global", "web"}) {
            // Root module of each CUBA module: source is null, so its .iml has a content root and
            // no source folder.
            module(modules, "app-" + name, "modules/" + name, null, false);
            if (name.equals("web")) {
                // Listed right after web's root and before app-web_main, with its content under
                // modules/web: the case that theMainWebModuleIsNeverTheThemesModuleUnderIt checks.
                module(modules, "app-web-themes", "modules/web/themes", "", false);
            }
            // An empty source string makes the source folder the content root itself; for example,
            // the source folder of app-core_main is modules/core/src.
            module(modules, "app-" + name + "_main", "modules/" + name + "/src", "", false);
            // Passing true writes isTestSource="true", marking modules/NAME/test as test sources.
            module(modules, "app-" + name + "_test", "modules/" + name + "/test", "", true);
        }
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n" + modules + "    </modules>\n  </component>\n</project>\n");
        write("modules/core/src/com/demo/core/CustomerService.java", "package com.demo.core;\n\npublic class CustomerService {\n}\n");
        project = new PluginHost(projectDir, root).getProject();
    }

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /** An .iml file as the IDE writes it: a content root with an optional source folder. */
    private void module(StringBuilder modules, String name, String content, String source, boolean test) throws Exception {
        // The .iml files sit in .idea/modules, two levels below the project folder, so the content
        // url climbs ../../; for example, app-core's url resolves to <project>/modules/core.
        modules.append("      <module filepath=\"$PROJECT_DIR$/.idea/modules/").append(name).append(".iml\" />\n");
        String url = "file://$MODULE_DIR$/../../" + content;
        write(".idea/modules/" + name + ".iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n    <content url=\"" + url + "\">\n"
                + (source == null ? "" : "      <sourceFolder url=\"" + url + source + "\" isTestSource=\"" + test + "\" />\n")
                + "    </content>\n  </component>\n</module>\n");
        // Content folders are created on disk, so every root names a real directory.
        Files.createDirectories(projectDir.resolve(content));
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String name(Module module) {
        // Passes null through, so a missing module fails assertEquals with null instead of
        // throwing a NullPointerException.
        return module == null ? null : module.getName();
    }

    @Test
    void findsTheCubaModulesOfTheProjectAndTheirRootMainAndTestModules() {
        CubaModuleManager manager = CubaModuleManager.getInstance(project);

        // Four CUBA modules are expected, matching core, global, web and web/themes; the _main and
        // _test modules add none of their own.
        assertEquals(Set.of(CubaModule.GLOBAL, CubaModule.CORE, CubaModule.WEB, CubaModule.WEB_THEMES),
                CubaModuleUtilsKt.getCubaModules(project));
        // Every module written in setup is named app-something, so app- is the expected common
        // prefix.
        assertEquals("app-", manager.getCommonModulePrefix());
        assertEquals("app-core", name(manager.getModuleRoot(CubaModule.CORE)));
        assertEquals("app-core_main", name(manager.getModuleMain(CubaModule.CORE)));
        assertEquals("app-core_test", name(manager.getModuleTest(CubaModule.CORE)));
    }

    @Test
    void theMainWebModuleIsNeverTheThemesModuleUnderIt() {
        CubaModuleManager manager = CubaModuleManager.getInstance(project);

        assertEquals("app-web_main", name(manager.getModuleMain(CubaModule.WEB)));
        assertEquals("app-web-themes", name(manager.getModuleRoot(CubaModule.WEB_THEMES)));
    }

    @Test
    void aModuleWithoutATestModuleFallsBackToItsRoot() {
        // No app-web-themes_test module was written, so the themes root module itself is expected.
        assertEquals("app-web-themes", name(CubaModuleManager.getInstance(project).getModuleTest(CubaModule.WEB_THEMES)));
    }

    @Test
    void modulesThatDoNotDependOnEachOtherStayApartWhenSortedByDependency() {
        CubaModuleManager manager = CubaModuleManager.getInstance(project);
        // as hot deploy groups the changed files by module
        TreeMap<Module, String> filesByModule = new TreeMap<>(CubaModuleUtil.MODULES_BY_DEPENDENCY_COMPARATOR);
        filesByModule.put(manager.getModuleMain(CubaModule.CORE), "CustomerService.java");
        filesByModule.put(manager.getModuleMain(CubaModule.WEB), "customer-browse.xml");

        assertEquals(2, filesByModule.size());
        // Looking up the core main module again shows its entry kept its own value rather than
        // being overwritten by web's.
        assertEquals("CustomerService.java", filesByModule.get(manager.getModuleMain(CubaModule.CORE)));
    }

    @Test
    void findsThePackageFolderInTheMainSourcesOfACubaModule() {
        // The package folder already exists, from the CustomerService file written in setup, so
        // the expected path is that folder under core's src.
        assertEquals(projectDir.resolve("modules/core/src/com/demo/core").toString(),
                DirectoryUtil.findOrCreatePackageDirectory(project, CubaModule.CORE, "com.demo.core")
                        .getVirtualFile().getPath());
    }
}
