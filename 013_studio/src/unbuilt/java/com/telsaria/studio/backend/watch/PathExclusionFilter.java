/*
 * Decides whether a path should be ignored by matching its location relative to a base directory
 * against a set of PathMatchers. The default constructor installs patterns for build output,
 * hidden files, backup files and IDE files. Patterns can be added but never removed.
 */
package com.telsaria.studio.backend.watch;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathExclusionFilter {

    private Logger log = LoggerFactory.getLogger(getClass());

    private Set<PathMatcher> matchers = new HashSet<>();

    public PathExclusionFilter() {
        addPatterns("glob:" + "build",
                "glob:" + "modules/*/build",
                "glob:" + "modules/*/bin",
                "glob:" + "out",
                "glob:" + ".*",
                "glob:" + "**/.*",
                "glob:" + "**~",
                "glob:" + "*.iws",
                "glob:" + "*.ipr",
                "glob:" + "**/*.iml",
                "glob:" + "**___jb*___");
    }

    public PathExclusionFilter(String... patterns) {
        addPatterns(patterns);
    }

    public void addPatterns(String... patterns) {
        for (String pattern : patterns) {
            if (FileSystems.getDefault().getSeparator().equals("\\")) {
                pattern = pattern.replace("/", "\\\\");
            }
            matchers.add(FileSystems.getDefault().getPathMatcher(pattern));
        }
    }

    public boolean isExcluded(Path basePath, Path path) {
        // Both paths must have the same form, or relativize throws IllegalArgumentException. The
        // whole relative path is matched, so "glob:build" excludes only the top-level build
        // directory, not a/build.
        Path relPath = basePath.relativize(path);
        for (PathMatcher matcher : matchers) {
            if (matcher.matches(relPath)) {
                log.trace("Path {} matches to a pattern, exclude it", path);
                return true;
            }
        }

        log.trace("Path {} doesn't match to any exclude patterns", path);
        return false;
    }
}
