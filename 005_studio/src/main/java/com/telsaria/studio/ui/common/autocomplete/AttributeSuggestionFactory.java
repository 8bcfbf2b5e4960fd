/*
 * Suggests attribute names of the entity reached by a dotted attribute path. The first overload
 * splits the path. Every segment except the last names a field to traverse, which
 * EntitySuggestionHelper resolves. The last segment is a prefix to match, and it is empty when the
 * path ends with a dot. The second overload resolves the target entity and keeps attributes whose
 * names start with that prefix.
 */
package com.telsaria.studio.ui.common.autocomplete;

import com.telsaria.studio.common.autocompleate.EntitySuggestionHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.Suggestion;

public class AttributeSuggestionFactory {
    public static List<Suggestion> requestHint(String attrPath,
                                               int queryPosition,
                                               Entity owner,
                                               AutoCompleteSupport sender) {
        // A blank path means nothing to traverse and an empty prefix, so every attribute of the
        // owner is offered.
        if (StringUtils.isBlank(attrPath)) {
            return requestHint(new String[0], "", queryPosition, owner, sender);
        } else {
            String[] parts = attrPath.split("\\.");
            // String.split drops the trailing empty segment, so "customer." gives ["customer"].
            // The endsWith test makes the prefix "" there, while "customer.na" gives "na".
            String lastEntityFieldPattern = attrPath.endsWith(".") ? "" : parts[parts.length - 1];
            String[] traversedFields = EntitySuggestionHelper.getTraversedFields(attrPath, parts);
            return requestHint(traversedFields, lastEntityFieldPattern, queryPosition, owner, sender);
        }
    }

    public static List<Suggestion> requestHint(String[] traversedFields,
                                               String lastEntityFieldPattern,
                                               int queryPosition,
                                               Entity owner,
                                               AutoCompleteSupport sender) {
        Entity targetEntity = EntitySuggestionHelper.getTargetEntity(owner, traversedFields);
        // A path that leads to no entity gives no suggestions rather than failing.
        if (targetEntity == null) {
            return Collections.emptyList();
        }
        return findByName(targetEntity, lastEntityFieldPattern, sender, queryPosition);
    }

    /**
     * The prefix match is case-sensitive, and an empty prefix matches every attribute. Each
     * attribute's type string becomes its description.
     */
    private static List<Suggestion> findByName(Entity target, String attrName,
                                               AutoCompleteSupport sender,
                                               int queryPosition) {
        List<Suggestion> result = new ArrayList<>();
        for (EntityAttribute attribute : target.getAllAttributes()) {
            if (attribute.getName().startsWith(attrName)) {
                result.add(SearchableSuggestionFactory.produce(sender, attribute.getName(),
                        attribute.getType().toString(), queryPosition, attrName));
            }
        }
        return result;
    }
}
