/*
 * Each test builds a ProjectFolder with the named modules, points the project at a Tomcat folder
 * under the temporary dir and constructs a HotDeployer on the folder's event engine. One test
 * posts the running state, then file create and delete events, and checks the copy under the core
 * app's conf folder. The other two check how the portal flag and a saved drive-letter mapping
 * shape the deployer's directory list.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.appprops.ProjectFolder;
import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.RunningStateChangeEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Hot deploy while the project runs: a file of the core module changed outside the studio is
 * copied to the Tomcat conf folder of the core app, and a deleted one leaves it.
 */
class FileChangeTaskTest {

    @TempDir
    Path dir;

    /** The hot deployer of the folder's project, with a silent console. */
    private HotDeployer hotDeployer(ProjectFolder folder) {
        // Several collaborators are passed as null, and the console comes from a separate
        // StudioTestProject over the same dir.
        return new HotDeployer(folder.project, null, folder.eventEngine, new StudioTestProject(dir).console, folder.fileProc,
                null, folder.project.getAppLock(), null);
    }

    @Test
    void changedFileIsDeployedWhileRunning() throws Exception {
        ProjectFolder folder = new ProjectFolder(dir, "global", "core");
        Path tomcat = dir.resolve("deploy/tomcat");
        folder.project.setTomcatPath(tomcat.toString());
        // The result is dropped; the deployer only has to exist to react to the events posted on
        // folder.eventEngine below.
        hotDeployer(folder);
        // The running state is posted before the file event, so the copy is made while the project
        // counts as running.
        folder.eventEngine.post(new RunningStateChangeEvent(this, true));

        Path file = folder.write("modules/core/src/com/demo/messages.properties", "greeting = hello\n");
        folder.eventEngine.post(new FileChangeEvent(file, FileChangeEvent.Type.CREATE));
        // The target is tomcat/conf/<module prefix>-core/ followed by the file's path below the
        // module's src folder.
        Path deployed = tomcat.resolve("conf/" + folder.project.getModulePrefix() + "-core/com/demo/messages.properties");
        assertEquals("greeting = hello\n", Files.readString(deployed));

        Files.delete(file);
        folder.eventEngine.post(new FileChangeEvent(file, FileChangeEvent.Type.DELETE));
        // The DELETE event removes the deployed copy.
        assertFalse(Files.exists(deployed));
    }

    @Test
    void portalFlagTurnedOffAndOnAgainKeepsOnePortalMapping() {
        ProjectFolder folder = new ProjectFolder(dir, "global", "core", "portal");
        folder.project.setTomcatPath(dir.resolve("deploy/tomcat").toString());
        HotDeployer deployer = hotDeployer(folder);
        // The mappings as the folder sets them up, with the portal module present.
        List<Pair<Path, Path>> defaults = deployer.getDirectories();

        for (boolean portal : new boolean[]{false, true}) {
            ProjectChangeEvent event = new ProjectChangeEvent(folder.project, this);
            folder.project.setPortal(portal);
            event.postIfChanged(folder.eventEngine);
            // With the flag off there is one mapping fewer than the defaults; turning it back on
            // restores the default count, not one more.
            assertEquals(portal ? defaults.size() : defaults.size() - 1, deployer.getDirectories().size());
        }
    }

    @Test
    void savedMappingWithDriveLetterKeepsItsTomcatFolder() {
        ProjectFolder folder = new ProjectFolder(dir, "global", "core");
        Path tomcat = dir.resolve("deploy/tomcat");
        folder.project.setTomcatPath(tomcat.toString());
        // The saved mapping is source:target, and the source starts with a drive letter whose
        // colon must not be read as the separator.
        folder.project.setSettingsValue("hotDeployMapping", "C:/work/demo/modules/core/src:conf/demo-core",
                SettingsType.PROJECT);
        HotDeployer deployer = hotDeployer(folder);

        List<Pair<Path, Path>> mappings = deployer.getDirectories();
        assertEquals(1, mappings.size());
        // The relative target conf/demo-core resolves against the project's Tomcat path.
        assertEquals(tomcat.resolve("conf/demo-core"), mappings.get(0).second);
    }
}
