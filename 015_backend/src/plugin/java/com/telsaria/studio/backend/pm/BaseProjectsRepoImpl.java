package com.telsaria.studio.backend.pm;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The platform versions the plug-in knows, newest first, with the platform projects (add-ons) a
 * base projects group of that version may hold. PlatformVersion takes the first key as the last
 * known platform version. The versions are those the tree's project migrators lead to
 * (Migrator_6_10 in 005, Migrator_7_0 to Migrator_7_2 in 026); PlatformVersion supports 6.10 and
 * above.
 */
public class BaseProjectsRepoImpl {

    /**
     * A platform project found by its artifact group; FTS's group is the one FtsProject (005) uses.
     */
    public enum PlatformProject {
        FTS("com.telsaria.fts");

        private final String artifactGroup;

        PlatformProject(String artifactGroup) {
            this.artifactGroup = artifactGroup;
        }

        public String getArtifactGroup() {
            return artifactGroup;
        }
    }

    /**
     * Keys are platform minor versions; their insertion order is newest first.
     */
    public static final Map<String, Set<PlatformProject>> PLATFORM_PROJECTS;

    static {
        Map<String, Set<PlatformProject>> projects = new LinkedHashMap<>();
        projects.put("7.2", EnumSet.allOf(PlatformProject.class));
        projects.put("7.1", EnumSet.allOf(PlatformProject.class));
        projects.put("7.0", EnumSet.allOf(PlatformProject.class));
        projects.put("6.10", EnumSet.allOf(PlatformProject.class));
        PLATFORM_PROJECTS = Collections.unmodifiableMap(projects);
    }
}
