/*
 * Decides whether a path under a root should be skipped by testing its root-relative form against
 * a set of glob or regex matchers from the default file system. The no-argument constructor loads
 * patterns for build output, IDE files, backups and hidden names; addPatterns can extend either
 * instance later.
 */
package com.telsaria.studio.backend.y;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcludeFilter {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private Set<PathMatcher> matchers = new HashSet<>();

    public ExcludeFilter() {
        addPatterns(
                "glob:build",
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
                "glob:modules/*/node_modules",
                "glob:modules/*/bower_components");
    }

    public ExcludeFilter(String... patterns) {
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

    public boolean matches(Path root, Path path) {
        Path relativePath = root.relativize(path);
        for (PathMatcher matcher : matchers) {
            if (matcher.matches(relativePath)) {
                logger.trace("Path {} matches to a pattern, exclude it", path);
                return true;
            }
        }
        logger.trace("Path {} doesn't match to any exclude patterns", path);
        return false;
    }

}
