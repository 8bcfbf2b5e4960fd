package com.telsaria.studio.ui.app;

import com.telsaria.cuba.PlatformRepository;
import com.telsaria.studio.common.model.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * The fixture's project on the platform's stand-in repository (PlatformRepository, stubs): the platform
 * installed into the user's local Maven repository, and the project set to use it: build.gradle lists it as
 * app component and takes mavenLocal() into its buildscript repositories, so the studio (offline) unpacks its
 * sources from there.
 */
public final class PlatformArtifacts {

    private PlatformArtifacts() {
    }

    /** Installs the platform and points the project at it (before Projects > Import). */
    public static void install(StudioSessionFixture studio) throws IOException {
        PlatformRepository.install();
        studio.write("build.gradle", studio.read("build.gradle")
                .replace("    repositories {\n", "    repositories {\n        mavenLocal()\n")
                + "dependencies {\n    appComponent(\"" + PlatformRepository.GROUP + ":cuba-global:$cubaVersion\")\n}\n");
    }

    /**
     * The fixture's studio with its project open on the platform: the artifacts installed, the project
     * imported, its base projects' entities loaded. The project keeps no entity of its own (Customer goes):
     * the studio grants no entity without a subscription, and its licence check closes a project whose
     * own entities load (InvalidLicenseWindow), so the jobs work on the platform's entities. projectFiles
     * adds files to the project before it is imported.
     */
    public static StudioSessionFixture openPlatformProject(Path tempDir, Consumer<StudioSessionFixture> projectFiles)
            throws Exception {
        StudioSessionFixture studio = new StudioSessionFixture(tempDir, config -> { }, false);
        try {
            install(studio);
            projectFiles.accept(studio);
            String pkg = "modules/global/src/com/company/sales/";
            Files.delete(studio.projectDir.resolve(pkg + "entity/Customer.java"));
            studio.write(pkg + "persistence.xml", studio.read(pkg + "persistence.xml")
                    .replace("        <class>com.company.sales.entity.Customer</class>\n", ""));
            studio.write(pkg + "views.xml", studio.read(pkg + "views.xml")
                    .replaceAll("\\s*<view class=\"com.company.sales.entity.Customer\"[^>]*/>", ""));
            studio.importProject();
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            studio.await(() -> project.allBaseProjects().stream().anyMatch(bp -> !bp.getAllEntities().isEmpty()));
            return studio;
        } catch (Exception | AssertionError e) {
            studio.close();
            throw e;
        }
    }

    /** Removes the artifacts from the local repository. */
    static void remove() throws IOException {
        delete(PlatformRepository.repository());
        delete(PlatformRepository.vaadinThemes());
    }

    public static void delete(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (var paths = Files.walk(dir)) {
                for (Path p : paths.sorted((a, b) -> b.compareTo(a)).toList()) {
                    Files.delete(p);
                }
            }
        }
    }
}
