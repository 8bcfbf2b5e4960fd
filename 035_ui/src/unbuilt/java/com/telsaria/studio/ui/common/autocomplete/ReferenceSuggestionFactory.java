/*
 * Builds directory-name completion suggestions for an autocomplete field from the text before its
 * cursor. The public method splits that text into path segments, taking the last segment as a name
 * prefix and the rest as the parent path. The private overload joins the parent path with '/' and
 * resolves it through SearchHelper in the module's scope. It then turns each matching child entry
 * into a suggestion.
 */
package com.telsaria.studio.ui.common.autocomplete;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiDirectory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.aceeditor.Suggestion;

public class ReferenceSuggestionFactory {
    private static Logger log = LoggerFactory.getLogger(ReferenceSuggestionFactory.class);

    public static List<Suggestion> requestHint(Module module, AutoCompleteSupport wrapper, boolean fqnSupported) {
        String prevText = (String) wrapper.getValue();
        // Blank text or a cursor at position 0 searches the root path with an empty prefix, which
        // offers every matching entry there.
        if (StringUtils.isBlank(prevText) || wrapper.getCursorPosition() <= 0)
            return requestHint(Collections.emptyList(), "", module, wrapper);

        prevText = prevText.substring(0, wrapper.getCursorPosition());

        // With '.' as separator, "com.tel" splits to ["com", "tel"], giving prefix "tel" and path
        // ["com"]. With '/', "com/" splits to ["com", ""], giving prefix "" and path ["com"].
        List<String> packagePath = Splitter.on(fqnSupported ? '.' : '/').splitToList(prevText);
        String namePattern = prevText.endsWith(".") ? "" : packagePath.get(packagePath.size() - 1);
        List<String> pathToCheck;
        if (packagePath.size() == 1 && !prevText.endsWith("."))
            pathToCheck = Collections.emptyList(); // suggest packages from the root package
        else
            pathToCheck = prevText.endsWith(".") ? new ArrayList<>(packagePath) : packagePath.subList(0, packagePath.size() - 1);
        return requestHint(pathToCheck, namePattern, module, wrapper);
    }

    private static List<Suggestion> requestHint(List<String> packageInit, String namePattern, Module module, AutoCompleteSupport wrapper) {
        // The segments are always joined with '/', whichever separator the input used.
        PsiDirectory dir = SearchHelper.getInstance(module.getProject()).findDirectory(Joiner.on("/").join(packageInit), module.getModuleScope());
        if (dir == null)
            return Collections.emptyList();

        List<Suggestion> result = new ArrayList<>();
        // StringUtils.startsWith matches every name when the prefix is empty. The cursor position
        // and prefix are passed on so each suggestion knows the typed prefix it completes.
        Arrays.stream(dir.getFiles())
                .filter(psiFile -> StringUtils.startsWith(psiFile.getName(), namePattern) && psiFile.isDirectory())
                .forEach(file -> result.add(SearchableSuggestionFactory.produce(wrapper, file.getName(), null, wrapper.getCursorPosition(), namePattern)));
        return result;
    }
}
