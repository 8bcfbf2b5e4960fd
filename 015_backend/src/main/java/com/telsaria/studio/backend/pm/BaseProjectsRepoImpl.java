package com.telsaria.studio.backend.pm;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The platform versions the plug-in knows, newest first, each with the names of the optional
 * projects (reports, workflow, ...) that can join a platform group of that version.
 * <p>
 * The list is derived from what the code already knows: the 7.x versions from PlatformVersion's
 * platform_7_N_plus checks and 6.10 from its unsupported-version message (which names 6.10 as the
 * oldest supported one); the 6.x versions and their optional projects from the web studio's
 * BaseProjectsRepo.SUPPORTED. Versions newer than 6.8 take the optional projects of 6.8, the
 * newest that BaseProjectsRepo lists.
 */
public class BaseProjectsRepoImpl {

    public static final Map<String, Set<String>> PLATFORM_PROJECTS;

    static {
        Map<String, Set<String>> known = new LinkedHashMap<>();
        Set<String> newest = optionalProjects("6.8");
        for (String version : new String[]{"7.4", "7.2", "7.1", "7.0", "6.10"}) {
            known.put(version, newest);
        }
        for (String version : BaseProjectsRepo.SUPPORTED.keySet()) {
            known.put(version, optionalProjects(version));
        }
        PLATFORM_PROJECTS = Collections.unmodifiableMap(known);
    }

    private static Set<String> optionalProjects(String version) {
        Set<String> names = new LinkedHashSet<>();
        for (Enum<?> project : BaseProjectsRepo.SUPPORTED.get(version)) {
            names.add(project.name());
        }
        return Collections.unmodifiableSet(names);
    }
}
