/*
 * Offers completion proposals for attribute names after a dotted expression. The string overload
 * splits the text at dots into a parent path and a partial last token. The array overload walks
 * the meta model along that path, and collectAttributes keeps each attribute whose name starts
 * with the partial token, building it through SuggestionBuilder.createSuggestion.
 */
package com.telsaria.studio.ui.common.suggest;

import com.telsaria.studio.common.util.MetaModelUtils;
import com.telsaria.studio.common.model.Config;
import com.telsaria.studio.common.model.Attribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.Suggestion;

public class AttributeSuggestions {

    public static List<Suggestion> suggestAttributes(String value, int column, Config meta, PropertyTree tree) {
        if (StringUtils.isBlank(value)) {
            return suggestAttributes(new String[0], "", column, meta, tree);
        }
        String[] tokens = value.split("\\.");
        // For "order.cust" the tokens are [order, cust] and start is "cust". For "order." split
        // drops the trailing empty piece, start is "", and every attribute of the reached class
        // matches.
        String start = value.endsWith(".") ? "" : tokens[tokens.length - 1];
        return suggestAttributes(MetaModelUtils.parentPath(value, tokens), start, column, meta, tree);
    }

    public static List<Suggestion> suggestAttributes(String[] path, String start, int startPos, Config meta, PropertyTree tree) {
        Config rootMetaClass = MetaModelUtils.navigateToAttribute(meta, path);
        // A path that cannot be resolved yields an empty immutable list rather than null.
        if (rootMetaClass == null) {
            return Collections.emptyList();
        }
        return collectAttributes(rootMetaClass, start, tree, startPos);
    }

    private static List<Suggestion> collectAttributes(Config subjectClass, String start, PropertyTree tree, int startPos) {
        List<Suggestion> result = new ArrayList<>();
        for (Attribute attr : subjectClass.getAllAttributes()) {
            if (attr.getName().startsWith(start)) {
                // The attribute type's string form becomes the description, and startPos is handed
                // on so the replaced range ends there.
                result.add(SuggestionBuilder.createSuggestion(tree, attr.getName(), attr.getType().toString(), startPos, start));
            }
        }
        return result;
    }
}
