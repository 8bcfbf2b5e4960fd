package com.telsaria.studio.ui.pm;

import com.telsaria.cuba.PlatformRepository;
import com.telsaria.studio.backend.ModelHolder;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.ProjectView;
import com.telsaria.studio.ui.app.StudioSessionFixture;

import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vaadin.hene.popupbutton.PopupButton;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static com.telsaria.studio.ui.app.StudioSessionFixture.type;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Projects > Create new: NewProjectWindow writes the project from the studio's new-project templates
 * (pm/newProject, and pm/newProjectByVersion for the chosen platform version) and opens it in ProjectView;
 * its own check refuses a namespace that does not start with a letter. On the platform's repository as a
 * file: folder (its stand-in installed into the local Maven repository), the project opens with the platform.
 */
class NewProjectWindowTest {

    @TempDir
    Path dir;

    /** Create new, with the project's name, folder, namespace and root package typed in; the platform is the latest. */
    private NewProjectWindow createNew(StudioSessionFixture studio, String namespace) {
        return studio.ui(() -> {
            studio.button("ProjectSelectionWindow.createNew").click();
            NewProjectWindow window = studio.find(NewProjectWindow.class, w -> true);
            window.nameField.setValue("shop");
            window.pathField.setValue(dir.resolve("shop").toString());
            window.namespaceField.setValue(namespace);
            window.rootPackageField.setValue("com.company.shop");
            click(window, "Ctrl+Enter");
            return window;
        });
    }

    /** A folder typed from its first character, a lone separator: the name still follows the folder. */
    @Test
    void theNameFollowsAFolderTypedFromItsLeadingSeparator() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> { }, false)) {
            String name = studio.ui(() -> {
                studio.button("ProjectSelectionWindow.createNew").click();
                NewProjectWindow window = studio.find(NewProjectWindow.class, w -> true);
                type(window.pathField, File.separator);
                type(window.pathField, dir.resolve("shop").toString());
                return window.nameField.getValue();
            });
            assertEquals("shop", name);
        }
    }

    /** A root package typed by hand stays when a typed folder renames the project; the namespace follows. */
    @Test
    void aRootPackageTypedByHandStaysWhenATypedFolderRenamesTheProject() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> { }, false)) {
            List<String> fields = studio.ui(() -> {
                studio.button("ProjectSelectionWindow.createNew").click();
                NewProjectWindow window = studio.find(NewProjectWindow.class, w -> true);
                window.rootPackageField.setValue("org.acme.shop");
                type(window.pathField, dir.resolve("shop").toString());
                return List.of(window.nameField.getValue(), window.namespaceField.getValue(),
                        window.rootPackageField.getValue());
            });
            assertEquals(List.of("shop", "shop", "org.acme.shop"), fields);
        }
    }

    @Test
    void createsTheProjectAndOpensItWithItsModules() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> { }, false)) {
            createNew(studio, "shop");
            studio.await(() -> studio.find(ProjectView.class, v -> true) != null);

            // the project as the studio read it back from the written files
            Project project = studio.ui(() -> studio.app.getBean(ModelHolder.class).getProject());
            assertEquals(dir.resolve("shop").toString(), project.getPath());
            assertEquals("shop", project.getName());
            assertEquals(StudioSessionFixture.PLATFORM, project.getCubaGradlePluginVersion());
            assertEquals(StudioSessionFixture.PLATFORM, project.getBaseProjectsGroup().getVersion());
            assertEquals("com.company.shop", project.getArtifactGroup());
            assertEquals("jdbc:hsqldb:hsql://localhost/shop", project.getMainDbProperties().getUrl());
            assertTrue(Files.exists(dir.resolve("shop/modules/global/src/com/company/shop/persistence.xml")));
            // the project navigator's modules: core and web exist (remove), gui does not (create)
            List<String> modules = studio.ui(() -> {
                ProjectNavigatorContent navigator = studio.find(ProjectNavigatorContent.class, c -> true);
                VerticalLayout popup = (VerticalLayout) find(navigator, PopupButton.class,
                        p -> "ProjectNavigatorContent.manageModules".equals(p.getCaption())).getContent();
                return List.of(popup.getComponent(0).getCaption(), popup.getComponent(1).getCaption(),
                        popup.getComponent(2).getCaption());
            });
            assertEquals(List.of("ProjectNavigatorContent.removeModule", "ProjectNavigatorContent.createNewModule",
                    "ProjectNavigatorContent.removeModule"), modules);
        }
    }

    /**
     * Online, with the local Maven repository that holds the platform (PlatformRepository) as the studio's
     * repository, a file: URL known from base-projects.xml: the version is read from the folder, and the new
     * project's platform sources are unpacked from it.
     */
    @Test
    void createsTheProjectOnThePlatformOfAFileRepository() throws Exception {
        String url = "file://" + PlatformRepository.localRepository();
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> {
            c.setOfflineMode(false);
            c.setRepositoryUrl(url);
        }, false)) {
            PlatformRepository.install();
            Files.writeString(Studio.getBaseProjectsVersionCachePath(), "<base-projects><repository><url>" + url
                    + "</url><auth name=\"\" password=\"\"/></repository></base-projects>");
            createNew(studio, "shop");
            studio.await(() -> studio.find(ProjectView.class, v -> true) != null);

            Project project = studio.ui(() -> studio.app.getBean(ModelHolder.class).getProject());
            assertEquals(PlatformRepository.VERSION, project.getBaseProjectsGroup().getVersion());
            assertTrue(Files.readString(dir.resolve("shop/build.gradle")).contains("url '" + url + "'"));
            studio.await(() -> project.allBaseProjects().stream().flatMap(bp -> bp.getAllEntities().stream())
                    .anyMatch(e -> "sec$User".equals(e.getName())));
        }
    }

    /** Offline, without the Gradle version of the platform downloaded: nothing is created, and the window stays open. */
    @Test
    void theWindowStaysOpenWhenGradleIsMissingOffline() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> { }, false)) {
            PlatformArtifacts.delete(Paths.get(System.getProperty("user.home"), ".gradle", "wrapper", "dists"));
            NewProjectWindow window = createNew(studio, "shop");
            // the progress dialog closes once the creation task has ended
            studio.await(() -> studio.find(OptionsDialog.class, d -> true) == null);

            assertTrue(studio.ui(() -> studio.notifications().toString()).contains("ProjectSelectionScreen.noGradleInOfflineMode"));
            assertTrue(studio.ui(() -> studio.app.getWindows().contains(window)), "the window stays open");
            assertFalse(Files.exists(dir.resolve("shop/build.gradle")));
        }
    }

    @Test
    void aNamespaceStartingWithADigitIsRefused() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> { }, false)) {
            NewProjectWindow window = createNew(studio, "2shop");

            assertTrue(studio.ui(() -> studio.notifications().toString()).contains("NewProjectWindow.inappropriateNamespace"));
            assertTrue(studio.ui(() -> studio.app.getWindows().contains(window)), "the window stays open");
            assertFalse(Files.exists(dir.resolve("shop")));
        }
    }
}
