/*
 * Describes a menu item XML tag for the IntelliJ DOM model, adding screen, bean, class, shortcut,
 * resizable and openType attributes, param children and a permissions child to the shared item
 * base. The DOM framework implements these abstract accessors, and openType is converted to
 * MenuScreenItem.OpenType.
 */
package com.telsaria.studio.backend.dom.menu;

import com.telsaria.studio.backend.model.MenuScreenItem;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.SubTag;
import com.intellij.util.xml.SubTagList;

import java.util.List;

public abstract class MenuConfigItem extends MenuConfigItemBase {
    @SubTagList("param")
    public abstract List<ParamElement> getParams();

    @SubTag("permissions")
    public abstract Permissions getPermissions();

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
    public abstract GenericAttributeValue<String> getResizable();

    @Attribute("openType")
    public abstract GenericAttributeValue<MenuScreenItem.OpenType> getOpenType();

    /**
     * Uses the same param tag name as getParams, so each call appends one more element to that
     * list.
     */
    @SubTagList("param")
    public abstract ParamElement addParam();
    @SubTag("permissions")
    public abstract Permissions addPermissions();
}
