/*
 * Keeps the entity's name pattern in step when an attribute is renamed. The pattern has the form
 * "method|attributes", and only whole-word matches of the previous name in the attributes part are
 * replaced. The rebuilt pattern goes to the optional updater, and prevName follows each handled
 * rename so successive renames chain.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class NamePatternChangeAction implements PropertyAction {

    private final EntityModel entity;
    private final AttributeForm props;
    @Nullable
    private final Consumer<String> namePatternUpdater;
    /**
     * Unlike the other fields this one is mutable, holding the name from the last handled change.
     */
    private String prevName;

    public NamePatternChangeAction(EntityModel entity, AttributeForm props, @Nullable Consumer<String> namePatternUpdater, String prevName) {
        this.prevName = prevName;
        this.entity = entity;
        this.props = props;
        this.namePatternUpdater = namePatternUpdater;
    }

    @Override
    public void fire(String propertyName) {
        String newName = (String) props.getPropertyValue(propertyName);

        if (Objects.equals(prevName, newName))
            return;

        // With no pattern, no previous name or a cleared name there is nothing to rename, and
        // prevName is not advanced.
        if (StringUtil.isEmptyOrSpaces(entity.getNamePattern()) || StringUtil.isEmptyOrSpaces(prevName)
                || StringUtil.isEmptyOrSpaces(newName))
            return;

        String[] split = entity.getNamePattern().split("\\|");
        // Any pattern that does not split into exactly two parts is left alone; split drops
        // trailing empty strings, so "m|" gives one part and is skipped.
        if (split.length != 2)
            return ;

        String namePatternMethod = split[0];
        String namePatternAttrs = split[1];

        // rename the attribute only in the part after '|'
        Pattern pattern = Pattern.compile("(?<!\\w)" + Pattern.quote(prevName) + "(?!\\w)");
        Matcher matcher = pattern.matcher(namePatternAttrs);
        if (matcher.find() && namePatternUpdater != null) {
            // quoteReplacement keeps '$' or '\' in the new name literal.
            String replaced = matcher.replaceAll(Matcher.quoteReplacement(newName));
            String newNamePattern = namePatternMethod + "|" + replaced;
            namePatternUpdater.accept(newNamePattern);
        }

        // Advanced even when nothing matched or there is no updater, so the next rename is
        // compared against this name.
        prevName = newName;
    }
}
