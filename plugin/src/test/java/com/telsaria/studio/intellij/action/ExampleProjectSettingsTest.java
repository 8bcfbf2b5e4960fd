package com.telsaria.studio.intellij.action;

import static com.telsaria.studio.intellij.action.ExampleEditorActionsTest.openExample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.datastore.DataStoreProviderId;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.host.PluginHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Project settings jobs on a copy of the example project, which the new-project wizard's templates write. */
@Tag("ide")
class ExampleProjectSettingsTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /** What the additional data store dialog hands on for a new JNDI store: its beans go to the core's Spring context. */
    @Test
    void addsAnAdditionalStoreToTheCoreSpringContext() throws Exception {
        PluginHost host = openExample(projectDir, root);
        RdbmsStore store = new RdbmsStore(StudioProject.getInstance(host.getProject()), DbType.POSTGRES,
                new DataStoreProviderId.JNDI("jdbc/orders"));
        store.setName("orders");

        DataStoreManager.getInstance(host.getProject()).editAdditionalDataStore(store, null);

        // before the wizard's core app properties named the Spring context, this threw "cuba.springContextConfig
        // app property is empty"
        assertTrue(ReadAction.compute(() -> PsiManager.getInstance(host.getProject())
                .findFile(host.findFile("modules/core/src/com/demo/spring.xml")).getText())
                .contains("<bean id=\"cubaDataSource_orders\""));
    }

    /** The WAR and uber JAR settings that the settings dialogs wrote come back from the import. */
    @Test
    void importReadsTheWarAndUberJarTasksBack() throws Exception {
        String build = Files.readString(Path.of("plugin/example-project/build.gradle"))
                + "\ntask buildWar(type: CubaWarBuilding) {\nappHome = '../app_home'\n}\n"
                + "task buildUberJar(type: CubaUberJarBuilding) {\nsingleJar = true\n}\n";
        StudioProject project = StudioProject.getInstance(openExample(projectDir, root, "build.gradle", build).getProject());

        assertEquals("../app_home", project.getWarBuild().getAppHome());
        assertTrue(project.hasUberJar());
    }
}
