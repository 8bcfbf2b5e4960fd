/*
 * Shared DOM base for menu elements, holding positioning, styling and caption attributes plus a
 * display identifier used both as the DOM name value and as toString. An item whose id is "-" is a
 * separator, and the package name is taken from the directory that contains the menu file.
 */
package com.telsaria.studio.backend.dom.menu;

import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiDirectory;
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

  /**
   * Picks the first available label: "-" for separators, then a non-blank id, then for a
   * MenuConfigItem its screen, bean#method ("bean#?" when the method is blank) or class, else "?";
   * any other subtype without an id gives "".
   */
  @NameValue
  public String getItemIdentifier() {
    if (isSeparator()) return "-";
    if (StringUtils.isNoneBlank((String) getId().getValue())) return getId().getValue();
    if (this instanceof MenuConfigItem) {
      MenuConfigItem item = (MenuConfigItem) this;
      if (item.getScreen().exists()) return item.getScreen().getValue();
      if (item.getBean().exists()) return item.getBean().getValue() +
              "#" + StringUtils.defaultIfBlank(item.getBeanMethod().getValue(), "?");
      if (item.getClassName().exists()) return item.getClassName().getValue();
      return "?";
    } else
      return "";
  }

  /**
   * Returns null when the element has no XML behind it or its directory maps to no Java package.
   */
  public String getPackageName() {
    XmlElement menuConfigTagElement = getXmlElement();
    if (menuConfigTagElement != null) {
      PsiDirectory dir = menuConfigTagElement.getContainingFile().getContainingDirectory();
      PsiPackage aPackage = JavaDirectoryService.getInstance().getPackage(dir);
      if (aPackage != null)
        return aPackage.getQualifiedName();
    }
    return null;
  }

  @Override
  public String toString() {
    return getItemIdentifier();
  }

  public boolean isSeparator() {
    return "-".equals(getId().getValue());
  }
}
