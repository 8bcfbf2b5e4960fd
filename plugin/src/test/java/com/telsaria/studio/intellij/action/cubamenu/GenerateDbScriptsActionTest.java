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
 * entity's table with its columns, in the folder of the store's dbms type.
 */
@Tag("ide")
class GenerateDbScriptsActionTest {
    @TempDir
    Path projectDir;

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

        String ddl = ApplicationManager.getApplication().runReadAction((Computable<String>) () ->
                DdlGeneratorFactory.getInstance(project).getDdlGenerator(store).generateInitDdl());
        List<File> saved = DdlLoader.getInstance(project).saveDdlUpdates(store, Map.of("01.create.sql", ddl), "01");
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getPath().endsWith("modules/core/db/update/hsql/01/01.create.sql"), saved.get(0).getPath());
        String script = Files.readString(saved.get(0).toPath(), StandardCharsets.UTF_8);
        assertTrue(script.contains("ID varchar(36) not null") && script.contains("NAME varchar(255)"), script);
    }
}
