/*
 * Converts menu XML into a tree of MenuItem objects and merges an edited tree back into the XML
 * text. Loading parses the document element's children recursively into menus, screen items and
 * separators under one root item. Saving reparses the config's current XML and syncs each element
 * level against the tree: attributes are rewritten, missing elements inserted, elements whose ids
 * left the tree removed, separators realigned, and element order checked and corrected. Because
 * the existing DOM is edited rather than regenerated, attributes the model does not write stay as
 * they were; the resulting text then replaces the config's XML.
 */
package com.telsaria.studio.backend.menu;

import com.google.common.base.Strings;
import com.telsaria.studio.common.XmlUtil;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuItemParam;
import com.telsaria.studio.common.model.MenuItemPermission;
import com.telsaria.studio.common.model.OpenType;
import com.telsaria.studio.common.model.PermissionType;
import com.telsaria.studio.common.model.ScreenMenuItem;
import com.telsaria.studio.common.model.StudioApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Maps menu.xml to hierarchy model and vice versa.
 */
public class MenuConfigXmlMapper {

    /**
     * Tag of the current separator form; an element whose id is "-" is also treated as a
     * separator.
     */
    public static final String SEPARATOR_ELEMENT = "separator";

    private Logger logger = LoggerFactory.getLogger(MenuConfigXmlMapper.class);

    private StudioApp app;

    public MenuConfigXmlMapper(StudioApp app) {
        this.app = app;
    }

    public void loadMenuTree(MenuConfig menuConfig) {
        // The root item takes the config's path as its id and holds the document element's
        // children.
        MenuItem root = new MenuItem(menuConfig.getPath());

        List<MenuItem> submenus = new ArrayList<>();
        parseMenuItemsFromConfig(menuConfig, submenus);

        root.setSubmenus(submenus);

        // Top-level items come back from parsing with a null parent, so they are linked to the
        // root here; deeper items already got their parent during parsing.
        for (MenuItem submenu : root.getSubmenus()) {
            submenu.setParent(root);
        }

        menuConfig.setRoot(root);
    }

    public void saveMenuTree(MenuConfig menuConfig) {
        // Needs a root on the config, as loadMenuTree sets; the document element is synced as the
        // root item, so its own attributes are never rewritten.
        Document document = XmlUtil.parse(menuConfig.getXml());
        Element rootElement = document.getDocumentElement();

        syncChildElements(menuConfig.getRoot(), rootElement, true);

        String newXml = XmlUtil.toXml(document, app);
        menuConfig.setXml(newXml);
    }

    private Element createMenuElement(Element parent, MenuItem menuItem, @Nullable Element nextElement) {
        Element menuElement = parent.getOwnerDocument().createElement("menu");

        writeMenuAttributes(menuItem, menuElement);

        // Per DOM, inserting before a null element appends, so a new menu with no known later
        // sibling goes to the end.
        return (Element) parent.insertBefore(menuElement, nextElement);
    }

    @Nullable
    private Element findChildById(Element parent, String id) {
        // DOM returns an empty string for a missing id attribute, so an item without id is
        // rejected here rather than matching such an element.
        if (Strings.isNullOrEmpty(id)) {
            throw new RuntimeException("Menu item must have an id");
        }

        // Only direct children are searched; an element with the same id deeper in the document is
        // never reused.
        for (Element element : DomUtil.getChildren(parent)) {
            if (id.equals(element.getAttribute("id"))) {
                return element;
            }
        }

        return null;
    }

    /**
     * Syncs one level and recurses into sub-menus. For each non-separator item it reuses the child
     * element with the same id or creates one at the model position, writes screen item attributes
     * or recurses for menus, and records the id. The recorded ids then drive stale-element removal
     * before separators are aligned and order is checked.
     */
    private void syncChildElements(MenuItem menuItem, Element parent, boolean rootItem) {
        if (!rootItem) {
            writeMenuAttributes(menuItem, parent);
        }

        Set<String> submenuIds = new HashSet<>();

        for (MenuItem subItem : menuItem.getSubmenus()) {
            // Insertion point for a new element: for items [A, B, C] where only C already has an
            // element, both A and B get C, so their new elements land before C in model order.
            Element nextElement = findNextElement(parent, subItem, menuItem.getSubmenus());

            if (subItem.isSeparator()) {
                continue;
            }

            Element subElement = findChildById(parent, subItem.getId());
            submenuIds.add(subItem.getId());

            if (subItem instanceof ScreenMenuItem) {
                if (subElement == null) {
                    insertItemElement(parent, (ScreenMenuItem) subItem, nextElement);
                } else {
                    writeItemAttributes((ScreenMenuItem) subItem, subElement);
                }
            } else {
                if (subElement == null) {
                    // The recursive call writes the new menu's attributes again and builds all of
                    // its children from scratch.
                    subElement = createMenuElement(parent, subItem, nextElement);
                    syncChildElements(subItem, subElement, false);
                } else {
                    syncChildElements(subItem, subElement, false);
                }
            }
        }

        // Order matters: stale elements go first, so the separator pass and the final check see
        // only elements the model still knows.
        removeStaleElements(parent, submenuIds);
        reorderChildElements(menuItem, parent);
        checkElementMatches(parent, menuItem);
    }

    /**
     * Walks model items and child elements side by side and only fixes separators. Regular items
     * advance both cursors without comparing ids. Example: model [A, sep, B] and XML [A, B]; A and
     * A advance, then the separator faces B, so a separator element is inserted before B and B
     * stays current for item B. A separator element facing a regular item is removed instead.
     */
    private void reorderChildElements(MenuItem menuItem, Element parent) {
        Iterator<MenuItem> menuItemIterator = menuItem.getSubmenus().iterator();
        Iterator<Element> elementIterator = DomUtil.getChildren(parent).iterator();

        // Each cursor holds null once exhausted, which the loops use as the end marker.
        MenuItem subItem = menuItemIterator.hasNext() ? menuItemIterator.next() : null;
        Element element = elementIterator.hasNext() ? elementIterator.next() : null;

        while (subItem != null) {
            if (subItem.isSeparator()) {
                if (element == null) {
                    // The model has a separator but the XML has run out, so one is appended at the
                    // end.
                    DomUtil.appendChild(parent, SEPARATOR_ELEMENT);
                } else if (isSeparatorElement(element)) {
                    element = elementIterator.hasNext() ? elementIterator.next() : null;
                } else {
                    insertSeparator(parent, element);
                }

                subItem = menuItemIterator.hasNext() ? menuItemIterator.next() : null;
            } else {
                if (isSeparatorElement(element)) {
                    parent.removeChild(element);
                    element = elementIterator.hasNext() ? elementIterator.next() : null;
                } else {
                    subItem = menuItemIterator.hasNext() ? menuItemIterator.next() : null;
                    element = elementIterator.hasNext() ? elementIterator.next() : null;
                }
            }
        }

        // Separators beyond the last model item are dropped; other trailing elements are left in
        // place.
        while (element != null) {
            if (isSeparatorElement(element)) {
                parent.removeChild(element);
            }

            element = elementIterator.hasNext() ? elementIterator.next() : null;
        }
    }

    /**
     * Accepts null so it can test an exhausted cursor.
     */
    private boolean isSeparatorElement(@Nullable Element element) {
        return element != null
                && (SEPARATOR_ELEMENT.equals(element.getNodeName())
                || "-".equals(element.getAttribute("id")));
    }

    /**
     * Final check for one level: the element's id must equal the item's id, except on the document
     * element, and the child count must equal the submenu count, else it throws. It then walks
     * items and elements in order; an item whose element sits elsewhere is moved before the
     * current element and remembered, and its subtree is checked too unless it is a screen item.
     */
    private void checkElementMatches(Element parent, MenuItem menuItem) {
        if (SEPARATOR_ELEMENT.equalsIgnoreCase(parent.getNodeName())) {
            return;
        } else if (!parent.getAttribute("id").equals(menuItem.getId())
                && !"menu-config".equals(parent.getNodeName())) { // document element
            throw new IllegalArgumentException("Given menu element and menu item has different ids");
        }

        List<Element> childElements = DomUtil.getChildren(parent);

        // The count covers all child elements and all submenus, separators included, so it holds
        // only after removal and separator alignment have run.
        if (childElements.size() != menuItem.getSubmenus().size()) {
            throw new IllegalStateException("Menu model and xml has different number of items");
        }

        Iterator<Element> iterator = childElements.iterator();
        Element currentElement = null;
        if (iterator.hasNext()) {
            currentElement = iterator.next();
            assert currentElement != null;
        }

        // Elements already moved into place; the cursor steps past them so each is compared once.
        List<Element> skippedElements = new ArrayList<>();

        for (MenuItem subItem : menuItem.getSubmenus()) {
            while (skippedElements.contains(currentElement) && iterator.hasNext()) {
                currentElement = iterator.next();
            }

            // Example: model [A, B], XML [B, A]; A is not the current B, so A is moved before B
            // and remembered; then B matches and the cursor moves on to A, which is already
            // remembered.
            if (subItem.getId().equals(currentElement.getAttribute("id"))
                    || subItem.isSeparator() && SEPARATOR_ELEMENT.equals(currentElement.getNodeName())) {
                // element already matches the item
            } else if (skippedElements.contains(currentElement)) {
                if (iterator.hasNext()) {
                    currentElement = iterator.next();
                }

                continue;
            } else if (subItem.isSeparator()) {
                continue;
            } else {
                Element subElement = findChildById(parent, subItem.getId());
                if (subElement == null) {
                    throw new IllegalArgumentException("Given menu element and menu item has different ids");
                }

                // Moving is detach then reinsert before the current element, which stays current
                // for the next item.
                parent.removeChild(subElement);
                parent.insertBefore(subElement, currentElement);

                skippedElements.add(subElement);

                if (!(subItem instanceof ScreenMenuItem)) {
                    checkElementMatches(subElement, subItem);
                }

                continue;
            }

            if (iterator.hasNext()) {
                currentElement = iterator.next();
            }
        }
    }

    private Element findNextElement(Element parent, MenuItem subItem, List<MenuItem> items) {
        // Throws when the item isn't in the list; returns null when no later item has an element
        // yet, which makes the caller's insert append.
        int index = items.indexOf(subItem);
        if (index == -1) {
            throw new IllegalArgumentException("Items list must contain given item");
        }

        for (int i = index + 1; i < items.size(); i++) {
            Element nextElement = findChildById(parent, items.get(i).getId());
            if (nextElement != null) {
                return nextElement;
            }
        }

        return null;
    }

    private void insertSeparator(Element parent, @Nullable Element nextElement) {
        Element separator = parent.getOwnerDocument().createElement(SEPARATOR_ELEMENT);
        parent.insertBefore(separator, nextElement);
    }

    /**
     * New screen items get an "item" tag, which parseChildItems reads back as a ScreenMenuItem.
     */
    private void insertItemElement(Element parent, ScreenMenuItem screenItem, Element nextElement) {
        Element itemElement = parent.getOwnerDocument().createElement("item");

        writeItemAttributes(screenItem, itemElement);

        parent.insertBefore(itemElement, nextElement);
    }

    private void writeItemAttributes(ScreenMenuItem screenItem, Element itemElement) {
        // Separators carry only their id; no other attribute or child is written.
        if (screenItem.isSeparator()) {
            itemElement.setAttribute("id", screenItem.getId());
            return;
        }

        itemElement.setAttribute("id", screenItem.getId());
        // Each attribute is set from the model or removed when the model value is empty, so
        // clearing a field in the model clears it in the XML.
        setOrRemoveAttribute(itemElement, "stylename", screenItem.getStylename());
        setOrRemoveAttribute(itemElement, "description", screenItem.getDescription());
        setOrRemoveAttribute(itemElement, "icon", screenItem.getIcon());
        setOrRemoveAttribute(itemElement, "insertBefore", screenItem.getInsertBefore());
        setOrRemoveAttribute(itemElement, "insertAfter", screenItem.getInsertAfter());
        setOrRemoveAttribute(itemElement, "shortcut", screenItem.getShortcut());
        setOrRemoveAttribute(itemElement, "openType", screenItem.getOpenType() != null
                ? screenItem.getOpenType().name() : null);

        // resizable is kept only when it parses as true and the item opens as a dialog; with
        // "false", any other open type, or no open type it is removed.
        if (screenItem.getResizable() != null
                && Boolean.parseBoolean(screenItem.getResizable())
                && screenItem.getOpenType() == OpenType.DIALOG) {
            itemElement.setAttribute("resizable", screenItem.getResizable());
        } else {
            itemElement.removeAttribute("resizable");
        }

        // Params and permissions are reconciled against existing children rather than rewritten.
        writeParams(screenItem, itemElement);
        writePermissions(screenItem, itemElement);
    }

    /**
     * Reconciles param children by exact name and value pairs: an element with no matching model
     * param is removed, and model params left unmatched are appended. A param whose value changed
     * therefore becomes a removal plus a new element at the end of the item.
     */
    private void writeParams(ScreenMenuItem screenItem, Element itemElement) {
        List<Element> paramsElements = DomUtil.getChildren(itemElement, "param");
        Set<MenuItemParam> existsParams = new HashSet<>();

        for (Element paramElement : paramsElements) {
            String name = paramElement.getAttribute("name");
            String value = paramElement.getAttribute("value");

            boolean isExists = false;
            for (MenuItemParam param : screenItem.getParams()) {
                if (name.equals(param.getName())
                        && value.equals(param.getValue())) {
                    isExists = true;
                    existsParams.add(param);
                }
            }

            if (!isExists) {
                itemElement.removeChild(paramElement);
            }
        }

        for (MenuItemParam param : screenItem.getParams()) {
            if (!existsParams.contains(param)) {
                Element paramElement = DomUtil.appendChild(itemElement, "param");

                paramElement.setAttribute("name", param.getName());
                paramElement.setAttribute("value", param.getValue());
            }
        }
    }

    /**
     * Handles a single permissions element: with more than one it logs and changes nothing; with
     * none it creates one only if the model has permissions; an existing one is dropped when the
     * model has none. Its children are then reconciled by type and target the same way params are.
     */
    private void writePermissions(ScreenMenuItem screenItem, Element itemElement) {
        List<Element> permissionsElements = DomUtil.getChildren(itemElement, "permissions");

        Element permissionsElement;

        if (permissionsElements.size() > 1) {
            logger.warn("At most one permissions element allowed in menu screen definition: " + screenItem.getId()
                    + ". Permissions haven't been updated");
            return;
        } else if (permissionsElements.isEmpty()) {
            if (screenItem.getPermissions().isEmpty()) {
                return;
            } else {
                permissionsElement = DomUtil.appendChild(itemElement, "permissions");
            }
        } else {
            permissionsElement = permissionsElements.get(0);

            if (screenItem.getPermissions().isEmpty()) {
                itemElement.removeChild(permissionsElement);
                return;
            }
        }

        Set<MenuItemPermission> existsPermissions = new HashSet<>();

        for (Element permissionElement : DomUtil.getChildren(permissionsElement)) {
            String type = permissionElement.getAttribute("type");
            String target = permissionElement.getAttribute("target");

            boolean isExists = false;
            for (MenuItemPermission permission : screenItem.getPermissions()) {
                // A model permission without a type never matches an element, so its element is
                // removed and appended again without a type attribute.
                if (permission.getType() != null
                        && type.equals(permission.getType().name())
                        && target.equals(permission.getTarget())) {
                    isExists = true;
                    existsPermissions.add(permission);
                }
            }

            if (!isExists) {
                permissionsElement.removeChild(permissionElement);
            }
        }

        for (MenuItemPermission permission : screenItem.getPermissions()) {
            if (!existsPermissions.contains(permission)) {
                Element permissionElement = DomUtil.appendChild(permissionsElement, "permission");
                if (permission.getType() != null) {
                    permissionElement.setAttribute("type", permission.getType().name());
                }
                // Newly appended permissions go to the end of the permissions element; ones that
                // matched keep their place.
                permissionElement.setAttribute("target", permission.getTarget());
            }
        }
    }

    private void setOrRemoveAttribute(Element element, String attributeName, String attributeValue) {
        // Null and empty both remove, so an attribute is never written with an empty value.
        if (Strings.isNullOrEmpty(attributeValue)) {
            element.removeAttribute(attributeName);
        } else {
            element.setAttribute(attributeName, attributeValue);
        }
    }

    private void writeMenuAttributes(MenuItem menuItem, Element menuElement) {
        // Separators carry only their id, the same as screen item separators.
        if (menuItem.isSeparator()) {
            menuElement.setAttribute("id", menuItem.getId());
            return;
        }

        // Menu elements never get the screen-only attributes: shortcut, openType, params or
        // permissions.
        menuElement.setAttribute("id", menuItem.getId());
        setOrRemoveAttribute(menuElement, "stylename", menuItem.getStylename());
        setOrRemoveAttribute(menuElement, "description", menuItem.getDescription());
        setOrRemoveAttribute(menuElement, "icon", menuItem.getIcon());
        setOrRemoveAttribute(menuElement, "insertBefore", menuItem.getInsertBefore());
        setOrRemoveAttribute(menuElement, "insertAfter", menuItem.getInsertAfter());
    }

    private void removeStaleElements(Element parent, Set<String> elementIds) {
        // Removal waits until the scan is finished; separators and elements without an id are kept
        // whatever their tag.
        List<Element> elementsToRemove = new LinkedList<>();

        for (Element element : DomUtil.getChildren(parent)) {
            if (isSeparatorElement(element)) {
                continue;
            }

            String id = element.getAttribute("id");
            if (Strings.isNullOrEmpty(id)) {
                continue;
            }

            if (!elementIds.contains(id)) {
                elementsToRemove.add(element);
            }
        }

        for (Element element : elementsToRemove) {
            parent.removeChild(element);
        }
    }

    /**
     * Parses raw XML the same way a config is loaded; top-level items are added to the caller's
     * collection with a null parent.
     */
    public void parseMenuItems(String menuXml, Collection<MenuItem> menuItems) {
        Document document = XmlUtil.parse(menuXml);
        Element rootElement = document.getDocumentElement();

        menuItems.addAll(parseChildItems(rootElement, null));
    }

    private void parseMenuItemsFromConfig(MenuConfig menuConfig, Collection<MenuItem> menuItems) {
        Document document = XmlUtil.parse(menuConfig.getXml());
        Element rootElement = document.getDocumentElement();

        menuItems.addAll(parseChildItems(rootElement, null));
    }

    /**
     * Recursive parse of one element's children. Menu elements become MenuItem with their own
     * children, item elements become ScreenMenuItem with params and permissions, separator tags
     * and menu or item elements whose id is "-" become separators, and any other tag is logged and
     * skipped. Each result gets parentItem as its parent, which is null at the top level.
     */
    private List<MenuItem> parseChildItems(Element parentElement, MenuItem parentItem) {
        List<MenuItem> menuItems = new ArrayList<>();

        for (Element element : DomUtil.getChildren(parentElement)) {
            String tag = element.getNodeName();

            if ("menu".equals(tag)) {

                MenuItem menuItem;

                if ("-".equals(element.getAttribute("id"))) {
                    menuItem = MenuItem.createSeparator();
                    logger.warn("Old-style separator items in menu found. Use tag element <separator/> instead");
                } else {
                    menuItem = new MenuItem();
                    menuItem.setId(element.getAttribute("id"));
                    // Children are parsed with this item as their parent before its own attributes
                    // are read.
                    menuItem.setSubmenus(parseChildItems(element, menuItem));
                    menuItem.setStylename(element.getAttribute("stylename"));
                    menuItem.setDescription(element.getAttribute("description"));
                    menuItem.setIcon(element.getAttribute("icon"));
                    menuItem.setInsertBefore(element.getAttribute("insertBefore"));
                    menuItem.setInsertAfter(element.getAttribute("insertAfter"));
                }

                menuItem.setParent(parentItem);
                menuItems.add(menuItem);

            } else if ("item".equals(tag)) {

                MenuItem menuItem;

                if ("-".equals(element.getAttribute("id"))) {
                    menuItem = MenuItem.createSeparator();
                    logger.warn("Old-style separator items in menu found. Use tag element <separator/> instead");
                } else {
                    menuItem = new ScreenMenuItem();
                    menuItem.setId(element.getAttribute("id"));
                    menuItem.setStylename(element.getAttribute("stylename"));
                    menuItem.setDescription(element.getAttribute("description"));
                    menuItem.setIcon(element.getAttribute("icon"));
                    menuItem.setInsertBefore(element.getAttribute("insertBefore"));
                    menuItem.setInsertAfter(element.getAttribute("insertAfter"));
                    ((ScreenMenuItem) menuItem).setShortcut(element.getAttribute("shortcut"));
                    String resizable = element.getAttribute("resizable");
                    ((ScreenMenuItem) menuItem).setResizable(resizable);
                    String openType = element.getAttribute("openType");
                    // An empty openType leaves it unset; an unknown name makes valueOf throw
                    // IllegalArgumentException, which fails the whole load.
                    if (!Strings.isNullOrEmpty(openType)) {
                        ((ScreenMenuItem) menuItem).setOpenType(OpenType.valueOf(openType));
                    }
                    parsePermissions(element, (ScreenMenuItem) menuItem);
                    parseParams(element, (ScreenMenuItem) menuItem);
                }

                menuItem.setParent(parentItem);
                menuItems.add(menuItem);
            } else if (SEPARATOR_ELEMENT.equals(tag)) {
                MenuItem menuItem = MenuItem.createSeparator();

                menuItem.setParent(parentItem);
                menuItems.add(menuItem);
            } else {
                logger.warn("Unknown node in menu config xml:" + tag);
            }
        }

        return menuItems;
    }

    private void parseParams(Element element, ScreenMenuItem menuItem) {
        List<MenuItemParam> params = new ArrayList<>();

        // Every param child is kept even without attributes, which DOM returns as empty strings;
        // permissions children are read by parsePermissions.
        for (Element paramElement : DomUtil.getChildren(element)) {
            if ("param".equals(paramElement.getNodeName())) {
                MenuItemParam param = new MenuItemParam();

                param.setName(paramElement.getAttribute("name"));
                param.setValue(paramElement.getAttribute("value"));

                params.add(param);
            } else if ("permissions".equals(paramElement.getNodeName())) {
                // permissions are parsed separately
            } else {
                logger.warn("Unknown menu xml screen item child node: " + paramElement.getNodeName());
            }
        }

        menuItem.setParams(params);
    }

    private void parsePermissions(Element element, ScreenMenuItem menuItem) {
        // Permissions stay unset when there is no permissions element or more than one; several
        // only log a warning.
        List<Element> permissionsElements = DomUtil.getChildren(element, "permissions");

        if (permissionsElements.size() > 1) {
            logger.warn("At most one permissions element allowed in menu screen definition: " + menuItem.getId());
        } else if (permissionsElements.size() == 1) {
            List<MenuItemPermission> permissions = new ArrayList<>();

            List<Element> permissionElements = DomUtil.getChildren((Node) permissionsElements.get(0));
            for (Element permissionElement : permissionElements) {
                MenuItemPermission permission = new MenuItemPermission();

                // Every child is read as a permission whatever its tag. DOM returns "" for a
                // missing type, which leaves the type null; an unknown type makes valueOf throw.
                String type = permissionElement.getAttribute("type");
                if (!Strings.isNullOrEmpty(type)) {
                    permission.setType(PermissionType.valueOf(type));
                }
                permission.setTarget(permissionElement.getAttribute("target"));

                permissions.add(permission);
            }

            menuItem.setPermissions(permissions);
        }
    }
}
