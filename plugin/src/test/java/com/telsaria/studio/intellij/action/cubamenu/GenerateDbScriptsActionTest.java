/*
 * Both tests work on a fresh copy of the example project in a temporary folder, and they edit its
 * files before opening it through ImportedProject. The first test takes the main store, generates
 * its initial DDL inside a read action and saves it through DdlLoader, then checks the saved path
 * and the column definitions. The second adds stub persistence annotations and two entities to the
 * global module's sources, then checks the text of the generated constraints. The open project
 * hangs under root, which is disposed after each test.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.host.ImportedProject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Database scripts of a copy of plugin/example-project, imported as README's commands do: its main data store is the
 * core module's Tomcat context resource, and the script that script generation saves for it holds the Customer
 * entity's table with its columns, in the folder of the store's dbms type; the constraints of an entity whose embedded
 * attribute holds two references end each index of theirs once.
 */
@Tag("ide")
class GenerateDbScriptsActionTest {
    @TempDir
    Path projectDir;

    /**
     * Parent handed to every ImportedProject.open call; disposing it after each test disposes
     * whatever was registered beneath it.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void savesTheEntityTableForTheContextStore() throws Exception {
        ImportedProject.copyExample(projectDir);
        Path context = projectDir.resolve("modules/core/web/META-INF/context.xml");
        Files.writeString(context, Files.readString(context).replace("localhost/demo", "localhost:9010/demo"));
        Project project = ImportedProject.open(projectDir, root).getProject();
        RdbmsStore store = StudioProject.getInstance(project).getMainDataStore();
        assertEquals("jdbc:hsqldb:hsql://localhost:9010/demo", store.getDbProperties().getUrl());

        // The cast selects the Computable overload of runReadAction, so the generated DDL string
        // comes back out of the read action.
        String ddl = ApplicationManager.getApplication().runReadAction((Computable<String>) () ->
                DdlGeneratorFactory.getInstance(project).getDdlGenerator(store).generateInitDdl());
        // The map key is the script's file name and "01" is the folder it goes into; with one
        // entry, exactly one saved file is expected.
        List<File> saved = DdlLoader.getInstance(project).saveDdlUpdates(store, Map.of("01.create.sql", ddl), "01");
        assertEquals(1, saved.size());
        // The folder path is update, then the store's dbms type (hsql), then the "01" folder, then
        // the file name.
        assertTrue(saved.get(0).getPath().endsWith("modules/core/db/update/hsql/01/01.create.sql"), saved.get(0).getPath());
        String script = Files.readString(saved.get(0).toPath(), StandardCharsets.UTF_8);
        assertTrue(script.contains("ID varchar(36) not null") && script.contains("NAME varchar(255)"), script);
    }

    @Test
    void endsEachIndexOfAnEmbeddedAttributeOnce() throws Exception {
        ImportedProject.copyExample(projectDir);
        // Stub annotation sources; JoinColumn declares name() because the entities below set name
        // on it.
        for (String annotation : List.of("ManyToOne", "Embedded", "Embeddable", "JoinColumn")) {
            write("javax/persistence/" + annotation + ".java", "package javax.persistence;\npublic @interface " + annotation
                    + (annotation.equals("JoinColumn") ? " { String name(); }" : " {}"));
        }
        String imports = "package com.demo.entity;\nimport javax.persistence.*;\n";
        // The embeddable holds two ManyToOne references to Customer, with the join columns HOME_ID
        // and WORK_ID.
        write("com/demo/entity/Address.java", imports + "@Embeddable public class Address {\n"
                + "@ManyToOne @JoinColumn(name = \"HOME_ID\") Customer home;\n@ManyToOne @JoinColumn(name = \"WORK_ID\") Customer work;\n}");
        write("com/demo/entity/Order.java", imports + "@Table(name = \"DEMO_ORDER\") @Entity(name = \"demo_Order\")\n"
                + "public class Order extends com.telsaria.cuba.core.entity.StandardEntity {\n@Embedded Address address;\n}");
        // Reads and rewrites the same file in place, because write resolves under
        // modules/global/src, and lists Order in its persistence unit.
        write("com/demo/persistence.xml", Files.readString(projectDir.resolve("modules/global/src/com/demo/persistence.xml"))
                .replace("</persistence-unit>", "<class>com.demo.entity.Order</class></persistence-unit>"));
        Project project = ImportedProject.open(projectDir, root).getProject();
        RdbmsStore store = StudioProject.getInstance(project).getMainDataStore();

        String constraints = ApplicationManager.getApplication().runReadAction((Computable<String>) () ->
                DdlGeneratorFactory.getInstance(project).getDdlGenerator(store).generateInitConstraints());
        // The HOME_ID index must end with a single "^" followed directly by the WORK_ID index,
        // which also ends with one "^".
        assertTrue(constraints.contains("(HOME_ID)^\ncreate index IDX_DEMO_ORDER_ON_WORK on DEMO_ORDER (WORK_ID)^\n"), constraints);
    }

    private void write(String path, String text) throws Exception {
        // Paths are relative to the global module's source folder.
        Path file = projectDir.resolve("modules/global/src/" + path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
