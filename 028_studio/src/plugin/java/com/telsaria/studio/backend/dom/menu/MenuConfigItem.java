/*
 * Describes an item tag in a menu, adding its own attributes and children to those inherited from
 * MenuConfigItemBase.
 */
package com.telsaria.studio.backend.dom.menu;

import com.telsaria.studio.backend.model.menu.MenuItem;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.SubTag;
import com.intellij.util.xml.SubTagList;

import java.util.List;

public abstract class MenuConfigItem extends MenuConfigItemBase {

    /**
     * Repeated param children, each a name/value pair; addParam appends to this same list.
     */
    @SubTagList("param")
    public abstract List<ParamElement> getParams();

    /**
     * A single permissions child, not a list; addPermissions creates that child.
     */
    @SubTag("permissions")
    public abstract Permissions getPermissions();

    /**
     * Screen, bean with beanMethod, and class are the attributes MenuConfigItemBase checks, in
     * that order, to build this item's identifier when id is blank.
     */
    @Attribute("screen")
    public abstract GenericAttributeValue<String> getScreen();

    @Attribute("bean")
    public abstract GenericAttributeValue<String> getBean();

    @Attribute("beanMethod")
    public abstract GenericAttributeValue<String> getBeanMethod();

    @Attribute("class")
    public abstract GenericAttributeValue<String> getClassName();

    @Attribute("shortcut")
    public abstract GenericAttributeValue<String> getShortcut();

    @Attribute("resizable")
    public abstract GenericAttributeValue<Boolean> getResizable();

    /**
     * The DOM layer converts the text to the MenuItem.OpenType enum, so getValue gives null when
     * the attribute is absent.
     */
    @Attribute("openType")
    public abstract GenericAttributeValue<MenuItem.OpenType> getOpenType();

    @SubTagList("param")
    public abstract ParamElement addParam();

    @SubTag("permissions")
    public abstract Permissions addPermissions();
}
