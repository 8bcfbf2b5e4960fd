/*
 * Suggests subdirectory names under the module's source root that match the path typed before the
 * cursor. The path is split on "." in package style or on "/" otherwise. Every segment except the
 * last is walked as a directory. The last segment is the prefix that directory names must start
 * with. Only directories are suggested, never plain files.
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

public class ReferenceSuggestionFactory {
    private static Logger log = LoggerFactory.getLogger(ReferenceSuggestionFactory.class);

    public static List<Suggestion> requestHint(Module module, AutoCompleteSupport sender, boolean byPackageSeparator) {
        String fullText = (String) sender.getValue();
        // Empty text or a cursor at 0 lists top-level directories under the source root.
        if (StringUtils.isBlank(fullText) || sender.getCursorPosition() <= 0) {
            return requestHint(Collections.emptyList(), "", module, sender);
        }
        // Only text before the cursor counts, so characters after it never affect the match.
        String path = fullText.substring(0, sender.getCursorPosition());
        String separator = byPackageSeparator ? "." : "/";
        List<String> parts = Splitter.on(separator).splitToList(path);
        // Guava's Splitter keeps trailing empty strings. So "com/tel" gives parts [com, tel] and
        // prefix "tel", while "com/" gives [com, ""] and prefix "".
        String lastDirName = path.endsWith(separator) ? "" : parts.get(parts.size() - 1);
        List<String> traversedFields;
        // A lone segment such as "co" is only a prefix at the source root, with nothing to
        // traverse.
        if (parts.size() == 1 && !path.endsWith(separator)) {
            traversedFields = Collections.emptyList();
        } else {
            // With a trailing separator every part is walked, including the empty last one;
            // otherwise the last part is excluded.
            traversedFields = path.endsWith(separator) ? new ArrayList<>(parts) : parts.subList(0, parts.size() - 1);
        }
        return requestHint(traversedFields, lastDirName, module, sender);
    }

    private static List<Suggestion> requestHint(List<String> traversedFields, String lastDirName, Module module, AutoCompleteSupport sender) {
        // The traversed segments are appended as child path elements of the module's source path.
        Path targetDir = Paths.get(module.getSrcPath().toString(), traversedFields.toArray(new String[traversedFields.size()]));
        if (!Files.exists(targetDir)) {
            return Collections.emptyList();
        }
        List<Suggestion> result = new ArrayList<>();
        // Try-with-resources closes the directory stream. A listing error is logged and gives no
        // suggestions, rather than partial ones.
        try (Stream<Path> files = Files.list(targetDir)) {
            files
            .filter(path -> StringUtils.startsWith(path.getFileName().toString(), lastDirName) && Files.isDirectory(path))
            .forEach(path -> result.add(SearchableSuggestionFactory.produce(sender, path.getFileName().toString(),
                    null, sender.getCursorPosition(), lastDirName)));
        } catch (IOException e) {
            log.warn("Unable to get list files for: " + targetDir, e);
            return Collections.emptyList();
        }
        return result;
    }
}
