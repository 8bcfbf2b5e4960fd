/*
 * Suggests entity attribute names for a dotted path typed in the editor. The text splits into the
 * fields already passed through and a partial last name. EntitySuggestionHelper resolves, from the
 * base entity, the entity those fields lead to. Each attribute of that entity whose name starts
 * with the partial name becomes a suggestion through SearchableSuggestionFactory.produce, with the
 * attribute's type as its description.
 */
package com.telsaria.studio.ui.common.autocomplete;

import com.telsaria.studio.backend.autocompleate.EntitySuggestionHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.Suggestion;

public class AttributeSuggestionFactory {

    public static List<Suggestion> requestHint(String text,
                                               int cursorPosition,
                                               Entity baseEntity,
                                               AutoCompleteSupport source) {
        // Blank text means no traversal and an empty prefix, so every attribute of the base entity
        // is offered.
        if (StringUtils.isBlank(text)) {
            return requestHint(new String[0], "", cursorPosition, baseEntity, source);
        } else {
            final String[] attributeChunks = text.split("\\.");
            // String.split drops trailing empty pieces. "customer.addr" gives the chunks
            // [customer, addr] and the prefix "addr", while "customer." gives [customer] and the
            // prefix "".
            String enteredAttrName = text.endsWith(".") ? "" :
                    attributeChunks[attributeChunks.length - 1];

            return requestHint(
                    EntitySuggestionHelper.getTraversedFields(text, attributeChunks), enteredAttrName,
                    cursorPosition, baseEntity, source
            );
        }
    }

    public static List<Suggestion> requestHint(String[] traversedEntityFields,
                                               String lastEntityAttribute,
                                               int cursorPosition,
                                               Entity baseEntity,
                                               AutoCompleteSupport source) {

        Entity targetEntity = EntitySuggestionHelper.getTargetEntity(baseEntity,
                traversedEntityFields);
        // A path that does not resolve to an entity yields no suggestions.
        if (targetEntity == null) {
            return Collections.emptyList();
        } else {
            return findByName(targetEntity, lastEntityAttribute, source, cursorPosition);
        }
    }

    private static List<Suggestion> findByName(Entity entityMetaClass,
                                               String attributePatternName,
                                               AutoCompleteSupport source,
                                               int cursorPosition) {
        List<Suggestion> suggestions = new ArrayList<>();
        Collection<EntityAttribute> entityAttributes = entityMetaClass.getAllAttributes();
        for (EntityAttribute attribute : entityAttributes) {
            // The match is a case-sensitive prefix test, and an empty prefix matches every
            // attribute.
            if (attribute.getName().startsWith(attributePatternName)) {
                suggestions.add(SearchableSuggestionFactory
                        .produce(source,
                                (attribute.getName()),
                                attribute.getType().toString(),
                                cursorPosition,
                                attributePatternName));
            }
        }
        return suggestions;
    }

}
