/*
 * Builds a root project and one subproject from the project() factory, both carrying the cuba
 * property. Only the subproject gets a dbscripts configuration, and it resolves to one zip. The
 * subproject's DB artifact model is expected to list that zip with its group, while the root
 * project gets no model.
 */
package com.telsaria.studio.intellij.project.resolve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telsaria.studio.intellij.project.resolve.model.DbArtifactModel;

import java.io.File;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.ModuleVersionIdentifier;
import org.gradle.api.artifacts.ResolvedArtifact;
import org.jetbrains.plugins.gradle.tooling.ModelBuilderService;
import org.junit.jupiter.api.Test;

/**
 * The Gradle model builder of a subproject's DB script artifacts, found as Gradle's tooling finds model
 * builders (the services of META-INF/services), and asked for the DbArtifactModel of a subproject whose
 * dbscripts configuration resolves to one artifact. The Gradle build it would run in is played by a
 * small project of the Gradle API's types.
 */
class DbArtifactModelBuilderImplTest {

    /**
     * A null rootProject makes the project its own root. hasProperty is true only for cuba, and
     * only when cuba is set; the configuration container returns dbscripts for that name and null
     * for any other.
     */
    private static Project project(Project rootProject, boolean cuba, Configuration dbscripts) {
        return new Project() {
            public Project getRootProject() {
                return rootProject == null ? this : rootProject;
            }

            public boolean hasProperty(String propertyName) {
                return cuba && "cuba".equals(propertyName);
            }

            public org.gradle.api.artifacts.ConfigurationContainer getConfigurations() {
                return name -> "dbscripts".equals(name) ? dbscripts : null;
            }

            // Drops every logged message.
            public org.gradle.api.logging.Logger getLogger() {
                return message -> { };
            }

            // the members only the CUBA model builder calls
            public String getName() {
                return null;
            }

            public File getProjectDir() {
                return null;
            }

            public org.gradle.api.artifacts.dsl.RepositoryHandler getRepositories() {
                return null;
            }

            public org.gradle.api.initialization.dsl.ScriptHandler getBuildscript() {
                return null;
            }

            public Object property(String propertyName) {
                return null;
            }

            public org.gradle.api.tasks.TaskContainer getTasks() {
                return null;
            }

            public Set<org.gradle.api.Task> getTasksByName(String name, boolean recursive) {
                return null;
            }

            public Set<Project> getSubprojects() {
                return null;
            }

            public Set<Project> getAllprojects() {
                return null;
            }

            public org.gradle.api.plugins.PluginManager getPluginManager() {
                return null;
            }

            public org.gradle.api.invocation.Gradle getGradle() {
                return null;
            }
        };
    }

    @Test
    void reportsTheResolvedDbArtifactsOfACubaSubproject() {
        // Picks the first service-loaded builder accepting the DbArtifactModel class name, failing
        // the test if there is none.
        ModelBuilderService builder = StreamSupport.stream(ServiceLoader.load(ModelBuilderService.class).spliterator(), false)
                .filter(service -> service.canBuild(DbArtifactModel.class.getName()))
                .findFirst().orElseThrow();
        // The expected string uses File.toString just as the model's side does, so the check holds
        // whatever path separator the platform uses.
        File zip = new File("/repo/com/demo/demo-core/1.0/demo-core-1.0-db.zip");
        // Its group, com.demo, is what the model should report as the artifact's groupId.
        ModuleVersionIdentifier id = new ModuleVersionIdentifier() {
            public String getGroup() {
                return "com.demo";
            }

            public String getName() {
                return "demo-core";
            }
        };
        ResolvedArtifact artifact = new ResolvedArtifact() {
            public File getFile() {
                return zip;
            }

            public String getName() {
                return "demo-core";
            }

            public org.gradle.api.artifacts.ResolvedModuleVersion getModuleVersion() {
                // The resolved module version answers only its id.
                return () -> id;
            }
        };
        Configuration dbscripts = new Configuration() {
            public org.gradle.api.artifacts.ResolvedConfiguration getResolvedConfiguration() {
                // Resolving dbscripts yields exactly this one artifact.
                return () -> Set.of(artifact);
            }

            public org.gradle.api.artifacts.DependencySet getDependencies() {
                return null;
            }
        };
        // The root: cuba property set, no dbscripts configuration, and its own root.
        Project rootProject = project(null, true, null);

        // The subproject carries both the cuba property and the dbscripts configuration, with the
        // root above as its root.
        DbArtifactModel model = (DbArtifactModel) builder.buildAll(DbArtifactModel.class.getName(),
                project(rootProject, true, dbscripts));

        List<String> artifacts = model.getArtifacts().stream()
                .map(item -> item.getGroupId() + " " + item.getFile()).collect(Collectors.toList());
        assertEquals(List.of("com.demo " + zip), artifacts);
        // The root project is expected to get null, so only the subproject yields a
        // DbArtifactModel here.
        assertNull(builder.buildAll(DbArtifactModel.class.getName(), rootProject));
    }
}
