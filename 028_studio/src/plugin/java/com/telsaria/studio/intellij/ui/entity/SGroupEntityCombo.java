/*
 * Holds entities in a combo box, grouped by a prefix of the entity name and sorted so that named
 * groups come before the catch-all group. Both the grouping function given to the parent and the
 * sort comparator call getGroup. setItems sorts the list before passing it to the parent.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.google.common.collect.ComparisonChain;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.base.BaseEntity;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class SGroupEntityCombo<T extends Entity> extends SGroupCombo<T> {

    /**
     * Group for entities with a null name or with no '$' or '_' after the first character.
     */
    public static String GROUP_OTHER = "other";

    public SGroupEntityCombo() {
        super(item ->
                getGroup(item)
        );
    }

    @Override
    public void setItems(@NotNull List<T> items) {
        super.setItems(sortItems(items));
    }

    @Override
    protected List<T> sortItems(List<T> items) {
        return StreamEx.of(items)
                .sorted((entity1, entity2) -> {
                    // Sort order: named groups before "other", then entities that are not
                    // BaseEntity before BaseEntity ones, then group name, then class name.
                    return ComparisonChain.start()
                            .compareFalseFirst(getGroup(entity1).equals(GROUP_OTHER), getGroup(entity2).equals(GROUP_OTHER))
                            .compareFalseFirst(entity1 instanceof BaseEntity, entity2 instanceof BaseEntity)
                            .compare(getGroup(entity1), getGroup(entity2))
                            .compare(entity1.getClassName(), entity2.getClassName())
                            .result();
                }).toList();
    }


    /**
     * Takes the prefix before the earliest '$' or '_' found at an index above 0. Example:
     * "sales$Order" gives "sales" and "ab_cd$e" gives "ab". For "$a_b" the dollar sign sits at
     * index 0, so the underscore at index 2 is used and the result is "$a". For "_x" the result is
     * GROUP_OTHER.
     */
    public static <T extends Entity> String getGroup(T entity) {
        String group;

        String entityName = entity.getName();
        if (entityName != null) {
            int firstDollarIndex = entityName.indexOf('$');
            int firstUnderscoreIndex = entityName.indexOf('_');
            int minDelimiterIndex;

            if (firstDollarIndex > 0 && firstUnderscoreIndex > 0) {
                minDelimiterIndex = Math.min(firstDollarIndex, firstUnderscoreIndex);
            } else {
                minDelimiterIndex = firstUnderscoreIndex > 0 ? firstUnderscoreIndex : firstDollarIndex;
            }

            group = minDelimiterIndex > 0 ? entityName.substring(0, minDelimiterIndex) : GROUP_OTHER;
        } else {
            group = GROUP_OTHER;
        }

        return group;
    }

    @Override
    protected String getCellText(Entity item, int row) {
        if (item != null) {
            String text = item.getClassName();

            // Row -1 is the combo's selected-value display, so only that display adds the entity
            // name in brackets.
            if (row == -1 && item.getName() != null) {
                text += " [" + item.getName() + "]";
            }

            return text;
        }

        return "";
    }
}
