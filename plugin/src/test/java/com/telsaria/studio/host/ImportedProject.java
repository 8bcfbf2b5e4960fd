package com.telsaria.studio.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.telsaria.studio.backend.ed.ddl.HsqlServer;
import com.telsaria.studio.backend.model.StudioProject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A project folder that the tests open as README's commands do: {@link #write} puts in it what the host's import reads
 * (the build scripts in the form of the studio's new-project templates, pm/newProject: module prefix app, artifact
 * group com.demo, platform 7.2.5 from the folder's own repository; the modules as the IDE's Gradle import leaves them
 * in .idea; the platform's global module as a library), keeping the files the test wrote before; {@link #open} opens
 * it in the host and imports it, so StudioProject holds what the import gives; {@link #copyExample} copies README's
 * example project (plugin/example-project) into the folder instead.
 */
public final class ImportedProject {
    private ImportedProject() {
    }

    /** Writes the file unless the test wrote it. */
    private static void write(Path dir, String path, String text) throws Exception {
        Path file = dir.resolve(path);
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String iml(String content, String source) {
        String url = "file://$MODULE_DIR$/../.." + content;
        return "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n    <content url=\""
                + url + "\">\n" + (source == null ? "" : "      <sourceFolder url=\"" + url + source + "\" isTestSource=\""
                + content.endsWith("/test") + "\" />\n")
                + "    </content>\n  </component>\n</module>\n";
    }

    /**
     * The folder of a project of the modules given (such as global, core, web), as a new project of the studio's; the
     * platform library is of the version that the build script the test wrote names (ext.cubaVersion), if it wrote one.
     */
    public static void write(Path dir, String... modules) throws Exception {
        Path script = dir.resolve("build.gradle");
        Matcher named = Pattern.compile("ext\\.cubaVersion = '(.+)'").matcher(Files.exists(script) ? Files.readString(script) : "");
        String version = named.find() ? named.group(1) : "7.2.5";
        StringBuilder imls = new StringBuilder("      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n");
        write(dir, ".idea/modules/demo.iml", iml("", null));
        StringBuilder include = new StringBuilder();
        StringBuilder projectDirs = new StringBuilder();
        StringBuilder defs = new StringBuilder();
        StringBuilder configures = new StringBuilder();
        for (String module : modules) {
            // with the module of its test sources where the test wrote modules/MODULE/test
            boolean tests = Files.isDirectory(dir.resolve("modules/" + module + "/test"));
            for (String set : tests ? new String[]{"", "_main", "_test"} : new String[]{"", "_main"}) {
                String name = "app-" + module + set;
                imls.append("      <module filepath=\"$PROJECT_DIR$/.idea/modules/").append(name).append(".iml\" />\n");
                write(dir, ".idea/modules/" + name + ".iml", iml("/modules/" + module + (set.isEmpty() ? "" : set.equals("_main")
                        ? "/src" : "/test"), set.isEmpty() ? null : ""));
            }
            Files.createDirectories(dir.resolve("modules/" + module + "/src"));
            include.append(include.length() == 0 ? "" : ", ").append("\":${modulePrefix}-").append(module).append('"');
            projectDirs.append("project(\":${modulePrefix}-").append(module)
                    .append("\").projectDir = new File(settingsDir, 'modules/").append(module).append("')\n");
            // web-toolkit's variable is webToolkitModule
            String variable = java.util.regex.Pattern.compile("-(.)").matcher(module).replaceAll(m -> m.group(1).toUpperCase());
            defs.append("def ").append(variable).append("Module = project(\":${modulePrefix}-").append(module).append("\")\n");
            configures.append("configure(").append(variable).append("Module) {\n").append(module.equals("global") ? ""
                    : "    dependencies {\n        compile(globalModule)\n    }\n").append("}\n\n");
        }
        write(dir, ".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + imls + "    </modules>\n  </component>\n</project>\n");
        write(dir, ".idea/libraries/Gradle__com_telsaria_cuba_cuba_global_" + version.replace('.', '_') + ".xml", "<component name=\"libraryTable\">\n"
                + "  <library name=\"Gradle: com.telsaria.cuba:cuba-global:" + version + "\">\n    <CLASSES>\n"
                + "      <root url=\"file://$PROJECT_DIR$/lib/cuba-global\" />\n    </CLASSES>\n  </library>\n</component>\n");
        write(dir, "lib/cuba-global/META-INF/cuba-app-component.xml", "<app-component xmlns=\"http://schemas.telsaria.com/cuba/app-component.xsd\">\n"
                + "    <module name=\"global\">\n        <artifact name=\"cuba-global\"/>\n    </module>\n</app-component>\n");
        write(dir, "repo/com/telsaria/cuba/cuba-global/maven-metadata-local.xml", "<metadata>\n  <versioning>\n    <versions>\n"
                + "      <version>" + version + "</version>\n    </versions>\n  </versioning>\n</metadata>\n");
        write(dir, "settings.gradle", "rootProject.name = 'demo'\ndef modulePrefix = 'app'\ninclude(" + include + ")\n" + projectDirs);
        String repository = "maven {\n        url \"file:$rootDir/repo\"\n    }\n";
        write(dir, "build.gradle", "buildscript {\n    ext.cubaVersion = '7.2.5'\n    repositories {\n        "
                + repository.replace("\n", "\n    ") + "}\n}\n\ndef modulePrefix = 'app'\n\n" + defs + "\napply(plugin: 'cuba')\n\n"
                + "cuba {\n    artifact {\n        group = 'com.demo'\n        version = '0.1'\n        isSnapshot = true\n    }\n"
                + "    tomcat {\n        dir = \"$project.rootDir/deploy/tomcat\"\n    }\n}\n\n" + configures
                + "repositories {\n    " + repository + "}\n\n"
                + "dependencies {\n    appComponent(\"com.telsaria.cuba:cuba-global:$cubaVersion\")\n}\n");
    }

    /**
     * Opens the folder in the host and imports it, as README's commands do. The import of a project with a core module
     * starts its HSQL data store's server (hold /tmp/hsql9010.lock): it is let start and stopped here, since it writes
     * into the folder.
     */
    public static PluginHost open(Path dir, Disposable parent) throws Exception {
        PluginHost host = new PluginHost(dir, parent);
        assertTrue(host.importProject(), "the import did not end as imported");
        if (StudioProject.getInstance(host.getProject()).isCore()) {
            HsqlServer hsql = HsqlServer.getInstance();
            for (int i = 0; i < 300 && hsql.serversIsEmpty(); i++) {
                Thread.sleep(100);
            }
            hsql.destroy();
        }
        return host;
    }

    /** Copies README's example project, plugin/example-project, into the folder. */
    public static void copyExample(Path dir) throws Exception {
        Path example = Path.of("plugin/example-project");
        try (Stream<Path> files = Files.walk(example)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Files.createDirectories(dir.resolve(example.relativize(file)).getParent());
                Files.copy(file, dir.resolve(example.relativize(file)));
            }
        }
    }
}
