/*
 * Holds the attributes common to menu, separator and item tags, and derives a display identifier
 * from them. getItemIdentifier is the DOM name value and is also what toString returns. It checks
 * for a separator first, then a non-blank id, then the target attributes of an item.
 */
package com.telsaria.studio.backend.dom.menu;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.NameValue;

import org.apache.commons.lang3.StringUtils;

public abstract class MenuConfigItemBase implements DomElement {

    @Attribute("id")
    public abstract GenericAttributeValue<String> getId();

    @Attribute("description")
    public abstract GenericAttributeValue<String> getDescription();

    @Attribute("insertBefore")
    public abstract GenericAttributeValue<String> getInsertBefore();

    @Attribute("insertAfter")
    public abstract GenericAttributeValue<String> getInsertAfter();

    @Attribute("icon")
    public abstract GenericAttributeValue<String> getIcon();

    @Attribute("stylename")
    public abstract GenericAttributeValue<String> getStyleName();

    /**
     * Example: an item with no id and bean="b" but no beanMethod yields "b#?"; an item with no id,
     * screen, bean or class yields "?".
     */
    @NameValue
    public String getItemIdentifier() {
        if (isSeparator()) {
            return "-";
        }
        // With a single argument, isNoneBlank is true only for non-null text containing a
        // non-whitespace character, so an id of spaces falls through to the later checks.
        if (StringUtils.isNoneBlank(getId().getValue())) {
            return getId().getValue();
        }
        if (this instanceof MenuConfigItem) {
            MenuConfigItem item = (MenuConfigItem) this;
            // exists tests whether the attribute is present, so screen="" still wins over bean and
            // returns an empty string.
            if (item.getScreen().exists()) {
                return item.getScreen().getValue();
            } else if (item.getBean().exists()) {
                return item.getBean().getValue()
                        + "#" + StringUtils.defaultIfBlank(item.getBeanMethod().getValue(), "?");
            } else if (item.getClassName().exists()) {
                return item.getClassName().getValue();
            } else {
                return "?";
            }
        }
        // Reached by a non-item element, such as a submenu, whose id is blank, giving an empty
        // identifier.
        return "";
    }

    @Override
    public String toString() {
        return getItemIdentifier();
    }

    /**
     * An id of "-" marks any element as a separator, including an item or submenu tag.
     */
    public boolean isSeparator() {
        return "-".equals(getId().getValue());
    }
}
