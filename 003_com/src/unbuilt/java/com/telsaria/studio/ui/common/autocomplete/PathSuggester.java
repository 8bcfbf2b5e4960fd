/*
 * Suggests subdirectory names under a module's source directory for a path being typed, with
 * segments separated by dots or by slashes. The text up to the caret is split into a parent path
 * and a partial last segment. The parent is resolved against the module's source path, and each
 * child directory whose name starts with the partial segment becomes a suggestion ending at the
 * caret.
 */
package com.telsaria.studio.ui.common.autocomplete;

import com.google.common.base.Splitter;
import com.telsaria.studio.common.model.Module;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.aceeditor.Suggestion;

public class PathSuggester {

    private static Logger logger = LoggerFactory.getLogger(PathSuggester.class);

    public static List<Suggestion> suggestPaths(Module module, CompletionContext context, boolean dots) {
        String path = (String) context.getValue();
        // Blank text, or a caret at or before the start, lists every directory at the source root.
        if (StringUtils.isBlank(path) || context.getPosition() <= 0) {
            return listDirectories(Collections.emptyList(), "", module, context);
        }

        // Text after the caret is ignored.
        String sub = path.substring(0, context.getPosition());

        String separator = dots ? "." : "/";
        List<String> pathSegments = Splitter.on(separator).splitToList(sub);
        // A trailing separator means a new segment has begun, so the prefix is empty.
        String lastSegment = sub.endsWith(separator) ? "" : pathSegments.get(pathSegments.size() - 1);
        // A single segment with no trailing separator has no parent, so "co" searches the source
        // root. With dots, "com.tel" gives the parent [com] and the prefix "tel". "com." keeps
        // every split piece as the parent and uses an empty prefix.
        List<String> parentPath = (pathSegments.size() == 1 && !sub.endsWith(separator)) ? Collections.emptyList() :
                sub.endsWith(separator) ? new ArrayList<>(pathSegments) : pathSegments.subList(0, pathSegments.size() - 1);

        return listDirectories(parentPath, lastSegment, module, context);
    }

    private static List<Suggestion> listDirectories(List<String> parentPath, String lastSegment, Module module, CompletionContext ctx) {
        Path parentDir = Paths.get(module.getSrcPath().toString(), parentPath.toArray(new String[parentPath.size()]));
        // A parent directory that does not exist gives no suggestions instead of an exception.
        if (!Files.exists(parentDir)) {
            return Collections.emptyList();
        }

        List<Suggestion> suggestions = new ArrayList<>();
        // Try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(parentDir)) {
            // Only directories are offered; files with matching names are skipped.
            files.filter(p -> StringUtils.startsWith(p.getFileName().toString(), lastSegment) && Files.isDirectory(p))
                    .forEach(p -> suggestions.add(SuggestionFactory.createSuggestion(ctx, p.getFileName().toString(), null, ctx.getPosition(), lastSegment)));
            return suggestions;
        } catch (IOException e) {
            // A listing failure is logged with its directory and yields an empty list.
            logger.warn("Unable to get list files for: " + parentDir, e);
            return Collections.emptyList();
        }
    }

}
