/*
 * Decides whether a path should be left out of file watching by testing it against glob matchers.
 * Patterns are compiled once by addExcludes and checked by isExcluded against the path taken
 * relative to a base directory; the no-argument constructor loads a built-in list.
 */
package com.telsaria.studio.backend.watch;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchExcludes {

    private Logger log = LoggerFactory.getLogger(getClass());

    private Set<PathMatcher> excludes = new HashSet<>();

    public WatchExcludes() {
        addExcludes(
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
                "glob:modules/**/node_modules",
                "glob:modules/*/bower_components");
    }

    public WatchExcludes(String... paths) {
        addExcludes(paths);
    }

    public void addExcludes(String... paths) {
        for (String path : paths) {
            if (FileSystems.getDefault().getSeparator().equals("\\")) {
                // The replacement writes an escaped backslash into the glob, which then matches a
                // single Windows separator.
                path = path.replace("/", "\\\\");
            }
            excludes.add(FileSystems.getDefault().getPathMatcher(path));
        }
    }

    public boolean isExcluded(Path basePath, Path path) {
        // relativize needs both paths to be absolute or both relative, or it throws; for example,
        // base /ws/p and /ws/p/out give out.
        Path p = basePath.relativize(path);
        for (PathMatcher matcher : excludes) {
            if (matcher.matches(p)) {
                log.trace("Path {} matches to a pattern, exclude it", path);
                return true;
            }
        }

        log.trace("Path {} doesn't match to any exclude patterns", path);

        return false;
    }
}
