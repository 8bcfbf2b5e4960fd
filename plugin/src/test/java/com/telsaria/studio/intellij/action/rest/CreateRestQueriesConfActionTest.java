package com.telsaria.studio.intellij.action.rest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared action that creates the REST queries config, run by the host on a project folder with a web client
 * and the web module's root package folder selected: rest-queries.xml is created there from its file template and
 * registered in the web module's app properties under cuba.rest.queriesConfig (CreateRestServicesConfAction takes
 * the same path with the services' template, file and property).
 */
@Tag("ide")
class CreateRestQueriesConfActionTest {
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
    void createsTheQueriesConfigAndRegistersIt() throws Exception {
        write("modules/web/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/web-app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        write("modules/web/src/com/demo/web-app.properties", "cuba.webPort = 8080\n");
        // a CUBA project (the platform's Entity resolves)
        write("modules/web/src/com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("modules/web/src/com/demo/metadata.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<metadata xmlns=\"http://schemas.telsaria.com/cuba/metadata.xsd\">\n"
                + "    <metadata-model root-package=\"com.demo\"/>\n</metadata>\n");
        ImportedProject.write(projectDir, "global", "web");
        // on platform 6.10.5, before 7.1, where a web client is what offers the REST configs
        for (String file : new String[]{"build.gradle", ".idea/libraries/Gradle__com_telsaria_cuba_cuba_global_7_2_5.xml"}) {
            Files.writeString(projectDir.resolve(file), Files.readString(projectDir.resolve(file)).replace("7.2.5", "6.10.5"));
        }
        PluginHost host = ImportedProject.open(projectDir, root);

        assertTrue(host.runAction("CreateRestQueriesConfAction", "modules/web/src/com/demo", -1));

        String config = ReadAction.compute(() -> PsiManager.getInstance(host.getProject())
                .findFile(host.findFile("modules/web/src/com/demo/rest-queries.xml")).getText());
        assertTrue(config.contains("<queries xmlns=\"http://schemas.telsaria.com/cuba/rest-queries.xsd\">"), config);
        String properties = ReadAction.compute(() -> PsiManager.getInstance(host.getProject())
                .findFile(host.findFile("modules/web/src/com/demo/web-app.properties")).getText());
        assertTrue(properties.contains("\ncuba.rest.queriesConfig=+com/demo/rest-queries.xml"), properties);
    }
}
