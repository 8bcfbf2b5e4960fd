/*
 * Gradle tooling model builder that runs inside the Gradle build and gathers CUBA project settings
 * into a `CubaModelImpl` for the IDE. `canBuild` accepts only the `CubaModel` interface name.
 * `buildAll` answers only for the root project carrying a `cuba` property. It collects
 * repositories, `appComponent` dependencies, values from the `cuba` extension, optional
 * `buildWar`/`buildUberJar` settings, widgetset style, Groovy and front-module presence, the
 * Gradle version and `createDb` settings. `getErrorMessageBuilder` wraps any failure into a fixed
 * message for the IDE.
 */
package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.intellij.project.resolve.model.CubaModel;
import com.telsaria.studio.intellij.project.resolve.model.CubaModelImpl;
import com.telsaria.studio.intellij.project.resolve.model.DependencyModelImpl;
import com.telsaria.studio.intellij.project.resolve.model.RepositoryModelImpl;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.codehaus.groovy.runtime.DefaultGroovyMethods;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.repositories.ArtifactRepository;
import org.gradle.api.artifacts.repositories.PasswordCredentials;
import org.gradle.api.internal.artifacts.repositories.DefaultMavenArtifactRepository;
import org.gradle.api.internal.artifacts.repositories.DefaultMavenLocalArtifactRepository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.tooling.ErrorMessageBuilder;
import org.jetbrains.plugins.gradle.tooling.ModelBuilderService;

public class CubaModelBuilderImpl implements ModelBuilderService {

    @Override
    public boolean canBuild(String modelName) {
        // Models are requested by class name, so the check compares the fully qualified name of
        // `CubaModel`.
        return CubaModel.class.getName().equals(modelName);
    }

    @Override
    public Object buildAll(String modelName, Project project) {
        // Subprojects, and roots without a `cuba` property, yield null, which means no model is
        // built for them.
        if (!project.getRootProject().equals(project) || !project.hasProperty("cuba")) {
            return null;
        }
        CubaModelImpl model = new CubaModelImpl();

        for (ArtifactRepository repository : (Iterable<ArtifactRepository>) project.getRepositories()) {
            // Checked before the general Maven branch, so a local repository only sets the flag
            // and is never added to the repository list.
            if (repository instanceof DefaultMavenLocalArtifactRepository) {
                model.setMavenLocal(true);
            }
            else if (repository instanceof DefaultMavenArtifactRepository) {
                DefaultMavenArtifactRepository mavenRepository = (DefaultMavenArtifactRepository) repository;
                String scheme = mavenRepository.getUrl().getScheme();
                // Repositories with `s3` or `gcs` URLs are skipped entirely, appearing neither in
                // the list nor as Maven local.
                if ("s3".equals(scheme) || "gcs".equals(scheme)) {
                    continue;
                }
                try {
                    // A repository without password credentials throws `IllegalArgumentException`
                    // here; the catch below leaves it out of the list.
                    PasswordCredentials loginPass = (PasswordCredentials) mavenRepository.getCredentials(PasswordCredentials.class);
                    model.getRepositories().add(new RepositoryModelImpl(
                            mavenRepository.getUrl().toString(), loginPass.getUsername(), loginPass.getPassword()
                    ));
                } catch (IllegalArgumentException ignored) {
                    /* Repository has no password credentials */
                }
            }
        }

        Configuration appComponent = (Configuration) project.getConfigurations().findByName("appComponent");
        if (appComponent != null) {
            // Group and version are copied as Gradle reports them, so either can be null for some
            // dependency kinds.
            for (Dependency dep : (Iterable<Dependency>) appComponent.getDependencies()) {
                model.getAppComponents().add(new DependencyModelImpl(
                        dep.getGroup(), dep.getName(), dep.getVersion()
                ));
            }
        }

        // The `cuba` extension is a Groovy object read as a property map; absent keys give null,
        // and the `String` casts pass null through to the model.
        Map cuba = DefaultGroovyMethods.getProperties(project.property("cuba"));

        Map artifact = DefaultGroovyMethods.getProperties(cuba.get("artifact"));
        model.setArtifactGroup((String) artifact.get("group"));
        model.setArtifactVersion((String) artifact.get("version"));
        // `Boolean.TRUE.equals` turns a null or non-Boolean value into false instead of failing.
        model.setArtifactSnapshot(Boolean.TRUE.equals(artifact.get("isSnapshot")));

        Map tomcat = DefaultGroovyMethods.getProperties(cuba.get("tomcat"));
        model.setTomcatDir((String) tomcat.get("dir"));
        // Tomcat ports are read as strings here, whereas the uber-jar ports below are cast to
        // `Integer`.
        model.setTomcatPort((String) tomcat.get("port"));
        model.setTomcatShutdownPort((String) tomcat.get("shutdownPort"));
        model.setTomcatAjpPort((String) tomcat.get("ajpPort"));
        model.setTomcatDebugPort((String) tomcat.get("debugPort"));

        Map ide = DefaultGroovyMethods.getProperties(cuba.get("ide"));
        model.setCopyright((String) ide.get("copyright"));

        Task buildWar = (Task) project.getTasks().findByName("buildWar");
        // The task type is matched by a substring of its class name rather than `instanceof`, so
        // no compile-time dependency on the plugin's task class is needed.
        if (buildWar != null && buildWar.getClass().getName().contains("CubaWarBuilding")) {
            Map config = DefaultGroovyMethods.getProperties(buildWar);
            model.setWarBuild(true);
            model.setWarAppHome((String) config.get("appHome"));
            model.setWarWebXml((String) config.get("webXmlPath"));
            model.setWarAppProperties(DefaultGroovyMethods.toString(config.get("appProperties")));
            model.setWarIncludeJdbcDriver(Boolean.TRUE.equals(config.get("includeJdbcDriver")));
            model.setWarIncludeContextXml(Boolean.TRUE.equals(config.get("includeContextXml")));
            model.setWarCoreContextXml((String) config.get("coreContextXmlPath"));
            model.setWarHsqlInProcess(Boolean.TRUE.equals(config.get("hsqlInProcess")));
            model.setSingleWar(Boolean.TRUE.equals(config.get("singleWar")));
            model.setWarLogbackConfigFile((String) config.get("logbackConfigurationFile"));
        }

        Task buildUberJar = (Task) project.getTasks().findByName("buildUberJar");
        if (buildUberJar != null && buildUberJar.getClass().getName().contains("CubaUberJarBuilding")) {
            Map config = DefaultGroovyMethods.getProperties(buildUberJar);
            model.setUberJar(true);
            model.setUberCustomJettyEnvironmentXml((String) config.get("coreJettyEnvPath"));
            model.setUberAppProperties(DefaultGroovyMethods.toString(config.get("appProperties")));
            model.setUberCorePort((Integer) config.get("corePort"));
            model.setUberWebPort((Integer) config.get("webPort"));
            model.setUberPortalPort((Integer) config.get("portalPort"));
            model.setUberLogbackConfigFile((String) config.get("logbackConfigurationFile"));
            model.setSingleUberJar(Boolean.TRUE.equals(config.get("singleJar")));
        }

        // With the recursive flag the search covers the root and every subproject; when several
        // modules define the task, the first element of the returned set supplies the style.
        Set<Task> buildWidgetSetTasks = project.getTasksByName("buildWidgetSet", true);
        if (!buildWidgetSetTasks.isEmpty()) {
            Task buildWidgetSet = buildWidgetSetTasks.iterator().next();
            model.setWidgetSetStyle((String) buildWidgetSet.property("style"));
        }

        for (Project subproject : project.getSubprojects()) {
            // One subproject applying the `groovy` plugin is enough; the loop stops at the first
            // match.
            if (subproject.getPluginManager().hasPlugin("groovy")) {
                model.setGroovySupport(true);
                break;
            }
        }

        model.setGradleVersion(project.getGradle().getGradleVersion());

        // A front client is detected only by a subproject whose name ends in `-front`.
        model.setFrontClient(project.getSubprojects().stream()
                .anyMatch(p -> p.getName().endsWith("-front"))
        );

        // Searches the root and all subprojects, taking the first project in `getAllprojects`
        // order that defines `createDb`.
        Task createDbTask = project.getAllprojects().stream()
                .map(p -> (Task) p.getTasks().findByName("createDb"))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        if (createDbTask != null) {
            model.setDbmsDbType((String) createDbTask.property("dbms"));

            // Guarded by `hasProperty` because `Task.property` throws for a property the task does
            // not have.
            if (createDbTask.hasProperty("oracleSystemUser")) {
                model.setOracleSystemUser((String) createDbTask.property("oracleSystemUser"));
            }
            if (createDbTask.hasProperty("oracleSystemPassword")) {
                model.setOracleSystemPassword((String) createDbTask.property("oracleSystemPassword"));
            }
        }

        return model;
    }


    @NotNull
    @Override
    public ErrorMessageBuilder getErrorMessageBuilder(@NotNull Project project, @NotNull Exception e) {
        // Gives every build failure the same title and description, whatever the exception.
        return ErrorMessageBuilder.create(project, e, "CUBA Project resolve errors")
                .withDescription("Unable to resolve CUBA project");
    }
}
