/*
 * Holds glob PathMatchers and reports whether a path, relativized against a root, matches any of
 * them; the no-argument constructor preloads build output, IDE, hidden and dependency folders,
 * while the varargs one starts with only the given patterns.
 */
package com.telsaria.studio.backend.watch;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to check if the path matches one of the exclusion patterns.
 * Events concerning such a path are ignored.
 * Exclude service directories to avoid unnecessary operations.
 */
public class PathExclusionFilter {

    private Logger logger = LoggerFactory.getLogger(getClass());
    private Set<PathMatcher> matchers = new HashSet<>();

    public PathExclusionFilter() {
        addPatterns("glob:build",
                "glob:deploy",
                "glob:modules/*/build",
                "glob:modules/*/bin",
                "glob:out",
                "glob:studio-templates",
                "glob:.*",
                "glob:**/.*",
                "glob:**~",
                "glob:*.iws",
                "glob:*.ipr",
                "glob:**/*.iml",
                "glob:**___jb*___",
                "glob:modules/**/node_modules",
                "glob:modules/*/bower_components");
    }

    public PathExclusionFilter(String ...extraPatterns) {
        addPatterns(extraPatterns);
    }

    public void addPatterns(String ...patterns) {
        for (String pattern : patterns) {
            if (FileSystems.getDefault().getSeparator().equals("\\")) {
                pattern = pattern.replace("/", "\\\\");
            }
            matchers.add(FileSystems.getDefault().getPathMatcher(pattern));
        }
    }

    /**
     * Checks if the path relative to the root matches the mask patterns
     */
    public boolean isExcluded(Path pathRoot, Path pathFull) {
        Path relativePath = pathRoot.relativize(pathFull);
        for (PathMatcher pathMatcher : matchers) {
            // Any single match excludes, so the HashSet's iteration order does not matter.
            if (pathMatcher.matches(relativePath)) {
                logger.trace("Path {} matches to a pattern, exclude it", pathFull);
                return true;
            }
        }

        logger.trace("Path {} doesn't match to any exclude patterns", pathFull);

        return false;
    }
}
