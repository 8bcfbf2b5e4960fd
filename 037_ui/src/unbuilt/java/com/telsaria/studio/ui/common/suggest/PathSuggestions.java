/*
 * Proposes subdirectory names under the menu source's source folder for the text before the
 * cursor. suggestPaths splits that text at '.' or '/' into a directory path and a partial name.
 * listDirectories resolves the path under getSrcPath, lists only its direct entries, and turns
 * each directory whose name starts with the partial name into a suggestion.
 */
package com.telsaria.studio.ui.common.suggest;

import com.google.common.base.Splitter;
import com.telsaria.studio.common.model.MenuSource;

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

public class PathSuggestions {
    private static Logger LOG = LoggerFactory.getLogger(PathSuggestions.class);

    public static List<Suggestion> suggestPaths(MenuSource menuSource, PropertyTree tree, boolean dotSeparator) {
        String text = (String) tree.getValue();

        // A blank value or a cursor at position zero lists the source root itself with an empty
        // filter, so every subdirectory there matches.
        if (StringUtils.isBlank(text) || tree.getCursorPosition() <= 0) {
            return listDirectories(Collections.emptyList(), "", menuSource, tree);
        }

        String targetText = text.substring(0, tree.getCursorPosition());
        char separator = dotSeparator ? '.' : '/';
        List<String> segments = Splitter.on(separator).splitToList(targetText);
        // Splitter keeps empty pieces, so with '/' the text "a/b/c" gives segments [a, b, c],
        // start "c" and path [a, b], while "a/b/" gives start "" and keeps every segment as the
        // path.
        String start = targetText.endsWith(String.valueOf(separator)) ? "" : segments.get(segments.size() - 1);
        List<String> path;
        // A single segment with no trailing separator is a partial name at the source root, so the
        // path stays empty.
        if (segments.size() == 1 && !targetText.endsWith(String.valueOf(separator))) {
            path = Collections.emptyList();
        } else {
            path = targetText.endsWith(String.valueOf(separator)) ? new ArrayList<>(segments) : segments.subList(0, segments.size() - 1);
        }

        return listDirectories(path, start, menuSource, tree);
    }

    private static List<Suggestion> listDirectories(List<String> path, String start, MenuSource menuSource, PropertyTree tree) {
        Path theTarget = Paths.get(menuSource.getSrcPath().toString(), path.toArray(new String[path.size()]));
        // A path that does not exist gives no suggestions instead of an exception.
        if (!Files.exists(theTarget)) {
            return Collections.emptyList();
        }

        ArrayList<Suggestion> result = new ArrayList<>();
        // Files.list is not recursive, and try-with-resources closes the directory stream even if
        // a suggestion fails to build.
        try (Stream<Path> entries = Files.list(theTarget)) {
            entries
                    .filter(item ->
                            StringUtils.startsWith(item.getFileName().toString(), start) &&
                                    Files.isDirectory(item))
                    .forEach(item ->
                            result.add(SuggestionBuilder.createSuggestion(tree, item.getFileName().toString(), null, tree.getCursorPosition(), start)));
        } catch (IOException e) {
            // Suggestions already collected are discarded on an I/O failure and an empty list is
            // returned.
            LOG.warn("Unable to get list files for: " + theTarget, e);
            return Collections.emptyList();
        }
        return result;
    }

}
