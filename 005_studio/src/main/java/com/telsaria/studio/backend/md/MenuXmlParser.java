/*
 * Converts a menu configuration between its XML text and a tree of MenuItem objects, in both
 * directions. Reading parses the XML and recursively turns menu, item and separator elements into
 * items in document order, picking the item kind from the element's attributes. Writing parses the
 * stored XML again and reconciles the DOM in place with the tree, then prints it back with the
 * project. At each level that reconciliation runs in a fixed order: update or create the matching
 * elements, drop unmatched ones, align separators, then reorder children to the model order,
 * recursing into nested menus. Unmodelled attributes on kept elements survive the round trip.
 */
package com.telsaria.studio.backend.md;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.MenuBeanItem;
import com.telsaria.studio.common.model.MenuClassItem;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MenuXmlParser {
    /**
     * Name of the separator element; a menu or item whose id is "-" is also read as an old-style
     * separator here and in isSeparator.
     */
    public static final String SEPARATOR_NODENAME = "separator";

    private Logger log = LoggerFactory.getLogger(MenuXmlParser.class);

    /**
     * Used only when printing the updated document in treeToXml.
     */
    private Project project;

    public MenuXmlParser(Project project) {
        this.project = project;
    }

    /**
     * Replaces config's root with a fresh tree built from config's XML; any earlier tree is
     * discarded.
     */
    public void xmlToTree(MenuConfig config) {
        // The synthetic root carries only the config path and has no element of its own in the
        // XML.
        MenuItem root = new MenuItem(config.getPath());
        List<MenuItem> items = new ArrayList<>();

        parseMenuTree(config, items);

        root.setSubmenus(items);
        // traverseMenu leaves top-level items with a null parent, so they are reattached to the
        // synthetic root here.
        for (MenuItem item : root.getSubmenus()) {
            item.setParent(root);
        }
        config.setRoot(root);
    }

    /**
     * Expects config to hold both parseable XML and a root tree, as produced by xmlToTree and
     * later edited; the result replaces config's XML text.
     */
    public void treeToXml(MenuConfig config) {
        Document document = StudioXml.parse(config.getXml());
        Element rootElem = document.getDocumentElement();

        MenuItem root = config.getRoot();
        // root is true so the document element keeps its own attributes, since the synthetic root
        // item has none to give it.
        updateMenu(root, rootElem, true);

        config.setXml(StudioXml.print(document, project));
    }

    /**
     * A null following makes insertBefore append, which is the DOM rule for a missing reference
     * node; attributes are set before insertion.
     */
    private Element createMenu(Element menuElem, MenuItem menuItem, Element following) {
        Element menu = menuElem.getOwnerDocument().createElement("menu");
        updateMenuAttributes(menuItem, menu);
        return (Element) menuElem.insertBefore(menu, following);
    }

    /**
     * Finds the direct child of parent that represents item, or null when there is none or the
     * item kind cannot be matched.
     */
    @Nullable
    private Element getElemByItem(Element parent, MenuItem item) {
        Preconditions.checkNotNull(item, "Menu item is null");

        if (StringUtils.isNotBlank(item.getId())) {
            return getElemById(parent, item.getId());

        } else if (item instanceof MenuScreenItem
                && StringUtils.isNotBlank(((MenuScreenItem) item).getScreen())) {
            String screenId = ((MenuScreenItem) item).getScreen();
            // An id-less screen item claims only the first child with the same screen and a blank
            // id, so an element that has an id is never taken by an id-less item.
            return DomUtil.getChildren(parent).stream()
                    .filter(element -> {
                        String elemScreenId = element.getAttribute("screen");
                        return Objects.equals(screenId, elemScreenId)
                                && StringUtils.isBlank(element.getAttribute("id"));
                    })
                    .findFirst()
                    .orElse(null);
        } else {
            // Menus, bean items and class items without an id have no counterpart; for a plain
            // menu this makes updateMenu create a new element.
            return null;
        }
    }

    @Nullable
    private Element getElemById(Element parent, String id) {
        // Callers reach this only with a non-blank id, so the exception guards direct misuse.
        if (Strings.isNullOrEmpty(id)) {
            throw new RuntimeException("Menu item must have an id");
        }

        // Scans direct children only, so nested menus with the same id do not match; with
        // duplicate ids the first child wins.
        for (Element element : DomUtil.getChildren(parent)) {
            String elemId = element.getAttribute("id");
            if (id.equals(elemId)) {
                return element;
            }
        }

        return null;
    }

    /**
     * Brings menuElem's children in line with menuItem's submenus and recurses into nested menus;
     * root skips the attribute update for the document element.
     */
    private void updateMenu(MenuItem menuItem, Element menuElem, boolean root) {
        if (!root) {
            updateMenuAttributes(menuItem, menuElem);
        }

        // remove old menu items
        for (Element child : DomUtil.getChildren(menuElem, "item")) {
            // Bean and class items are always rebuilt from the model, so their old elements are
            // dropped first and never need matching.
            if (StringUtils.isNotBlank(child.getAttribute("bean"))
                    || StringUtils.isNotBlank(child.getAttribute("class"))) {
                menuElem.removeChild(child);
            }
        }

        // Collects every non-separator item handled at this level; removeUnused keeps only
        // elements that match one of them.
        Set<MenuItem> checked = new HashSet<>();

        for (MenuItem item : menuItem.getSubmenus()) {
            // following is the element of the nearest later item already in the DOM, so a newly
            // created element lands before it and keeps model order; null means append.
            Element following = getFollowingElement(menuElem, item, menuItem.getSubmenus());

            if (item.isSeparator()) {
                continue;
            }

            // Lookup is by id, or by screen for an id-less screen item; bean and class elements
            // were already removed, so they are recreated below.
            Element subMenuElem = getElemByItem(menuElem, item);
            checked.add(item);

            // Screen items are updated in place when found; bean and class items are always
            // created; anything else is treated as a nested menu.
            if (item instanceof MenuScreenItem) {
                // updated or create new screen item
                if (subMenuElem == null) {
                    createScreen(menuElem, (MenuScreenItem) item, following);
                } else {
                    updateScreen((MenuScreenItem) item, subMenuElem);
                }
            } else if (item instanceof MenuBeanItem) {
                // menu by bean
                createBean(menuElem, (MenuBeanItem) item, following);
            } else if (item instanceof MenuClassItem) {
                // menu by class
                createClass(menuElem, (MenuClassItem) item, following);
            } else {
                // submenus
                if (subMenuElem == null) {
                    // create new menu item
                    subMenuElem = createMenu(menuElem, item, following);
                    // The new menu element already has its attributes; the recursive call also
                    // fills in its children.
                    updateMenu(item, subMenuElem, false);
                } else {
                    // update nested menu item
                    updateMenu(item, subMenuElem, false);
                }
            }
        }

        // This order matters: sortElems demands as many children as model items, so unmatched
        // elements must be removed and separators aligned before sorting.
        removeUnused(menuElem, checked);

        updateSeparators(menuItem, menuElem);

        sortElems(menuElem, menuItem);
    }

    /**
     * Walks model items and child elements in step. Example: model [A, sep, B] with DOM [A, B]: A
     * pairs with A, sep meets B and a separator is inserted before B, then B pairs with B.
     */
    private void updateSeparators(MenuItem menuItem, Element menuElem) {
        Iterator items = menuItem.getSubmenus().iterator();
        Iterator elems = DomUtil.getChildren(menuElem).iterator();

        MenuItem item = items.hasNext() ? (MenuItem) items.next() : null;
        Element elem = elems.hasNext() ? (Element) elems.next() : null;

        while (item != null) {
            if (item.isSeparator()) {
                if (elem == null) {
                    DomUtil.appendChild(menuElem, SEPARATOR_NODENAME);

                } else if (isSeparator(elem)) {
                    elem = elems.hasNext() ? (Element) elems.next() : null;

                } else {
                    // elem is not advanced, so the same element is paired with the next model
                    // item.
                    createSeparator(menuElem, elem);
                }

                item = items.hasNext() ? (MenuItem) items.next() : null;
                continue;
            }

            // A non-separator item facing a separator element means the model has no separator
            // there, so the element goes and the item is tried against the next element.
            if (isSeparator(elem)) {
                // remove separator
                menuElem.removeChild(elem);

                elem = elems.hasNext() ? (Element) elems.next() : null;
            } else {
                // The item and element are taken as a pair without checking identity; sortElems
                // later puts them in model order.
                item = items.hasNext() ? (MenuItem) items.next() : null;
                elem = elems.hasNext() ? (Element) elems.next() : null;
            }
        }

        // Once the model is used up, trailing separator elements are removed and any other
        // leftover elements stay.
        while (elem != null) {
            if (isSeparator(elem)) {
                menuElem.removeChild(elem);
            }

            elem = elems.hasNext() ? (Element) elems.next() : null;
        }
    }

    /**
     * Null-safe so callers can pass the result of an exhausted iterator.
     */
    private boolean isSeparator(@Nullable Element elem) {
        return elem != null
                && (SEPARATOR_NODENAME.equals(elem.getNodeName())
                    || "-".equals(elem.getAttribute("id")));
    }

    /**
     * Reorders menuElem's children to match menuItem's submenus and recurses into moved nested
     * menus; separator elements are returned from immediately.
     */
    private void sortElems(Element menuElem, MenuItem menuItem) {
        if (SEPARATOR_NODENAME.equalsIgnoreCase(menuElem.getNodeName())) {
            return;
        }

        // The element must be the item's own element, matched by id, or the document root named
        // menu-config; anything else throws.
        if (menuElem.getAttribute("id").equals(menuItem.getId())
                || "menu-config".equals(menuElem.getNodeName())) {
            List<Element> childrenElems = DomUtil.getChildren(menuElem);
            List<MenuItem> modelSubmenus = menuItem.getSubmenus();

            // Sorting relies on a one-to-one pairing by index, so any count mismatch left by
            // earlier steps throws here.
            if (childrenElems.size() != modelSubmenus.size()) {
                throw new IllegalStateException("Menu model and xml has different number of items");
            }

            List<Element> moved = new ArrayList<>();

            for (int i = 0; i < modelSubmenus.size(); i++) {
                MenuItem item = modelSubmenus.get(i);

                // Children are re-read on every step because each move shifts the positions of
                // later elements.
                Element elem = DomUtil.getChildren(menuElem).get(i);

                // These cases count as already in place. Bean and class items always do, so they
                // are never moved; ids, screens or separator names otherwise decide.
                if (item instanceof MenuBeanItem
                        || item instanceof MenuClassItem
                        || (StringUtils.isNotBlank(item.getId()) && item.getId().equals(elem.getAttribute("id")))
                        || (item instanceof MenuScreenItem
                                && StringUtils.isNotBlank(((MenuScreenItem) item).getScreen())
                                && ((MenuScreenItem) item).getScreen().equals(elem.getAttribute("screen")))
                        || (item.isSeparator() && SEPARATOR_NODENAME.equals(elem.getNodeName()))) {
                    continue;
                }

                // An element already moved into an earlier slot is not moved again, and separators
                // are placed afterwards rather than moved.
                if (!moved.contains(elem) && !item.isSeparator()) {
                    Element found = getElemByItem(menuElem, item);
                    if (found != null) {
                        // Removing then inserting before the element at index i moves found into
                        // slot i. Example: children [B, A] and model [A, B]: at i=0, A is moved
                        // before B, giving [A, B].
                        menuElem.removeChild(found);

                        menuElem.insertBefore(found, elem);

                        moved.add(found);

                        // Screen items have no nested menu, so only moved menus are sorted
                        // recursively.
                        if (!(item instanceof MenuScreenItem)) {
                            sortElems(found, item);
                        }
                    } else {
                        throw new IllegalArgumentException("Given menu element and menu item has different ids");
                    }
                }
            }

            // All separators are stripped and re-created so their positions follow the model
            // exactly.
            for (Element elem : DomUtil.getChildren(menuElem)) {
                if (SEPARATOR_NODENAME.equals(elem.getNodeName())
                        || "-".equals(elem.getAttribute("id"))) {
                    menuElem.removeChild(elem);
                }
            }

            // Each separator is inserted at its model index. Example: model [A, sep, B] and
            // children [A, B]: at i=1 a separator goes before B; if i is past the end it is
            // appended.
            for (int i = 0; i < modelSubmenus.size(); i++) {
                MenuItem item = modelSubmenus.get(i);
                if (item.isSeparator()) {
                    List<Element> childElements = DomUtil.getChildren(menuElem);
                    if (childElements.size() <= i) {
                        DomUtil.appendChild(menuElem, SEPARATOR_NODENAME);
                    } else {
                        Element elem = childElements.get(i);
                        createSeparator(menuElem, elem);
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("Given menu element and menu item has different ids");
        }
    }

    /**
     * items.indexOf relies on MenuItem equality; a missing item throws, and with duplicates the
     * first occurrence is used.
     */
    private Element getFollowingElement(Element parent, MenuItem item, List<MenuItem> items) {
        int idx = items.indexOf(item);

        if (idx == -1) {
            throw new IllegalArgumentException("Items list must contain given item");
        }

        // Skips later items that have no element yet, such as new or bean items, so the reference
        // is always an element already in place.
        for (int i = idx + 1; i < items.size(); i++) {
            MenuItem current = items.get(i);
            Element element = getElemByItem(parent, current);

            if (element != null) {
                return element;
            }
        }
        return null;
    }

    /**
     * A null following appends the separator at the end.
     */
    private void createSeparator(Element menuElem, Element following) {
        Element separator = menuElem.getOwnerDocument().createElement(SEPARATOR_NODENAME);
        menuElem.insertBefore(separator, following);
    }

    /**
     * Builds a new item element for a bean item; common attributes come first, then bean,
     * beanMethod and an optional shortcut.
     */
    private void createBean(Element menuElem, MenuBeanItem item, Element following) {
        Element itemElem = menuElem.getOwnerDocument().createElement("item");
        initCommonAttrs(itemElem, item);
        itemElem.setAttribute("bean", item.getBean());
        itemElem.setAttribute("beanMethod", item.getBeanMethod());
        // Routed through setAttribute, so an empty shortcut leaves the attribute absent.
        setAttribute(itemElem, "shortcut", item.getShortcut());
        menuElem.insertBefore(itemElem, following);
    }

    /**
     * Builds an item element whose class attribute holds the item's fqn.
     */
    private void createClass(Element menuElem, MenuClassItem item, Element following) {
        Element itemElem = menuElem.getOwnerDocument().createElement("item");
        initCommonAttrs(itemElem, item);
        itemElem.setAttribute("class", item.getFqn());
        setAttribute(itemElem, "shortcut", item.getShortcut());
        menuElem.insertBefore(itemElem, following);
    }

    /**
     * Each attribute goes through setAttribute, so null or empty model values leave the attribute
     * off the element.
     */
    private void initCommonAttrs(Element itemElem, MenuItem item) {
        setAttribute(itemElem, "id", item.getId());
        setAttribute(itemElem, "stylename", item.getStylename());
        setAttribute(itemElem, "description", item.getDescription());
        setAttribute(itemElem, "icon", item.getIcon());
        setAttribute(itemElem, "insertBefore", item.getInsertBefore());
        setAttribute(itemElem, "insertAfter", item.getInsertAfter());
    }

    /**
     * Attributes, params and permissions are written before insertion, so the element joins the
     * DOM complete.
     */
    private void createScreen(Element menuElem, MenuScreenItem menuItem, Element following) {
        Element screen = menuElem.getOwnerDocument().createElement("item");
        updateScreen(menuItem, screen);
        menuElem.insertBefore(screen, following);
    }

    /**
     * Writes the screen item's state onto an existing or new item element; attributes it does not
     * handle are left as they are.
     */
    private void updateScreen(MenuScreenItem screenItem, Element screenElem) {
        setAttribute(screenElem, "id", screenItem.getId());

        // A separator keeps only its id; the rest of the update is skipped.
        if (screenItem.isSeparator()) {
            return;
        }

        setAttribute(screenElem, "screen", screenItem.getScreen());
        setAttribute(screenElem, "stylename", screenItem.getStylename());
        setAttribute(screenElem, "description", screenItem.getDescription());
        setAttribute(screenElem, "icon", screenItem.getIcon());
        setAttribute(screenElem, "insertBefore", screenItem.getInsertBefore());
        setAttribute(screenElem, "insertAfter", screenItem.getInsertAfter());
        setAttribute(screenElem, "shortcut", screenItem.getShortcut());

        // Stores the enum name, which traverseMenu turns back into the enum with valueOf.
        setAttribute(screenElem, "openType", screenItem.getOpenType() != null ? screenItem.getOpenType().name() : null);

        // resizable is kept only when it parses as true and openType is DIALOG. Example: "true"
        // with DIALOG is written; "true" with any other open type, or "false", removes it.
        if (screenItem.getResizable() != null && Boolean.parseBoolean(screenItem.getResizable())
                && screenItem.getOpenType() == MenuScreenItem.OpenType.DIALOG) {
            screenElem.setAttribute("resizable", screenItem.getResizable());
        } else {
            screenElem.removeAttribute("resizable");
        }

        updateParams(screenItem, screenElem);
        updatePermissions(screenItem, screenElem);
    }

    /**
     * Reconciles param children with the model: matching elements stay in place, the rest are
     * removed, and missing params are appended at the end.
     */
    private void updateParams(MenuScreenItem screenItem, Element screenElem) {
        List<Element> paramElems = DomUtil.getChildren(screenElem, "param");

        Set<MenuScreenItem.Param> checked = new HashSet<>();

        for (Element paramEl : paramElems) {
            String name = paramEl.getAttribute("name");
            String value = paramEl.getAttribute("value");

            boolean found = false;

            for (MenuScreenItem.Param param : screenItem.getParams()) {
                // A param matches only when both name and value are equal. Example: an element
                // name=a value=1 against a model param a=2 is removed, and a=2 is appended as a
                // new element.
                if (name.equals(param.getName()) && value.equals(param.getValue())) {
                    checked.add(param);
                    found = true;
                }
            }

            if (!found) {
                screenElem.removeChild(paramEl);
            }
        }

        // Params matched above are skipped, so existing ones are not duplicated.
        for (MenuScreenItem.Param param : screenItem.getParams()) {
            if (!checked.contains(param)) {
                Element newParam = DomUtil.appendChild(screenElem, "param");
                newParam.setAttribute("name", param.getName());
                newParam.setAttribute("value", param.getValue());
            }
        }
    }

    /**
     * Keeps at most one permissions element in line with the item's permissions; the element is
     * removed when the model has none.
     */
    private void updatePermissions(MenuScreenItem screenItem, Element screenElem) {
        List<Element> permissionsElems = DomUtil.getChildren(screenElem, "permissions");
        // With several permissions elements the update is skipped entirely and the XML is left as
        // it was.
        if (permissionsElems.size() > 1) {
            log.warn("At most one permissions element allowed in menu screen definition: "
                    + screenItem.getItemIdentifier() + ". Permissions haven't been updated");
            return;
        }

        Element permissionsElem;

        // No element and no permissions means nothing to write; an empty permissions element is
        // never created.
        if (permissionsElems.isEmpty()) {
            if (screenItem.getPermissions().isEmpty()) {
                return;
            }

            permissionsElem = DomUtil.appendChild(screenElem, "permissions");
        } else {
            permissionsElem = permissionsElems.get(0);

            if (screenItem.getPermissions().isEmpty()) {
                screenElem.removeChild(permissionsElem);
                return;
            }
        }

        Set<MenuScreenItem.Permission> checked = new HashSet<>();

        for (Element permissionEl : DomUtil.getChildren(permissionsElem)) {
            String type = permissionEl.getAttribute("type");
            String target = permissionEl.getAttribute("target");

            boolean found = false;

            for (MenuScreenItem.Permission permission : screenItem.getPermissions()) {
                // A null type in the model is compared as "", which matches an element whose type
                // attribute is absent, because getAttribute then returns an empty string.
                if (type.equals(permission.getType() != null ? permission.getType().name() : "")
                        && target.equals(permission.getTarget())) {
                    checked.add(permission);
                    found = true;
                }
            }

            if (!found) {
                permissionsElem.removeChild(permissionEl);
            }
        }

        for (MenuScreenItem.Permission permission : screenItem.getPermissions()) {
            if (!checked.contains(permission)) {
                // Unmatched model permissions are appended as permission children; type is written
                // only when set.
                Element newPermission = DomUtil.appendChild(permissionsElem, "permission");
                if (permission.getType() != null) {
                    newPermission.setAttribute("type", permission.getType().name());
                }
                newPermission.setAttribute("target", permission.getTarget());
            }
        }
    }

    /**
     * Null and empty values both remove the attribute, so empty attributes are never written by
     * this helper.
     */
    private void setAttribute(Element element, String key, String value) {
        if (Strings.isNullOrEmpty(value)) {
            element.removeAttribute(key);
        } else {
            element.setAttribute(key, value);
        }
    }

    private void updateMenuAttributes(MenuItem menuItem, Element menuElem) {
        // update attributes
        menuElem.setAttribute("id", menuItem.getId());

        // Separators keep only the id; styling and placement attributes are not touched for them.
        if (menuItem.isSeparator()) {
            return;
        }

        setAttribute(menuElem, "stylename", menuItem.getStylename());
        setAttribute(menuElem, "description", menuItem.getDescription());
        setAttribute(menuElem, "icon", menuItem.getIcon());
        setAttribute(menuElem, "insertBefore", menuItem.getInsertBefore());
        setAttribute(menuElem, "insertAfter", menuItem.getInsertAfter());
    }

    /**
     * Removes non-separator children that match none of the handled items; separators are left to
     * updateSeparators.
     */
    private void removeUnused(Element rootElem, Set<MenuItem> checked) {
        List<Element> toRemove = new LinkedList<>();
        for (Element element : DomUtil.getChildren(rootElem)) {
            if (isSeparator(element)) {
                continue;
            }

            // Missing attributes and null model values are both compared as empty strings.
            String elemId = Strings.nullToEmpty(element.getAttribute("id"));
            String elemScreen = Strings.nullToEmpty(element.getAttribute("screen"));

            MenuItem foundedItem = checked.stream()
                    .filter(item -> {
                        // The id must match, with "" equal to null. A screen item must also match
                        // on screen. Example: an element with no id and screen "orders" is kept by
                        // a screen item with a null id and screen "orders".
                        if (!elemId.equals(Strings.nullToEmpty(item.getId()))) {
                            return false;
                        }

                        if (item instanceof MenuScreenItem) {
                            if (!elemScreen.equals(Strings.nullToEmpty(((MenuScreenItem) item).getScreen()))) {
                                return false;
                            }
                        }
                        return true;
                    })
                    .findFirst()
                    .orElse(null);

            if (foundedItem == null) {
                toRemove.add(element);
            }
        }

        // Removal happens after the scan, so the list of children being examined is not changed
        // mid-loop.
        for (Element removed : toRemove) {
            rootElem.removeChild(removed);
        }
    }

    /**
     * Appends the top-level items of xml to menuItems, leaving them with a null parent; existing
     * entries in the collection are kept.
     */
    public void collectBaseMenuItems(String xml, Collection<MenuItem> menuItems) {
        Document document = StudioXml.parse(xml);

        Element root = document.getDocumentElement();

        menuItems.addAll(traverseMenu(root, null));
    }

    /**
     * Parses config's XML and appends its top-level items, in document order, to items.
     */
    private void parseMenuTree(MenuConfig config, Collection<MenuItem> items) {
        Document document = StudioXml.parse(config.getXml());
        Element root = document.getDocumentElement();

        items.addAll(traverseMenu(root, null));
    }

    /**
     * Returns the items for menuElem's element children in document order, setting each item's
     * parent to the given parent; nested menus are built by recursion.
     */
    private List<MenuItem> traverseMenu(Element menuElem, MenuItem parent) {
        List<MenuItem> items = new ArrayList<>();

        for (Element elem : DomUtil.getChildren(menuElem)) {
            String nodeName = elem.getNodeName();

            if ("menu".equals(nodeName)) {
                MenuItem item;
                String id = elem.getAttribute("id");
                // A menu with id "-" becomes a separator, and none of its children or attributes
                // are read.
                if ("-".equals(id)) {
                    item = MenuItem.createSeparator();
                    log.warn("Old-style separator items in menu found. Use tag element <separator/> instead");
                } else {
                    item = new MenuItem();

                    item.setId(elem.getAttribute("id"));
                    // Submenus are built with this item as their parent before its own attributes
                    // are set.
                    item.setSubmenus(traverseMenu(elem, item));
                    item.setStylename(elem.getAttribute("stylename"));
                    item.setDescription(elem.getAttribute("description"));
                    item.setIcon(elem.getAttribute("icon"));
                    item.setInsertBefore(elem.getAttribute("insertBefore"));
                    item.setInsertAfter(elem.getAttribute("insertAfter"));
                }

                item.setParent(parent);
                items.add(item);
            } else if ("item".equals(nodeName)) {
                MenuItem item;
                String id = elem.getAttribute("id");
                if ("-".equals(id)) {
                    item = MenuItem.createSeparator();
                    log.warn("Old-style separator items in menu found. Use tag element <separator/> instead");
                } else {
                    // A blank bean or class attribute counts as absent; when both are set, bean
                    // wins because it is tested first.
                    boolean isBean = StringUtils.isNotBlank(elem.getAttribute("bean"));
                    boolean isClass = StringUtils.isNotBlank(elem.getAttribute("class"));

                    if (isBean) {
                        item = new MenuBeanItem();
                    } else if (isClass) {
                        item = new MenuClassItem();
                    } else {
                        item = new MenuScreenItem();
                    }

                    item.setId(elem.getAttribute("id"));
                    item.setStylename(elem.getAttribute("stylename"));
                    item.setDescription(elem.getAttribute("description"));
                    item.setIcon(elem.getAttribute("icon"));
                    item.setInsertBefore(elem.getAttribute("insertBefore"));
                    item.setInsertAfter(elem.getAttribute("insertAfter"));

                    if (isBean) {
                        // load bean item
                        ((MenuBeanItem) item).setBean(elem.getAttribute("bean"));
                        ((MenuBeanItem) item).setBeanMethod(elem.getAttribute("beanMethod"));
                        ((MenuBeanItem) item).setShortcut(elem.getAttribute("shortcut"));
                    } else if (isClass) {
                        // load class item
                        ((MenuClassItem) item).setFqn(elem.getAttribute("class"));
                        ((MenuClassItem) item).setShortcut(elem.getAttribute("shortcut"));
                    } else {
                        // load screen item
                        ((MenuScreenItem) item).setShortcut(elem.getAttribute("shortcut"));
                        ((MenuScreenItem) item).setScreen(elem.getAttribute("screen"));

                        // resizable is stored as read, even if empty; updateScreen decides whether
                        // it is written back.
                        String resizable = elem.getAttribute("resizable");
                        ((MenuScreenItem) item).setResizable(resizable);

                        String openType = elem.getAttribute("openType");
                        // A non-empty openType that is not an enum constant name makes valueOf
                        // throw IllegalArgumentException and stops parsing.
                        if (!Strings.isNullOrEmpty(openType)) {
                            ((MenuScreenItem) item).setOpenType(MenuScreenItem.OpenType.valueOf(openType));
                        }

                        // Permissions and params are read only for screen items; bean and class
                        // items ignore child elements.
                        loadPermissions(elem, (MenuScreenItem) item);
                        loadParams(elem, (MenuScreenItem) item);
                    }
                }

                item.setParent(parent);
                items.add(item);
            } else if (SEPARATOR_NODENAME.equals(nodeName)) {
                MenuItem item = MenuItem.createSeparator();
                item.setParent(parent);
                items.add(item);
            } else {
                // Unknown elements are logged and skipped, so they get no item; on write,
                // removeUnused removes them from a level it reconciles.
                log.warn("Unknown node in menu config xml:" + nodeName);
            }
        }

        return items;
    }

    /**
     * Always replaces the item's params, with an empty list when there are no param children.
     */
    private void loadParams(Element elem, MenuScreenItem item) {
        List<MenuScreenItem.Param> params = new ArrayList<>();
        for (Element child : DomUtil.getChildren(elem)) {
            if ("param".equals(child.getNodeName())) {
                MenuScreenItem.Param param = new MenuScreenItem.Param();
                param.setName(child.getAttribute("name"));
                param.setValue(child.getAttribute("value"));
                params.add(param);

            } else if (!"permissions".equals(child.getNodeName())) {
                // A permissions child is expected here and handled by loadPermissions, so only
                // other node names are logged.
                log.warn("Unknown menu xml screen item child node: " + child.getNodeName());
            }
        }
        item.setParams(params);
    }

    /**
     * With no permissions element, or more than one, the item's permissions are left as they were;
     * more than one is also logged.
     */
    private void loadPermissions(Element elem, MenuScreenItem item) {
        List<Element> permissionsElems = DomUtil.getChildren(elem, "permissions");
        if (permissionsElems.size() > 1) {
            log.warn("At most one permissions element allowed in menu screen definition: " + item.getItemIdentifier());

        } else if (permissionsElems.size() == 1) {
            List<MenuScreenItem.Permission> permissions = new ArrayList<>();
            // Every child of the permissions element is read as a permission, whatever its node
            // name.
            for (Element permissionEl : DomUtil.getChildren(permissionsElems.get(0))) {
                MenuScreenItem.Permission permission = new MenuScreenItem.Permission();
                // valueOf throws IllegalArgumentException for a missing or unknown type, because
                // an absent attribute reads as an empty string.
                permission.setType(MenuScreenItem.Permission.PermissionType.valueOf(permissionEl.getAttribute("type")));
                permission.setTarget(permissionEl.getAttribute("target"));
                permissions.add(permission);
            }
            item.setPermissions(permissions);
        }
    }

}
