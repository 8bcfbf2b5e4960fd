/*
 * Converts menu configuration XML to a MenuItem tree and writes that tree back into the XML.
 * Loading walks the document root's children recursively: menu elements become MenuItem, item
 * elements become ActionMenuItem with params and permissions, and separator elements or the id "-"
 * become separators. Saving re-parses the XML stored in the ModuleFile and patches it in place.
 * syncMenuElement writes attributes and inserts missing elements, then removeStaleElements,
 * reorderElements and sortChildElements run in that order for each level. The document is then
 * printed back into the ModuleFile, so element names and attributes the model does not cover are
 * left as they were.
 */
package com.telsaria.studio.backend.menu;

import com.google.common.base.Strings;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.ModuleFile;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.ActionMenuItem;
import com.telsaria.studio.common.model.OpenType;
import com.telsaria.studio.common.model.Param;
import com.telsaria.studio.common.model.Permission;
import com.telsaria.studio.common.model.PermissionType;
import com.telsaria.studio.common.model.Project;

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

public class MenuXmlConverter {


    /**
     * Tag name of separator elements; sortChildElements compares the node name to it ignoring
     * case, while the other checks match case exactly.
     */
    public static final String SEPARATOR = "separator";
    private Logger log = LoggerFactory.getLogger(MenuXmlConverter.class);
    /**
     * Passed to StudioXml.print when the patched document is serialized.
     */
    private Project settings;

    public MenuXmlConverter(Project settings) {
        this.settings = settings;
    }

    /**
     * Builds a root item from the config's path and attaches the parsed top-level items to it; the
     * ModuleFile keeps this root, and saveMenuConfig later reads it back.
     */
    public void loadMenuTree(ModuleFile menuConfig) {
        final MenuItem root = new MenuItem(menuConfig.getPath());
        final ArrayList<MenuItem> items = new ArrayList();
        parseMenuItemsFromConfig(menuConfig, items);
        root.setSubmenus(items);
        // Top-level items are parsed with a null parent, so this loop is what links them to the
        // root.
        for (final MenuItem menuItem : root.getSubmenus()) {
            menuItem.setParent(root);
        }
        menuConfig.setRoot(root);
    }

    /**
     * Requires getRoot() to be set, normally by loadMenuTree. The document element is synced with
     * isRoot true, so its own attributes are never rewritten, only its descendants.
     */
    public void saveMenuConfig(ModuleFile menuConfig) {
        final Document doc = StudioXml.parse(menuConfig.getXml());
        final Element root = doc.getDocumentElement();
        syncMenuElement(menuConfig.getRoot(), root, true);
        menuConfig.setXml(StudioXml.print(doc, settings));
    }

    /**
     * When nextSibling is null, DOM insertBefore appends, so a new menu with no later existing
     * sibling goes to the end.
     */
    private Element createMenuElement(Element parent, MenuItem menuItem, Element nextSibling) {
        final Element menuElement = parent.getOwnerDocument().createElement("menu");
        writeMenuAttributes(menuItem, menuElement);
        return (Element) parent.insertBefore(menuElement, nextSibling);
    }

    /**
     * Searches direct children only, not deeper descendants; a null or empty id throws instead of
     * matching elements that lack an id.
     */
    @Nullable
    private Element findChildById(Element parent, String id) {
        if (Strings.isNullOrEmpty(id)) {
            throw new RuntimeException("Menu item must have an id");
        }

        final List elems = DomUtil.getChildren(parent);
        for (final Element elem : (Iterable<Element>) elems) {
            if (id.equals(elem.getAttribute("id"))) {
                return elem;
            }
        }

        return null;
    }

    /**
     * Recursively aligns one element's subtree with one model item. Action items are written as
     * item elements, and other items become menu elements that are recursed into. Separators are
     * skipped here and handled later by reorderElements.
     */
    private void syncMenuElement(MenuItem menuItem, Element element, boolean isRoot) {
        if (!isRoot) {
            writeMenuAttributes(menuItem, element);
        }
        final Set<String> existingIds = new HashSet<>();
        for (final MenuItem submenu : menuItem.getSubmenus()) {
            // Taken before the separator skip; it is the element of the nearest later model
            // sibling already present in the XML, so a new element lands just before it, or is
            // appended when null.
            final Element nextSubmenuElement = findNextElement(element, submenu, menuItem.getSubmenus());
            if (submenu.isSeparator()) continue;

            final Element submenuElement = findChildById(element, submenu.getId());
            // Collects the ids of every non-separator model child, so removeStaleElements can drop
            // children whose ids are no longer in the model.
            existingIds.add(submenu.getId());

            if (submenu instanceof ActionMenuItem) {
                if (submenuElement == null) {
                    insertItemElement(element, (ActionMenuItem) submenu, nextSubmenuElement);
                } else {
                    writeItemAttributes((ActionMenuItem) submenu, submenuElement);
                }
            } else {
                if (submenuElement == null) {
                    syncMenuElement(submenu, createMenuElement(element, submenu, nextSubmenuElement), false);
                } else {
                    syncMenuElement(submenu, submenuElement, false);
                }
            }
        }
        // The order matters: sortChildElements throws unless the element has exactly as many
        // children as the model has submenus, so stale elements must be removed and separators
        // added or removed first.
        removeStaleElements(element, existingIds);
        reorderElements(menuItem, element);
        sortChildElements(element, menuItem);
    }

    /**
     * Iterate over menu items and xml elements syncing separators and other menu items
     *
     * @param menuItem    menu item which has right order of sub menu items
     * @param menuElement element which child elements will be reordered
     */
    private void reorderElements(MenuItem menuItem, Element menuElement) {
        // Walks both sequences with one cursor each. Example: model [A, sep, B] and XML [A, B]. A
        // matches A and both cursors advance. The model's sep meets element B, which is not a
        // separator, so a separator is inserted before B and only the item cursor moves. B then
        // meets B and both advance. The result is [A, separator, B].
        Iterator<MenuItem> menuItemsIterator = menuItem.getSubmenus().iterator();
        Iterator<Element> menuElemIterator = DomUtil.getChildren(menuElement).iterator();

        MenuItem currentItem = menuItemsIterator.hasNext() ? menuItemsIterator.next() : null;
        Element currentElem = menuElemIterator.hasNext() ? menuElemIterator.next() : null;

        // iterate over menu items sequence and sync separators
        while (currentItem != null) {
            if (currentItem.isSeparator()) {
                // Once the XML children are used up, every remaining model separator is appended
                // at the end.
                if (currentElem == null) {
                    // new separators always should go to the end
                    DomUtil.appendChild(menuElement, SEPARATOR);
                } else {
                    if (isSeparatorElement(currentElem)) {
                        // go to the next elem
                        currentElem = menuElemIterator.hasNext() ? menuElemIterator.next() : null;
                    } else {
                        insertSeparator(menuElement, currentElem);
                    }
                }
                // move to the next menu item
                currentItem = menuItemsIterator.hasNext() ? menuItemsIterator.next() : null;
            } else {
                // A separator element in a position the model gives to a real item is removed, and
                // only the element cursor moves, so the same item is compared with the next
                // element.
                if (isSeparatorElement(currentElem)) {
                    menuElement.removeChild(currentElem);
                    // move to the next xml element
                    currentElem = menuElemIterator.hasNext() ? menuElemIterator.next() : null;
                } else {
                    // move to the next menu item
                    currentItem = menuItemsIterator.hasNext() ? menuItemsIterator.next() : null;
                    // move to the next xml element
                    currentElem = menuElemIterator.hasNext() ? menuElemIterator.next() : null;
                }
            }
        }

        // remove redundant elements for trailing separators
        while (currentElem != null) {
            if (isSeparatorElement(currentElem)) {
                menuElement.removeChild(currentElem);
            }

            // move to the next element
            currentElem = menuElemIterator.hasNext() ? menuElemIterator.next() : null;
        }
    }

    /**
     * Accepts both the separator tag and the old-style id "-"; a null element returns false, so
     * callers can pass an exhausted cursor.
     */
    private boolean isSeparatorElement(@Nullable Element separator) {
        return separator != null && (
                SEPARATOR.equals(separator.getNodeName())
                        || "-".equals(separator.getAttribute("id")));
    }

    /**
     * Moves direct children into model order and recurses into non-action children that it moves.
     * The two checks below are preconditions: the ids must match unless the element is named
     * menu-config, and the child counts must be equal.
     */
    private void sortChildElements(Element xmlElement, MenuItem menuItem) {
        if (SEPARATOR.equalsIgnoreCase(xmlElement.getNodeName())) {
            return;
        }

        if (!xmlElement.getAttribute("id").equals(menuItem.getId())
                && !"menu-config".equals(xmlElement.getNodeName())) {
            throw new IllegalArgumentException("Given menu element and menu item has different ids");
        }

        final List<Element> xmlItems = DomUtil.getChildren(xmlElement);
        if (xmlItems.size() != menuItem.getSubmenus().size()) {
            throw new IllegalStateException("Menu model and xml has different number of items");
        }

        final Iterator<Element> it = xmlItems.iterator();
        // An element with no children has nothing to sort.
        if (!it.hasNext()) return;

        Element cursor = it.next();
        assert cursor != null;

        // Holds the elements already moved into place, not ids; the cursor skips past them.
        final List<Element> sortedIds = new ArrayList<>();
        for (final MenuItem subMenuItem : menuItem.getSubmenus()) {
            // Moves the cursor past elements that were already moved; if they run out, the cursor
            // stays on the last one.
            while (sortedIds.contains(cursor) && it.hasNext()) {
                cursor = it.next();
            }
            // The cursor already holds this item, either by the same id or because both are
            // separators, or it is an element already moved, so the cursor simply advances.
            if (subMenuItem.getId().equals(cursor.getAttribute("id"))
                    || (subMenuItem.isSeparator() && SEPARATOR.equals(cursor.getNodeName()))
                    || sortedIds.contains(cursor)) {
                if (it.hasNext()) cursor = it.next();
                continue;
            }
            // A model separator that is not at the cursor is left where reorderElements put it.
            if (subMenuItem.isSeparator()) continue;

            final Element menuElement = findChildById(xmlElement, subMenuItem.getId());
            if (menuElement == null) {
                throw new IllegalArgumentException("Given menu element and menu item has different ids");
            }
            // Moves the matching element to just before the cursor. Example: model [B, A] and XML
            // [A, B]. With the cursor on A, item B is moved before A, giving [B, A]. Item A then
            // matches the cursor, and the sort ends.
            xmlElement.removeChild(menuElement);
            xmlElement.insertBefore(menuElement, cursor);
            sortedIds.add(menuElement);

            if (!(subMenuItem instanceof ActionMenuItem)) {
                sortChildElements(menuElement, subMenuItem);
            }

        }
    }

    /**
     * Uses indexOf, which relies on equals, to find the item's position, and throws when the item
     * is absent. It returns the first later sibling that already has an element, or null when none
     * does.
     */
    private Element findNextElement(Element parent, MenuItem current, List<MenuItem> items) {
        final int currentId = items.indexOf(current);
        if (currentId == -1) {
            throw new IllegalArgumentException("Items list must contain given item");
        }
        // Scans only later siblings, so earlier ones never affect where an element is inserted.
        for (int i = currentId + 1; i < items.size(); i++) {
            final Element nextElem = findChildById(parent, items.get(i).getId());
            if (nextElem != null) {
                return nextElem;
            }
        }
        return null;
    }

    private void insertSeparator(Element menuElement, Element nextSibling) {
        final Element separatorElem = menuElement.getOwnerDocument().createElement(SEPARATOR);
        menuElement.insertBefore(separatorElem, nextSibling);
    }

    /**
     * With a null nextSibling the item is appended as the last child.
     */
    private void insertItemElement(Element parent, ActionMenuItem menuItem, Element nextSibling) {
        final Element itemElement = parent.getOwnerDocument().createElement("item");
        writeItemAttributes(menuItem, itemElement);
        parent.insertBefore(itemElement, nextSibling);
    }

    /**
     * Optional attributes are set or removed, so a field cleared in the model also disappears from
     * the XML. openType is written as the enum constant name.
     */
    private void writeItemAttributes(ActionMenuItem menuItem, Element element) {
        if (menuItem.isSeparator()) {
            element.setAttribute("id", menuItem.getId());
            return;
        }
        element.setAttribute("id", menuItem.getId());
        setOrRemoveAttribute(element, "stylename", menuItem.getStylename());
        setOrRemoveAttribute(element, "description", menuItem.getDescription());
        setOrRemoveAttribute(element, "icon", menuItem.getIcon());
        setOrRemoveAttribute(element, "insertBefore", menuItem.getInsertBefore());
        setOrRemoveAttribute(element, "insertAfter", menuItem.getInsertAfter());
        setOrRemoveAttribute(element, "shortcut", menuItem.getShortcut());
        setOrRemoveAttribute(element, "openType", menuItem.getOpenType() != null ? menuItem.getOpenType().name() : null);
        // resizable is written only when it parses as true and openType is DIALOG. Example: "true"
        // with openType null removes the attribute.
        if (menuItem.getResizable() != null
                && Boolean.parseBoolean(menuItem.getResizable())
                && menuItem.getOpenType() == OpenType.DIALOG) {
            element.setAttribute("resizable", menuItem.getResizable());
        } else {
            element.removeAttribute("resizable");
        }
        syncParams(menuItem, element);
        syncPermissions(menuItem, element);
    }

    /**
     * A param element is kept when some model Param has the same name and value, and removed
     * otherwise. Model params with no matching element are appended last, so editing a value moves
     * that param to the end.
     */
    private void syncParams(ActionMenuItem menuItem, Element element) {
        final List<Element> params = DomUtil.getChildren(element, "param");
        final Set<Param> found = new HashSet<>();
        for (final Element param : params) {
            final String name = param.getAttribute("name");
            final String value = param.getAttribute("value");
            boolean isFound = false;
            for (final Param p : menuItem.getParams()) {
                if (name.equals(p.getName()) && value.equals(p.getValue())) {
                    found.add(p);
                    isFound = true;
                }
            }
            if (!isFound) {
                element.removeChild(param);
            }
        }
        for (final Param p : menuItem.getParams()) {
            if (!found.contains(p)) {
                final Element newParam = DomUtil.appendChild(element, "param");
                newParam.setAttribute("name", p.getName());
                newParam.setAttribute("value", p.getValue());
            }
        }
    }

    /**
     * With more than one permissions element, the method only warns and leaves them unchanged. The
     * element is created only when the model has permissions, and it is removed when the model has
     * none.
     */
    private void syncPermissions(ActionMenuItem menuItem, Element element) {
        final List<Element> permissionsElems = DomUtil.getChildren(element, "permissions");
        if (permissionsElems.size() > 1) {
            log.warn("At most one permissions element allowed in menu screen definition: " + menuItem.getId() + ". Permissions haven't been updated");
            return;
        }
        Element permissionsElement;
        if (permissionsElems.isEmpty()) {
            if (menuItem.getPermissions().isEmpty()) return;
            permissionsElement = DomUtil.appendChild(element, "permissions");
        } else {
            permissionsElement = permissionsElems.get(0);
            if (menuItem.getPermissions().isEmpty()) {
                element.removeChild(permissionsElement);
                return;
            }
        }
        final Set<Permission> found = new HashSet<>();
        for (final Element perm : (Iterable<Element>) DomUtil.getChildren(permissionsElement)) {
            final String atrType = perm.getAttribute("type");
            final String atrTarget = perm.getAttribute("target");
            boolean isFound = false;
            for (final Permission p : menuItem.getPermissions()) {
                // A model permission with a null type matches an element whose type attribute is
                // empty or missing, since DOM getAttribute returns an empty string for a missing
                // attribute.
                if (atrType.equals(p.getType() != null ? p.getType().name() : "") && atrTarget.equals(p.getTarget())) {
                    found.add(p);
                    isFound = true;
                }
            }
            if (!isFound) {
                permissionsElement.removeChild(perm);
            }
        }
        for (final Permission p : menuItem.getPermissions()) {
            if (!found.contains(p)) {
                final Element newPerm = DomUtil.appendChild(permissionsElement, "permission");
                // A permission with a null type is written without a type attribute, which keeps
                // it matching on the next sync.
                if (p.getType() != null) {
                    newPerm.setAttribute("type", p.getType().name());
                }
                newPerm.setAttribute("target", p.getTarget());
            }
        }
    }

    private void setOrRemoveAttribute(Element element, String attName, String attValue) {
        // Null and empty values both mean no attribute.
        if (Strings.isNullOrEmpty(attValue)) {
            element.removeAttribute(attName);
        } else {
            element.setAttribute(attName, attValue);
        }
    }

    /**
     * Writes the same common attributes as writeItemAttributes, but none of the action-only ones
     * or child elements.
     */
    private void writeMenuAttributes(MenuItem menuItem, Element element) {
        if (menuItem.isSeparator()) {
            element.setAttribute("id", menuItem.getId());
            return;
        }
        element.setAttribute("id", menuItem.getId());
        setOrRemoveAttribute(element, "stylename", menuItem.getStylename());
        setOrRemoveAttribute(element, "description", menuItem.getDescription());
        setOrRemoveAttribute(element, "icon", menuItem.getIcon());
        setOrRemoveAttribute(element, "insertBefore", menuItem.getInsertBefore());
        setOrRemoveAttribute(element, "insertAfter", menuItem.getInsertAfter());
    }

    /**
     * Separators and elements without an id are never removed. Stale elements are collected first
     * and removed afterwards, so the removals do not disturb the loop over children.
     */
    private void removeStaleElements(Element parent, Set<String> existingIds) {
        final List<Element> staleElements = new LinkedList<>();
        for (final Element element : DomUtil.getChildren(parent)) {
            if (isSeparatorElement(element)) continue;
            final String id = element.getAttribute("id");
            if (Strings.isNullOrEmpty(id)) continue;
            if (!existingIds.contains(id)) {
                staleElements.add(element);
            }
        }
        for (final Element element : staleElements) {
            parent.removeChild(element);
        }
    }

    /**
     * Parses a standalone XML string and adds its top-level items to the caller's collection
     * without clearing it. These items have a null parent.
     */
    public void parseMenuItems(String xmlString, Collection<MenuItem> items) {
        Document doc = StudioXml.parse(xmlString);
        List<MenuItem> menuItems = parseMenuElements(doc.getDocumentElement(), null);
        items.addAll(menuItems);
    }

    /**
     * Same as parseMenuItems but reads the config's XML; loadMenuTree is the caller that fixes the
     * null parents.
     */
    private void parseMenuItemsFromConfig(ModuleFile config, Collection<MenuItem> items) {
        Document doc = StudioXml.parse(config.getXml());
        List<MenuItem> menuItems = parseMenuElements(doc.getDocumentElement(), null);
        items.addAll(menuItems);
    }

    /**
     * The root argument becomes the parent of every parsed child. Nested menus recurse with the
     * new submenu as their parent. Unknown node names are logged and skipped, so they produce no
     * item.
     */
    private List<MenuItem> parseMenuElements(Element rootElement, MenuItem root) {
        List<MenuItem> elements = new ArrayList<>();

        List<Element> elemsForParsing = DomUtil.getChildren(rootElement);
        for (Element child : elemsForParsing) {
            String nodeName = child.getNodeName();

            if ("menu".equals(nodeName)) {
                MenuItem submenu;

                // An old-style separator written as a menu element ignores any children it has.
                if ("-".equals(child.getAttribute("id"))) {
                    submenu = MenuItem.createSeparator();

                    log.warn("Old-style separator items in menu found. Use tag element <separator/> instead");
                } else {
                    submenu = new MenuItem();
                    submenu.setId(child.getAttribute("id"));
                    submenu.setSubmenus(parseMenuElements(child, submenu));
                    submenu.setStylename(child.getAttribute("stylename"));
                    submenu.setDescription(child.getAttribute("description"));
                    submenu.setIcon(child.getAttribute("icon"));
                    submenu.setInsertBefore(child.getAttribute("insertBefore"));
                    submenu.setInsertAfter(child.getAttribute("insertAfter"));
                }
                submenu.setParent(root);

                elements.add(submenu);
            } else if ("item".equals(nodeName)) {
                MenuItem item;
                if ("-".equals(child.getAttribute("id"))) {
                    item = MenuItem.createSeparator();
                    log.warn("Old-style separator items in menu found. Use tag element <separator/> instead");
                } else {
                    item = new ActionMenuItem();
                    item.setId(child.getAttribute("id"));
                    item.setStylename(child.getAttribute("stylename"));
                    item.setDescription(child.getAttribute("description"));
                    item.setIcon(child.getAttribute("icon"));
                    item.setInsertBefore(child.getAttribute("insertBefore"));
                    item.setInsertAfter(child.getAttribute("insertAfter"));
                    ((ActionMenuItem) item).setShortcut(child.getAttribute("shortcut"));
                    String resizable = child.getAttribute("resizable");
                    ((ActionMenuItem) item).setResizable(resizable);
                    // An empty openType leaves the field unset. An unknown value makes
                    // OpenType.valueOf throw IllegalArgumentException, which aborts the whole
                    // parse.
                    String openType = child.getAttribute("openType");
                    if (!Strings.isNullOrEmpty(openType)) {
                        ((ActionMenuItem) item).setOpenType(OpenType.valueOf(openType));
                    }
                    // parseItemParams skips permissions children, so the two parsers split an
                    // item's children between them.
                    parseItemPermissions(child, (ActionMenuItem) item);
                    parseItemParams(child, (ActionMenuItem) item);
                }
                item.setParent(root);

                elements.add(item);
            } else if (SEPARATOR.equals(nodeName)) {
                MenuItem separator = MenuItem.createSeparator();
                separator.setParent(root);
                elements.add(separator);
            } else {
                log.warn("Unknown node in menu config xml:" + nodeName);
            }

        }
        return elements;
    }

    /**
     * Always sets a list, which is empty when there are no param children. Children other than
     * param and permissions are logged.
     */
    private void parseItemParams(Element itemElement, ActionMenuItem item) {
        List<Param> params = new ArrayList<>();
        for (Element element : DomUtil.getChildren(itemElement)) {
            if ("param".equals(element.getNodeName())) {
                Param param = new Param();
                param.setName(element.getAttribute("name"));
                param.setValue(element.getAttribute("value"));
                params.add(param);
            } else if ("permissions".equals(element.getNodeName())) {
                continue;
            } else {
                log.warn("Unknown menu xml screen item child node: " + element.getNodeName());
            }
        }

        item.setParams(params);
    }

    /**
     * With two or more permissions elements, the method only warns and sets no permissions; with
     * none, setPermissions is not called. Every child becomes a Permission whatever its tag, and a
     * missing type makes PermissionType.valueOf("") throw.
     */
    private void parseItemPermissions(Element itemElement, ActionMenuItem item) {
        List<Element> permissionsElements = DomUtil.getChildren(itemElement, "permissions");
        if (permissionsElements.size() > 1) {
            log.warn("At most one permissions element allowed in menu screen definition: " + item.getId());
        } else if (permissionsElements.size() == 1) {
            List<Permission> perms = new ArrayList<>();
            for (Element element : DomUtil.getChildren(permissionsElements.get(0))) {
                Permission permission = new Permission();
                permission.setType(PermissionType.valueOf(element.getAttribute("type")));
                permission.setTarget(element.getAttribute("target"));
                perms.add(permission);
            }
            item.setPermissions(perms);
        }
    }
}
