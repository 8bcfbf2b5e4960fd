/*
 * Suggests directory names under a module's source path for the text typed before the cursor.
 * suggest splits that text on "." or "/" into parent segments and a last fragment. listDirectories
 * then lists the directory those segments name and keeps the subdirectories whose names start with
 * the fragment.
 */
package com.telsaria.studio.ui.common.suggestion;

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

    private static Logger log = LoggerFactory.getLogger(PathSuggester.class);

    public static List<Suggestion> suggest(Module module, SuggestionContext context, boolean joinedByDots) {
        String text = context.getText();

        // Blank text or a cursor at the start lists the source root itself, and the empty fragment
        // matches every name there.
        if (StringUtils.isBlank(text) || context.getOffset() <= 0) {
            return listDirectories(Collections.<String>emptyList(), "", module, context);
        }

        String realText = text.substring(0, context.getOffset());

        String separator = joinedByDots ? "." : "/";
        List<String> parts = Splitter.on(separator).splitToList(realText);
        String lastSegment = realText.endsWith(separator) ? "" : parts.get(parts.size() - 1);

        List<String> segments;
        // Example with dots: "com.acme.we" gives segments [com, acme] and fragment "we". A single
        // part such as "we" gives no segments and fragment "we".
        if ((parts.size() == 1) && (!realText.endsWith(separator))) {
            segments = Collections.emptyList();
        } else {
            segments = realText.endsWith(separator) ? new ArrayList<>(parts) : parts.subList(0, parts.size() - 1);
        }

        return listDirectories(segments, lastSegment, module, context);
    }

    private static List<Suggestion> listDirectories(List<String> segments, String fragment, Module module, SuggestionContext context) {
        Path path = Paths.get(module.getSrcPath().toString(), segments.toArray(new String[segments.size()]));

        // A typed path that does not exist gives no suggestions.
        if (!Files.exists(path)) {
            return Collections.emptyList();
        }

        List<Suggestion> result = new ArrayList<>();

        try (Stream<Path> files = Files.list(path)) {
            files
                    .filter(dir -> StringUtils.startsWith(dir.getFileName().toString(), fragment) && Files.isDirectory(dir))
                    .forEach(dir -> {
                        result.add(SuggestionFactory.createSuggestion(context, dir.getFileName().toString(), null, context.getOffset(), fragment));
                    });
        } catch (IOException ex) {
            // A listing failure is logged and gives an empty list rather than any suggestions
            // already collected.
            log.warn("Unable to get list files for: " + path, ex);
            return Collections.emptyList();
        }

        return result;
    }

}
