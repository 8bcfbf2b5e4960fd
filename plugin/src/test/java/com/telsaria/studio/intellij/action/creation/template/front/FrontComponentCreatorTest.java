/*
 * Lays out a project on disk with global and front modules, a generator listing, a tooling file
 * naming a Node executable found on PATH, and a small Node script at the path where npm installs
 * the front generator. It then opens the project in a PluginHost, marks it as having a front
 * client and publishes the import event so the generators are read. A CommonTemplate is built from
 * the first generator and handed to FrontComponentCreator, and the test waits on a
 * CompletableFuture for its callback. Both tests follow this order and differ only in the listed
 * parameters and in what the script writes.
 */
package com.telsaria.studio.intellij.action.creation.template.front;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorInfo;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A front component of a React client made by the creator as CreateFrontendComponentAction calls it: the
 * client's generators come from the front module's listing when the project is imported, and the chosen
 * generator is run by the built FrontGeneratorRunner (with the project's Node, from the tooling info) on the
 * target directory, with the form's answers and the directory's shift to src.
 */
@Tag("ide")
class FrontComponentCreatorTest {
    /**
     * JUnit supplies a fresh directory for each test; every path given to write and resolve is
     * relative to it.
     */
    @TempDir
    Path projectDir;

    /**
     * Parent disposable passed to each PluginHost; JUnit makes a new test instance per test
     * method, so each test gets its own.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Disposing the parent also disposes every child registered under it, ending what the host
        // tied to this test.
        Disposer.dispose(root);
    }

    /**
     * Resolves the relative path under projectDir and creates missing parent folders so deep paths
     * work. It writes UTF-8 bytes and replaces any existing file.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Splits PATH on ':' (the Unix separator) and tries dir/node in each entry, returning the
     * first executable or null. For example, with PATH "/usr/local/bin:/usr/bin" and node only in
     * /usr/bin, the result is "/usr/bin/node".
     */
    private static String node() {
        return Stream.of(System.getenv("PATH").split(":"))
                .map(dir -> Paths.get(dir, "node"))
                .filter(Files::isExecutable)
                .map(Path::toString)
                .findFirst().orElse(null);
    }

    @Test
    void runsTheClientsGeneratorOnTheTargetDirectory() throws Exception {
        String node = node();
        // Without Node the test is skipped rather than failed, since the generator script cannot
        // run.
        assumeTrue(node != null, "the generator runs on Node");
        // Collects one modules.xml entry per module while writing that module's .iml. Each content
        // root goes two levels up from .idea/modules to modules/<name>.
        StringBuilder modules = new StringBuilder();
        for (String name : new String[]{"global", "front"}) {
            // $PROJECT_DIR$ and $MODULE_DIR$ are path macros that the IDE expands when it loads
            // the files.
            modules.append("      <module filepath=\"$PROJECT_DIR$/.idea/modules/app-").append(name).append(".iml\" />\n");
            write(".idea/modules/app-" + name + ".iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                    + "  <component name=\"NewModuleRootManager\">\n    <content url=\"file://$MODULE_DIR$/../../modules/"
                    + name + "\" />\n  </component>\n</module>\n");
        }
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n" + modules + "    </modules>\n  </component>\n</project>\n");
        // The client's generator name here must match the listing's "name" so that this client's
        // generators are picked.
        write("modules/front/package.json", "{\"cubaPlatform\": {\"generator\": \"react-typescript\"}}\n");
        // nodeExec points at the Node found on PATH, so the generator runs with that executable.
        write("modules/front/build/tooling/info.json", "{\"nodeExec\": \"" + node + "\"}\n");
        // One client with one generator, "blank-component". Its options dest, answers and dirShift
        // are the flags the script reads. Its one parameter, componentName, is the name typed into
        // the form.
        write("modules/front/generation/generators.json", "[{\"name\": \"react-typescript\", \"clientBaseTech\": \"react\",\n"
                + "  \"generators\": [{\"name\": \"blank-component\",\n"
                + "    \"options\": {\"dest\": {}, \"answers\": {}, \"dirShift\": {}},\n"
                + "    \"params\": [{\"code\": \"componentName\", \"propertyType\": \"POLYMER_COMPONENT_NAME\"}]}]}]\n");
        // the client's generator, as npm installs it in the front module: it writes the component named in
        // its answers into its destination
        write("modules/front/generation/node_modules/@cuba-platform/front-generator/bin/gen-cuba-front",
                "const fs = require('fs'), path = require('path');\n"
                        + "const args = process.argv.slice(2), opt = name => args[args.indexOf('--' + name) + 1];\n"
                        + "const answers = JSON.parse(Buffer.from(opt('answers'), 'base64').toString());\n"
                        + "fs.writeFileSync(path.join(opt('dest'), answers.componentName + '.tsx'),\n"
                        + "    args[0] + ' ' + opt('dirShift') + '\\n');\n");
        // The target folder must exist before the host opens so that host.findFile can resolve it.
        Files.createDirectories(projectDir.resolve("modules/front/src/app/orders"));
        // Opened only after every file is written, so the host sees the full project.
        PluginHost host = new PluginHost(projectDir, root);
        Project project = host.getProject();
        StudioProject studioProject = StudioProject.getInstance(project);
        // The front-client flag is set before the import event so the front project is in place
        // when listeners react.
        studioProject.setFrontClient(true);
        // syncPublisher calls listeners before returning, so the generator info is already loaded
        // on the next line.
        project.getMessageBus().syncPublisher(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC).projectImported();

        // the template the action makes of the generator, with the name typed into the form
        GeneratorInfo generator = studioProject.getFrontProject().getGeneratorsInfo().getGenerators().get(0);
        CommonTemplate template = new CommonTemplate();
        template.setName(generator.getName());
        template.setProperties(generator.getParams());
        // The first property is componentName; "OrderList" becomes the component's file name.
        template.getProperties().get(0).setValue("OrderList");
        // PSI lookups need a read action; findDirectory maps the virtual folder to its
        // PsiDirectory.
        PsiDirectory directory = ReadAction.compute(() ->
                PsiManager.getInstance(project).findDirectory(host.findFile("modules/front/src/app/orders")));
        // create reports through a callback, so this future lets the test thread wait for that
        // report.
        CompletableFuture<List<PsiFile>> created = new CompletableFuture<>();
        new FrontComponentCreator(project, template, directory, true).create(created::complete);

        // get throws after 30 seconds if the callback never runs, so the test fails instead of
        // hanging.
        assertTrue(created.get(30, TimeUnit.SECONDS).isEmpty(), "a React client's component binds no Polymer component");
        // Trace: the script writes args[0] "react-typescript:blank-component", a space, the
        // dirShift "../../" and a newline. "../../" climbs from src/app/orders two levels back to
        // src.
        assertEquals("react-typescript:blank-component ../../\n", new String(Files.readAllBytes(
                projectDir.resolve("modules/front/src/app/orders/OrderList.tsx")), StandardCharsets.UTF_8));
    }

    @Test
    void leavesAnOptionalPropertyWithoutValueOutOfTheAnswers() throws Exception {
        String node = node();
        assumeTrue(node != null, "the generator runs on Node");
        // Same two modules as the first test, but modules.xml below lists them literally.
        for (String name : new String[]{"global", "front"}) {
            write(".idea/modules/app-" + name + ".iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                    + "  <component name=\"NewModuleRootManager\">\n    <content url=\"file://$MODULE_DIR$/../../modules/"
                    + name + "\" />\n  </component>\n</module>\n");
        }
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/app-global.iml\" />\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/app-front.iml\" />\n"
                + "    </modules>\n  </component>\n</project>\n");
        write("modules/front/package.json", "{\"cubaPlatform\": {\"generator\": \"react-typescript\"}}\n");
        write("modules/front/build/tooling/info.json", "{\"nodeExec\": \"" + node + "\"}\n");
        // an optional entity parameter that the form leaves empty
        write("modules/front/generation/generators.json", "[{\"name\": \"react-typescript\", \"clientBaseTech\": \"react\",\n"
                + "  \"generators\": [{\"name\": \"blank-component\",\n"
                + "    \"options\": {\"dest\": {}, \"answers\": {}, \"dirShift\": {}},\n"
                + "    \"params\": [{\"code\": \"componentName\", \"propertyType\": \"POLYMER_COMPONENT_NAME\"},\n"
                + "      {\"code\": \"entity\", \"propertyType\": \"ENTITY\"}]}]}]\n");
        // This script writes the decoded answers JSON verbatim, so the file shows exactly which
        // answers were sent.
        write("modules/front/generation/node_modules/@cuba-platform/front-generator/bin/gen-cuba-front",
                "const fs = require('fs'), path = require('path');\n"
                        + "const args = process.argv.slice(2), opt = name => args[args.indexOf('--' + name) + 1];\n"
                        + "const answers = Buffer.from(opt('answers'), 'base64').toString();\n"
                        + "fs.writeFileSync(path.join(opt('dest'), JSON.parse(answers).componentName + '.tsx'), answers);\n");
        Files.createDirectories(projectDir.resolve("modules/front/src/app/orders"));
        PluginHost host = new PluginHost(projectDir, root);
        Project project = host.getProject();
        StudioProject studioProject = StudioProject.getInstance(project);
        studioProject.setFrontClient(true);
        project.getMessageBus().syncPublisher(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC).projectImported();

        GeneratorInfo generator = studioProject.getFrontProject().getGeneratorsInfo().getGenerators().get(0);
        CommonTemplate template = new CommonTemplate();
        template.setName(generator.getName());
        template.setProperties(generator.getParams());
        template.getProperties().get(0).setValue("OrderList");
        PsiDirectory directory = ReadAction.compute(() ->
                PsiManager.getInstance(project).findDirectory(host.findFile("modules/front/src/app/orders")));
        CompletableFuture<List<PsiFile>> created = new CompletableFuture<>();
        new FrontComponentCreator(project, template, directory, true).create(created::complete);

        // The result list is not checked here. Waiting only makes sure the script has written the
        // file before it is read.
        created.get(30, TimeUnit.SECONDS);
        // Only componentName appears, in compact JSON. The entity parameter, which has no value,
        // adds no key at all, not even a null.
        assertEquals("{\"componentName\":\"OrderList\"}", new String(Files.readAllBytes(
                projectDir.resolve("modules/front/src/app/orders/OrderList.tsx")), StandardCharsets.UTF_8));
    }
}
