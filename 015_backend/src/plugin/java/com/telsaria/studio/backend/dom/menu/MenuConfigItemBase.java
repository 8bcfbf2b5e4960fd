/*
 * Common DOM view of menu entries, exposing their XML attributes and deriving a display identifier
 * that also serves as the element's DOM name and its toString. The identifier comes from the id
 * first and otherwise from the target of a MenuConfigItem, while getPackageName resolves the Java
 * package of the directory that holds the menu file.
 */
package com.telsaria.studio.backend.dom.menu;

import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.xml.XmlElement;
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

    @Attribute("caption")
    public abstract GenericAttributeValue<String> getCaption();

    @NameValue
    public String getItemIdentifier() {
        // A separator is an item whose id is "-", and it is always identified as "-".
        if (isSeparator()) {
            return "-";
        }
        // With a single argument, isNoneBlank is true only when the id is non-null and not blank.
        if (StringUtils.isNoneBlank(this.getId().getValue())) {
            return this.getId().getValue();
        } else if (this instanceof MenuConfigItem) {
            MenuConfigItem menuItem = (MenuConfigItem) this;
            if (menuItem.getScreen().exists()) {
                return menuItem.getScreen().getValue();
            } else if (menuItem.getBean().exists()) {
                // A bean target shows as "bean#method"; when the method is blank it shows as
                // "bean#?".
                return menuItem.getBean().getValue() + "#" + StringUtils.defaultIfBlank(menuItem.getBeanMethod().getValue(), "?");
            } else if (menuItem.getClassName().exists()) {
                return menuItem.getClassName().getValue();
            }
            // A MenuConfigItem with no id and none of the three targets is shown as "?".
            return "?";
        }
        // Items of any other subtype without an id get an empty identifier.
        return "";
    }

    public String getPackageName() {
        XmlElement xmlElement = getXmlElement();
        if (xmlElement != null) {
            // Returns null when the element has no XML backing or its directory maps to no Java
            // package.
            PsiPackage pp = JavaDirectoryService.getInstance().getPackage(xmlElement.getContainingFile().getContainingDirectory());
            if (pp != null) {
                return pp.getQualifiedName();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getItemIdentifier();
    }

    public boolean isSeparator() {
        return "-".equals(this.getId().getValue());
    }
}
