/*
 * Builds the Gradle API objects of a two-project build: a root project demo with a cuba block, and
 * a front subproject demo-front. Most of them are map-backed proxies made by gradle(). The
 * service-loaded builder is asked for the root's CubaModel, and each field is checked, including
 * that the front subproject gets no model. The root and front maps refer to each other's proxies,
 * so they are filled in two passes. This works because a proxy reads its map on every call, so
 * entries put after the proxy is made are still answered.
 */
package com.telsaria.studio.intellij.project.resolve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsaria.studio.intellij.project.resolve.model.CubaModel;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.artifacts.dsl.RepositoryHandler;
import org.gradle.api.artifacts.repositories.PasswordCredentials;
import org.gradle.api.initialization.dsl.ScriptHandler;
import org.gradle.api.internal.artifacts.repositories.DefaultMavenArtifactRepository;
import org.gradle.api.internal.artifacts.repositories.DefaultMavenLocalArtifactRepository;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.plugins.PluginManager;
import org.gradle.api.tasks.TaskContainer;
import org.jetbrains.plugins.gradle.tooling.ModelBuilderService;
import org.junit.jupiter.api.Test;

/**
 * The Gradle model builder of the CUBA project model, found as Gradle's tooling finds model builders (the
 * services of META-INF/services), and asked for the CubaModel of a root project with a cuba block, a Maven
 * repository with credentials, Maven local, an app component and a front subproject. The Gradle build it
 * would run in is played by objects of the Gradle API's types that answer the members the builder calls.
 */
class CubaModelBuilderImplTest {

    /** An object of a Gradle API type whose members answer from the map, by member name (and argument). */
    @SuppressWarnings("unchecked")
    private static <T> T gradle(Class<T> type, Map<String, Object> answers) {
        // Equals, hashCode and toString go by identity and type name, so two proxies of one type
        // stay distinct in Set.of, which throws on equal elements.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return type.getSimpleName();
                default:
                    // A Map answer is keyed by the first argument: with hasProperty mapped to
                    // {cuba: true}, hasProperty("cuba") yields true and any other name null. A
                    // member absent from the map also yields null, and for a primitive return type
                    // the proxy then throws NullPointerException.
                    Object answer = answers.get(method.getName());
                    return answer instanceof Map ? ((Map<Object, Object>) answer).get(args[0]) : answer;
            }
        });
    }

    /** The cuba block of the build script, whose properties the builder reads as Groovy reads them. */
    public static class CubaBlock {
        public Artifact getArtifact() {
            return new Artifact();
        }

        public Tomcat getTomcat() {
            return new Tomcat();
        }

        public Ide getIde() {
            return new Ide();
        }
    }

    public static class Artifact {
        public String getGroup() {
            return "com.demo";
        }

        public String getVersion() {
            return "1.0";
        }

        /**
         * Groovy reads the property isSnapshot through this getter; the test expects it as true in
         * the model.
         */
        public boolean getIsSnapshot() {
            return true;
        }
    }

    public static class Tomcat {
        public String getDir() {
            return "deploy/tomcat";
        }

        public String getPort() {
            return "8080";
        }
    }

    public static class Ide {
        public String getCopyright() {
            return "Demo";
        }
    }

    /**
     * A plain HashSet typed as DependencySet, so the appComponent configuration hands back real,
     * iterable dependencies.
     */
    private static class Dependencies extends HashSet<Dependency> implements DependencySet {
    }

    @Test
    void buildsTheCubaModelOfTheRootProject() {
        // Takes the first registered ModelBuilderService that accepts the CubaModel class name; if
        // none does, orElseThrow fails the test with NoSuchElementException.
        ModelBuilderService builder = StreamSupport.stream(ServiceLoader.load(ModelBuilderService.class).spliterator(), false)
                .filter(service -> service.canBuild(CubaModel.class.getName()))
                .findFirst().orElseThrow();
        PasswordCredentials credentials = gradle(PasswordCredentials.class, Map.of("getUsername", "admin", "getPassword", "secret"));
        // Of the two repositories only this one is expected in the model's list, paired with the
        // user its credentials give (admin); the Maven local one is expected only as the
        // isMavenLocal flag.
        DefaultMavenArtifactRepository maven = new DefaultMavenArtifactRepository() {
            public URI getUrl() {
                return URI.create("https://repo.example.com/content/groups/work");
            }

            public <T> T getCredentials(Class<T> credentialsType) {
                return credentialsType.cast(credentials);
            }
        };
        DefaultMavenLocalArtifactRepository mavenLocal = new DefaultMavenLocalArtifactRepository() {
            public URI getUrl() {
                return new File("/home/demo/.m2/repository").toURI();
            }

            public <T> T getCredentials(Class<T> credentialsType) {
                return null;
            }
        };
        Dependency global = gradle(Dependency.class, Map.of("getGroup", "com.telsaria.cuba", "getName", "cuba-global", "getVersion", "7.2.0"));
        Dependencies dependencies = new Dependencies();
        dependencies.add(global);
        // Its dependency set holds the single global dependency, which the model should report as
        // com.telsaria.cuba:cuba-global:7.2.0.
        Configuration appComponent = gradle(Configuration.class, Map.of("getDependencies", dependencies));
        // HashMap copies, because getRootProject, getSubprojects, getAllprojects and the front's
        // getTasks are put in only once the proxies they name exist.
        Map<String, Object> front = new HashMap<>(Map.of("getName", "demo-front",
                "getPluginManager", gradle(PluginManager.class, Map.of("hasPlugin", Map.of("groovy", false)))));
        // Buildscript configurations and tasks answer findByName with an empty map, so every
        // lookup by name gives null; the root has no tasks at all.
        Map<String, Object> root = new HashMap<>(Map.of("getName", "demo", "getProjectDir", new File("/work/demo"),
                "hasProperty", Map.of("cuba", true), "property", Map.of("cuba", new CubaBlock()),
                "getRepositories", gradle(RepositoryHandler.class, Map.of("iterator", List.of(maven, mavenLocal).iterator())),
                "getConfigurations", gradle(ConfigurationContainer.class, Map.of("findByName", Map.of("appComponent", appComponent))),
                "getBuildscript", gradle(ScriptHandler.class, Map.of("getConfigurations", gradle(ConfigurationContainer.class, Map.of("findByName", Map.of())))),
                "getTasks", gradle(TaskContainer.class, Map.of("findByName", Map.of(), "stream", Stream.empty())),
                "getTasksByName", Set.of(),
                "getGradle", gradle(Gradle.class, Map.of("getGradleVersion", "6.8.3"))));
        Project rootProject = gradle(Project.class, root);
        Project frontProject = gradle(Project.class, front);
        // Closes the cycle: the root's getRootProject answers the root itself, and the front's
        // answers the root too.
        root.put("getRootProject", rootProject);
        root.put("getSubprojects", Set.of(frontProject));
        root.put("getAllprojects", Set.of(rootProject, frontProject));
        front.put("getRootProject", rootProject);
        front.put("getTasks", gradle(TaskContainer.class, Map.of("stream", Stream.empty())));

        CubaModel model = (CubaModel) builder.buildAll(CubaModel.class.getName(), rootProject);

        // Joins three fields into one string so a single assertion shows all of them on failure;
        // the values come from Artifact, Tomcat and Ide above.
        assertEquals("com.demo 1.0 true", model.getArtifactGroup() + " " + model.getArtifactVersion() + " " + model.isArtifactSnapshot());
        assertEquals("deploy/tomcat 8080 Demo", model.getTomcatDir() + " " + model.getTomcatPort() + " " + model.getCopyright());
        assertEquals(List.of("https://repo.example.com/content/groups/work admin"), model.getRepositories().stream()
                .map(repository -> repository.getUrl() + " " + repository.getUser()).collect(Collectors.toList()));
        assertTrue(model.isMavenLocal());
        assertEquals(List.of("com.telsaria.cuba:cuba-global:7.2.0"), model.getAppComponents().stream()
                .map(dependency -> dependency.getGroup() + ":" + dependency.getName() + ":" + dependency.getVersion())
                .collect(Collectors.toList()));
        // With demo-front, which lacks the groovy plugin, as the only subproject, the model is
        // expected to flag a front client.
        assertTrue(model.isFrontClient());
        assertEquals("6.8.3", model.getGradleVersion());
        // The same builder asked of the front subproject is expected to give null, so only the
        // root project yields a CubaModel.
        assertNull(builder.buildAll(CubaModel.class.getName(), frontProject));
    }
}
