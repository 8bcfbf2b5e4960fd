/*
 * Builds a CubaModelImpl snapshot of a CUBA Gradle root project for the IDE's Gradle tooling.
 * canBuild accepts only the CubaModel class name. buildAll then reads into that one object, in
 * sequence: repositories, appComponent dependencies, the buildscript classpath, the nested maps of
 * the "cuba" property, the buildWar and buildUberJar tasks, buildWidgetSet, subproject plugins and
 * names, createDb tasks, and the "-global" project's compile dependencies. Most values are pulled
 * reflectively through Groovy's getProperties and cast directly. A value of an unexpected type
 * therefore throws, and that failure is reported under the title from getErrorMessageBuilder.
 */
package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.intellij.project.resolve.model.CubaModel;
import com.telsaria.studio.intellij.project.resolve.model.CubaModelImpl;
import com.telsaria.studio.intellij.project.resolve.model.DependencyModelImpl;
import com.telsaria.studio.intellij.project.resolve.model.OracleSystemCredentialsModelImpl;
import com.telsaria.studio.intellij.project.resolve.model.RepositoryModelImpl;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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

import static java.lang.Boolean.TRUE;
import static org.codehaus.groovy.runtime.DefaultGroovyMethods.getProperties;

public class CubaModelBuilderImpl implements ModelBuilderService {

    @Override
    public boolean canBuild(String modelName) {
        return CubaModel.class.getName().equals(modelName);
    }

    @Override
    public Object buildAll(String modelName, Project project) {
        // Only the root project that carries a "cuba" property gets a model. Subprojects and
        // non-CUBA builds get null.
        if (!project.getRootProject().equals(project) || !project.hasProperty("cuba"))
            return null;

        CubaModelImpl cubaModel = new CubaModelImpl();

        cubaModel.setProjectPath(project.getProjectDir().getAbsolutePath());

        // resolve repositories
        Iterable<ArtifactRepository> repositories = project.getRepositories();
        for (ArtifactRepository repo : repositories) {
            // Maven local only sets a flag and its location is not stored. Repository types other
            // than the two Maven kinds, such as Ivy or flat directories, are left out entirely.
            if (repo instanceof DefaultMavenLocalArtifactRepository) {
                cubaModel.setMavenLocal(true);
            } else if (repo instanceof DefaultMavenArtifactRepository) {
                DefaultMavenArtifactRepository mavenRepository = (DefaultMavenArtifactRepository) repo;
                // S3 and GCS repositories are skipped
                if ("s3".equals(mavenRepository.getUrl().getScheme()) || "gcs".equals(mavenRepository.getUrl().getScheme()))
                    continue;

                // Gradle's getCredentials throws IllegalArgumentException when the repository
                // holds credentials of another type. Such a repository is then missing from the
                // model rather than failing the build.
                try {
                    PasswordCredentials credentials =
                            mavenRepository.getCredentials(PasswordCredentials.class);
                    cubaModel.getRepositories().add(new RepositoryModelImpl(mavenRepository.getUrl().toString(), credentials.getUsername(), credentials.getPassword()));
                } catch (IllegalArgumentException e) {
                    // ignore
                }
            }
        }

        // resolve app components
        Configuration appComponentConfiguration = project.getConfigurations().findByName("appComponent");
        if (appComponentConfiguration != null) {
            // These are the declared dependencies, not resolved ones, so group and version are
            // whatever the build script wrote and may be null.
            for (Dependency dependency : appComponentConfiguration.getDependencies()) {
                cubaModel.getAppComponents().add(new DependencyModelImpl(dependency.getGroup(), dependency.getName(), dependency.getVersion()));
            }
        }

        // Find cuba-plugin artifact in buildscript classpath.

        Configuration classpath = project.getBuildscript().getConfigurations().findByName("classpath");
        if (classpath != null) {
            // Getting the resolved configuration forces resolution of the buildscript classpath.
            // If more than one artifact is named cuba-plugin, the last one iterated wins.
            classpath.getResolvedConfiguration().getResolvedArtifacts().forEach(resolvedArtifact -> {
                if (resolvedArtifact.getName().equals("cuba-plugin")) {
                    File file = resolvedArtifact.getFile();
                    cubaModel.setGradlePluginJarPath(file.getAbsolutePath());
                }
            });
        }

        // resolve cuba block settings
        Map cubaBlockProp = getProperties(project.property("cuba"));

        // artifact group and version
        Map artifactProp = getProperties(cubaBlockProp.get("artifact"));
        // Values are cast straight to String. Any other runtime type raises ClassCastException,
        // which aborts the whole model.
        cubaModel.setArtifactGroup((String) artifactProp.get("group"));
        cubaModel.setArtifactVersion((String) artifactProp.get("version"));
        // TRUE.equals treats a missing or non-Boolean isSnapshot as false.
        cubaModel.setArtifactSnapshot(TRUE.equals(artifactProp.get("isSnapshot")));

        // tomcat settings
        Map tomcatProp = getProperties(cubaBlockProp.get("tomcat"));
        // Tomcat ports are read as Strings here, unlike the uber-jar ports below, which are cast
        // to Integer.
        cubaModel.setTomcatDir((String) tomcatProp.get("dir"));
        cubaModel.setTomcatPort((String) tomcatProp.get("port"));
        cubaModel.setTomcatShutdownPort((String) tomcatProp.get("shutdownPort"));
        cubaModel.setTomcatAjpPort((String) tomcatProp.get("ajpPort"));
        cubaModel.setTomcatDebugPort((String) tomcatProp.get("debugPort"));

        // ide settings
        Map idePropr = getProperties(cubaBlockProp.get("ide"));
        cubaModel.setCopyright((String) idePropr.get("copyright"));

        // war building task
        Task buildWarTask = project.getTasks().findByName("buildWar");

        // The class is matched by substring rather than equality because Gradle generates
        // decorated subclasses of task types with altered names. A buildWar task of another type
        // leaves all war fields unset.
        if (buildWarTask != null && buildWarTask.getClass().getName().contains("CubaWarBuilding")) {
            Map propMap = getProperties(buildWarTask);

            cubaModel.setWarBuild(true);

            cubaModel.setWarAppHome((String) propMap.get("appHome"));
            cubaModel.setWarWebXml((String) propMap.get("webXmlPath"));
            // appProperties is turned into text with Groovy's toString instead of being cast, so a
            // map value is kept as its printed form.
            cubaModel.setWarAppProperties(DefaultGroovyMethods.toString(propMap.get("appProperties")));
            cubaModel.setWarIncludeJdbcDriver(TRUE.equals(propMap.get("includeJdbcDriver")));
            cubaModel.setWarIncludeContextXml(TRUE.equals(propMap.get("includeContextXml")));
            cubaModel.setWarCoreContextXml((String) propMap.get("coreContextXmlPath"));
            cubaModel.setWarHsqlInProcess(TRUE.equals((propMap.get("hsqlInProcess"))));
            cubaModel.setSingleWar(TRUE.equals((propMap.get("singleWar"))));
            cubaModel.setWarLogbackConfigFile((String) (propMap.get("logbackConfigurationFile")));
        }

        // uber jar building task
        Task buildUberJarTask = project.getTasks().findByName("buildUberJar");

        if (buildUberJarTask != null && buildUberJarTask.getClass().getName().contains("CubaUberJarBuilding")) {
            Map propMap = getProperties(buildUberJarTask);

            cubaModel.setUberJar(true);

            cubaModel.setUberCustomJettyEnvironmentXml((String) propMap.get("coreJettyEnvPath"));
            cubaModel.setUberAppProperties(DefaultGroovyMethods.toString(propMap.get("appProperties")));
            // The uber-jar port properties are expected to hold Integer values.
            cubaModel.setUberCorePort((Integer) propMap.get("corePort"));
            cubaModel.setUberWebPort((Integer) propMap.get("webPort"));
            cubaModel.setUberPortalPort((Integer) propMap.get("portalPort"));
            cubaModel.setUberLogbackConfigFile((String) (propMap.get("logbackConfigurationFile")));
            cubaModel.setSingleUberJar(TRUE.equals(propMap.get("singleJar")));
        }

        // buildWidgetSet task
        Set<Task> tasksWidgetSet = project.getTasksByName("buildWidgetSet", true);
        // The recursive lookup searches the root and every subproject. Only the first task
        // returned from the set supplies the style, so with several buildWidgetSet tasks the
        // choice depends on set order.
        if (!tasksWidgetSet.isEmpty()) {
            Task task = tasksWidgetSet.iterator().next();
            cubaModel.setWidgetSetStyle((String) task.property("style"));
        }

        //Is groovy support
        for (Project subproject : project.getSubprojects()) {
            // Only subprojects are checked, not the root. The loop stops at the first one that
            // applies the groovy plugin.
            if (subproject.getPluginManager().hasPlugin("groovy")) {
                cubaModel.setGroovySupport(true);
                break;
            }
        }

        //Gradle version
        cubaModel.setGradleVersion(project.getGradle().getGradleVersion());

        //Is front client
        cubaModel.setFrontClient(
                project.getSubprojects()
                        .stream()
                        .anyMatch(subproject -> subproject.getName().endsWith("-front"))
        );

        //oracle credentials
        List<Task> dbtasks = project.getAllprojects().stream()
                .flatMap(subproject ->
                        subproject.getTasks().stream()
                                .filter(task -> task.getName().startsWith("createDb")))
                .collect(Collectors.toList());

        // Keys are the database configuration names. For example, tasks createDb and
        // createDb_reports give keys "_MAIN_" and "reports". A task such as createDbFoo matches
        // the prefix filter but is skipped. When two projects have the same task name, the later
        // one overwrites the earlier entry.
        Map oracleCredentials = new HashMap<>();
        for (Task dbtask : dbtasks) {
            String name = dbtask.getName();
            String config;
            if (name.equals("createDb")) {
                config = "_MAIN_";
            } else if (name.startsWith("createDb_")) {
                config = name.substring("createDb_".length());
            } else {
                continue;
            }
            // A task without these properties still gets an entry, with null user or password.
            String user = dbtask.hasProperty("oracleSystemUser") ? (String) dbtask.property("oracleSystemUser") : null;
            String password = dbtask.hasProperty("oracleSystemPassword") ? (String) dbtask.property("oracleSystemPassword") : null;
            oracleCredentials.put(config, new OracleSystemCredentialsModelImpl(user, password));
        }
        cubaModel.setOracleCredentials(oracleCredentials);


        // Looks only at the first project whose name ends in "-global". If that project or its
        // "compile" configuration is absent, Optional.map yields empty and the result is false.
        // The check uses declared dependency names containing kotlin-stdlib.
        Boolean isKotlinSupport = project.getAllprojects().stream()
                .filter(p -> p.getName().endsWith("-global")).findFirst()
                .map(p -> p.getConfigurations().findByName("compile"))
                .map(Configuration::getDependencies)
                .map(dependencies -> dependencies.stream().anyMatch(dependency -> dependency.getName().contains("kotlin-stdlib")))
                .orElse(false);
        cubaModel.setKotlinSupport(isKotlinSupport);
        return cubaModel;
    }

    @NotNull
    @Override
    public ErrorMessageBuilder getErrorMessageBuilder(@NotNull Project project, @NotNull Exception e) {
        // Errors thrown anywhere in buildAll are reported with this title and description.
        return ErrorMessageBuilder.create(
                project, e, "CUBA Project resolve errors"
        ).withDescription("Unable to resolve CUBA project");
    }
}
