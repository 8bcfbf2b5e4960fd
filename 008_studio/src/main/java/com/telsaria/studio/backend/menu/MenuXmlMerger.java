/*
 * Converts a menu XML document into a tree of menu items and writes an edited tree back into the
 * same XML, keeping existing elements where they can be matched. Loading parses each child element
 * into a plain menu, a bean, class or screen item, or a separator, with parent links. Saving
 * re-parses the stored XML and walks the model and DOM together from the root. It creates or
 * updates matched elements, removes unmatched ones, fixes separators and then reorders children to
 * follow the model. Elements are matched by id, or by screen when the id is blank.
 */
package com.telsaria.studio.backend.menu;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.BeanMenuItem;
import com.telsaria.studio.common.model.MenuClassItem;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.ScreenMenuItem;
import com.telsaria.studio.common.model.OpenType;
import com.telsaria.studio.common.model.Param;
import com.telsaria.studio.common.model.Permission;
import com.telsaria.studio.common.model.PermissionType;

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
import org.w3c.dom.Node;

/**
 * Stateless apart from the project passed in, so one instance can load and save any number of menu
 * configs for that project.
 */
public class MenuXmlMerger {
    private Logger log = LoggerFactory.getLogger(MenuXmlMerger.class);
    /**
     * Used only when printing the saved document back to text.
     */
    private Project context;

    /**
     * New-style separator tag; old-style separators are menu or item elements whose id is "-".
     */
    public static final String SEPARATOR_TAG = "separator";

    public MenuXmlMerger(Project context) {
        this.context = context;
    }

    /**
     * Parsed top-level items get a null parent, so the loop below points each one at the new root,
     * which is keyed by the config path.
     */
    public void loadMenu(MenuConfig res) {
        MenuItem rootMenu = new MenuItem(res.getPath());
        List<MenuItem> menuItems = new ArrayList<>();
        readMenuItems(res, menuItems);
        rootMenu.setSubmenus(menuItems);
        for (MenuItem item : rootMenu.getSubmenus()) {
            item.setParent(rootMenu);
        }
        res.setRoot(rootMenu);
    }

    /**
     * Re-parses the current XML instead of building a new document, so attributes and elements the
     * model does not describe survive wherever they are matched.
     */
    public void saveMenu(MenuConfig res) {
        Document xml = StudioXml.parse(res.getXml());
        Element root = xml.getDocumentElement();

        // The root flag keeps writeMenuAttributes away from the document element, which has no
        // menu id of its own.
        syncMenuElement(res.getRoot(), root, true);

        String xmlText = StudioXml.print(xml, context);
        res.setXml(xmlText);
    }

    /**
     * A null before element makes insertBefore append, so a new menu goes to the end when no later
     * sibling exists yet.
     */
    private Element createMenuElement(Element parent, MenuItem item, Element before) {
        Element element = parent.getOwnerDocument().createElement("menu");
        writeMenuAttributes(item, element);
        return (Element) parent.insertBefore(element, before);
    }

    /**
     * Returns null when nothing matches, and also for items that have neither an id nor a screen,
     * such as bean or class items without an id.
     */
    @Nullable
    private Element findMenuElement(Element parent, MenuItem menuItem) {
        Preconditions.checkNotNull(menuItem, "Menu item is null");

        // An id, when present, is the only key used; the screen fallback is not tried even if no
        // element carries that id.
        if (StringUtils.isNotBlank(menuItem.getId())) {
            return findElementById(parent, menuItem.getId());
        }

        // Screen fallback only considers elements without an id, so an element that has an id is
        // never claimed by a screen item that has none.
        if (menuItem instanceof ScreenMenuItem && StringUtils.isNotBlank(((ScreenMenuItem) menuItem).getScreen())) {
            String screen = ((ScreenMenuItem) menuItem).getScreen();
            return DomUtil.getChildren(parent).stream()
                    .filter(child ->
                            Objects.equals(screen, child.getAttribute("screen"))
                                    && StringUtils.isBlank(child.getAttribute("id")))
                    .findFirst()
                    .orElse(null);

        }

        return null;
    }

    /**
     * Searches direct children only; nested menus are searched when the recursion reaches them.
     */
    @Nullable
    private Element findElementById(Element parent, String id) {
        if (Strings.isNullOrEmpty(id))
            throw new RuntimeException("Menu item must have an id");

        for (Element element : DomUtil.getChildren(parent)) {
            if (id.equals(element.getAttribute("id"))) {
                return element;
            }
        }
        return null;
    }


    /**
     * Syncs one level, then recurses into plain submenus, so each nested menu is fully synced and
     * reordered before its parent runs its own cleanup steps.
     */
    private void syncMenuElement(MenuItem menu, Element element, boolean isRoot) {
        if (!isRoot) {
            writeMenuAttributes(menu, element);
        }

        // Bean and class items cannot be matched to old elements, so every such element is dropped
        // here and rebuilt from the model in the loop below.
        List<Element> beanItems = DomUtil.getChildren(element, "item");
        for (Element bean : beanItems) {
            if (StringUtils.isNotBlank(bean.getAttribute("bean")) || StringUtils.isNotBlank(bean.getAttribute("class"))) {
                element.removeChild(bean);
            }
        }
        // Collects each non-separator model item so removeUnmatchedElements can tell which
        // existing children still have a counterpart.
        Set<MenuItem> updatedItems = new HashSet<>();

        for (MenuItem item : menu.getSubmenus()) {
            // Computed before the item's own element is created, so a new element lands just
            // before the nearest later sibling that already exists, or at the end.
            Element next = findNextElement(element, item, menu.getSubmenus());
            if (!item.isSeparator()) {
                Element e = findMenuElement(element, item);
                // Added before the type checks, so bean and class items also count as matched when
                // their freshly created elements are checked.
                updatedItems.add(item);

                if (item instanceof ScreenMenuItem) {
                    if (e == null) {
                        createScreenItem(element, (ScreenMenuItem) item, next);
                    } else {
                        writeScreenAttributes((ScreenMenuItem) item, e);
                    }
                } else if (item instanceof BeanMenuItem) {
                    // Always created, never updated, because all bean and class elements were
                    // removed at the top of this method.
                    createBeanItem(element, (BeanMenuItem) item, next);
                } else if (item instanceof MenuClassItem) {
                    createClassItem(element, (MenuClassItem) item, next);
                } else if (e == null) {
                    syncMenuElement(item, createMenuElement(element, item, next), false);
                } else {
                    syncMenuElement(item, e, false);
                }
            }
        }

        // The order matters: unmatched elements go first, separators are then aligned, and
        // reorderChildren finally needs element and item counts to be equal.
        removeUnmatchedElements(element, updatedItems);
        removeObsoleteNodes(menu, element);
        reorderChildren(element, menu);
    }

    /**
     * Walks model items and child elements in step, adding a separator element where the model has
     * one and the XML does not, and deleting separator elements the model no longer has.
     */
    private void removeObsoleteNodes(MenuItem menu, Element element) {
        //remove separator elements if separator menu item was removed
        Iterator<MenuItem> menuItemsIterator = menu.getSubmenus().iterator();
        Iterator<Element> elementsIterator = DomUtil.getChildren(element).iterator();
        MenuItem currentMenuItem = menuItemsIterator.hasNext() ? menuItemsIterator.next() : null;
        Element currentElement = elementsIterator.hasNext() ? elementsIterator.next() : null;
        // Example: items [A, sep, B] with elements [A, B]; A matches A, the separator meets B so
        // one is inserted before B, then B matches B.
        while (currentMenuItem != null) {
            if (currentMenuItem.isSeparator()) {
                if (currentElement == null) {
                    //there are no more elements in menu.xml
                    DomUtil.appendChild(element, SEPARATOR_TAG);
                } else if (isSeparatorElement(currentElement)) {
                    //separator element: just step to the next element
                    currentElement = elementsIterator.hasNext() ? elementsIterator.next() : null;
                } else {
                    //separator element wasn't found
                    insertSeparator(element, currentElement);
                }
                // Only the item moves on after an insert, so the same element is compared again
                // with the next item.
                currentMenuItem = menuItemsIterator.hasNext() ? menuItemsIterator.next() : null;
            } else if (isSeparatorElement(currentElement)) {
                //there are more elements in menu.xml but they are obsolete
                //Remove them
                element.removeChild(currentElement);
                // An extra separator is removed and only the element side moves on, so the current
                // item is tried against the following element.
                currentElement = elementsIterator.hasNext() ? elementsIterator.next() : null;
            } else {
                // Neither side is a separator, so both are assumed to match and advance together;
                // a null element falls through here too.
                currentMenuItem = menuItemsIterator.hasNext() ? menuItemsIterator.next() : null;
                currentElement = elementsIterator.hasNext() ? elementsIterator.next() : null;
            }
        }
        // Once the model is used up, any trailing separator elements are extras and are removed;
        // other trailing elements stay.
        while (currentElement != null) {
            if (isSeparatorElement(currentElement))
                element.removeChild(currentElement);
            currentElement = elementsIterator.hasNext() ? elementsIterator.next() : null;
        }
    }

    /**
     * Accepts null so the parallel walk can test a missing element without a separate check.
     */
    private boolean isSeparatorElement(@Nullable Element element) {
        return element != null &&
                (SEPARATOR_TAG.equals(element.getNodeName()) || "-".equals(element.getAttribute("id")));
    }

    /**
     * Moves each child element to the same index as its model item, recursing into moved plain
     * menus, and then rebuilds every separator at the model's separator positions.
     */
    private void reorderChildren(Element parent, MenuItem parentItem) {
        if (SEPARATOR_TAG.equalsIgnoreCase(parent.getNodeName()))
            return;

        // The document element is exempt because the root model item carries the config path, not
        // an element id.
        if (!parent.getAttribute("id").equals(parentItem.getId()) && !"menu-config".equals(parent.getNodeName()))
            throw new IllegalArgumentException("Given menu element and menu item has different ids");

        List<Element> elements = DomUtil.getChildren(parent);
        List<MenuItem> items = parentItem.getSubmenus();
        // Relies on the earlier sync steps having left exactly one child per model item,
        // separators included.
        if (elements.size() != items.size())
            throw new IllegalStateException("Menu model and xml has different number of items");

        List<Element> updatedElements = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = items.get(i);
            // The child list is fetched again on each pass because elements moved in earlier
            // passes change the indexes.
            Element element = DomUtil.getChildren(parent).get(i);

            // Bean and class elements were inserted at their position during sync, so they are
            // treated as already placed, as are elements moved earlier in this loop.
            if (item instanceof BeanMenuItem
                    || item instanceof MenuClassItem
                    || StringUtils.isNotBlank(item.getId()) && item.getId().equals(element.getAttribute("id"))
                    || (item instanceof ScreenMenuItem
                    && StringUtils.isNotBlank(((ScreenMenuItem) item).getScreen())
                    && ((ScreenMenuItem) item).getScreen().equals(element.getAttribute("screen")))
                    || (item.isSeparator() && SEPARATOR_TAG.equals(element.getNodeName()))
                    || updatedElements.contains(element)) {
                //element is already in place
                continue;
            }

            // Separators at the wrong index are left alone here because all of them are removed
            // and re-created after the loop.
            if (item.isSeparator()) //separator elements are restored below
                continue;

            // Moving the matched element before the one at index i places it at i and pushes the
            // rest down.
            Element childElement = findMenuElement(parent, item);
            if (childElement == null)
                throw new IllegalArgumentException("Given menu element and menu item has different ids");

            parent.removeChild(childElement);
            parent.insertBefore(childElement, element);
            updatedElements.add(childElement);

            // Screen items have no menu children, so only plain menus are reordered below.
            if (!(item instanceof ScreenMenuItem))
                reorderChildren(childElement, item);
        }

        //Remove separator elements (they will be created again basing on MenuItems)
        List<Element> elems = DomUtil.getChildren(parent);
        // Both new-style and old-style separators are removed, so the re-created ones always use
        // the separator tag.
        for (Element elem : elems) {
            if (SEPARATOR_TAG.equals(elem.getNodeName()) || "-".equals(elem.getAttribute("id"))) {
                parent.removeChild(elem);
            }
        }
        // Example: items [A, sep, B] with children [A, B] after removal; at i=1 there are two
        // children, so a separator goes before B, giving [A, sep, B].
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSeparator()) {
                List<Element> childs = DomUtil.getChildren(parent);
                if (childs.size() <= i)
                    DomUtil.appendChild(parent, SEPARATOR_TAG);
                else
                    insertSeparator(parent, childs.get(i));
            }
        }
    }

    /**
     * Uses indexOf, so with duplicate items the first occurrence decides where the search starts.
     * Returns null when no later item has an element, which callers treat as append.
     */
    private Element findNextElement(Element parent, MenuItem item, List<MenuItem> items) {
        int i = items.indexOf(item);
        if (i == -1)
            throw new IllegalArgumentException("Items list must contain given item");
        for (int j = i + 1; j < items.size(); j++) {
            Element e = findMenuElement(parent, items.get(j));
            if (e != null)
                return e;
        }
        return null;
    }

    /**
     * Inserts an empty separator element; a null before element appends it.
     */
    private void insertSeparator(Element parent, Element before) {
        parent.insertBefore(parent.getOwnerDocument().createElement(SEPARATOR_TAG), before);
    }

    /**
     * Bean and method names are written directly, while the shortcut is dropped when empty.
     */
    private void createBeanItem(Element parent, BeanMenuItem item, Element before) {
        Element elem = parent.getOwnerDocument().createElement("item");
        writeCommonAttributes(elem, item);

        elem.setAttribute("bean", item.getBean());
        elem.setAttribute("beanMethod", item.getBeanMethod());
        setOrRemoveAttribute(elem, "shortcut", item.getShortcut());

        parent.insertBefore(elem, before);
    }

    private void createClassItem(Element parent, MenuClassItem item, Element before) {
        Element elem = parent.getOwnerDocument().createElement("item");
        writeCommonAttributes(elem, item);

        elem.setAttribute("class", item.getFqn());
        setOrRemoveAttribute(elem, "shortcut", item.getShortcut());

        parent.insertBefore(elem, before);
    }

    /**
     * Used only for bean and class elements; screen and menu elements have their own writers with
     * the same attribute set.
     */
    private void writeCommonAttributes(Element element, MenuItem menuItem) {
        setOrRemoveAttribute(element, "id", menuItem.getId());
        setOrRemoveAttribute(element, "stylename", menuItem.getStylename());
        setOrRemoveAttribute(element, "description", menuItem.getDescription());
        setOrRemoveAttribute(element, "icon", menuItem.getIcon());
        setOrRemoveAttribute(element, "insertBefore", menuItem.getInsertBefore());
        setOrRemoveAttribute(element, "insertAfter", menuItem.getInsertAfter());
    }

    private void createScreenItem(Element parent, ScreenMenuItem item, Element before) {
        Element elem = parent.getOwnerDocument().createElement("item");
        writeScreenAttributes(item, elem);
        parent.insertBefore(elem, before);
    }

    /**
     * Shared by create and update paths, so each attribute is written or cleared every time, and
     * params and permissions are brought in line with the model.
     */
    private void writeScreenAttributes(ScreenMenuItem item, Element elem) {
        setOrRemoveAttribute(elem, "id", item.getId());
        // A separator only needs its id, so nothing else is written or synced for it.
        if (item.isSeparator())
            return;

        setOrRemoveAttribute(elem, "screen", item.getScreen());
        setOrRemoveAttribute(elem, "stylename", item.getStylename());
        setOrRemoveAttribute(elem, "description", item.getDescription());
        setOrRemoveAttribute(elem, "icon", item.getIcon());
        setOrRemoveAttribute(elem, "insertBefore", item.getInsertBefore());
        setOrRemoveAttribute(elem, "insertAfter", item.getInsertAfter());
        setOrRemoveAttribute(elem, "shortcut", item.getShortcut());
        // The enum constant name is written, matching OpenType.valueOf when the XML is read back.
        setOrRemoveAttribute(elem, "openType", item.getOpenType() != null ? item.getOpenType().name() : null);
        // Resizable is kept only when it parses as true and the screen opens as a dialog; any
        // other case removes the attribute, so "false" is never written.
        if (item.getResizable() != null
                && Boolean.parseBoolean(item.getResizable())
                && item.getOpenType() == OpenType.DIALOG) {
            elem.setAttribute("resizable", item.getResizable());
        } else {
            elem.removeAttribute("resizable");
        }

        syncParams(item, elem);
        syncPermissions(item, elem);
    }

    /**
     * Keeps param elements whose name and value both match a model param, deletes the rest, and
     * appends the missing ones at the end. Example: XML a=1, b=2 with model a=1, c=3 removes b=2
     * and appends c=3.
     */
    private void syncParams(ScreenMenuItem item, Element elem) {
        List<Element> params = DomUtil.getChildren(elem, "param");
        Set<Param> existingParams = new HashSet<>();

        // A param with the same name but a new value does not match, so the old element is removed
        // and a new one is appended.
        for (Element param : params) {
            String paramName = param.getAttribute("name");
            String paramValue = param.getAttribute("value");
            boolean paramExists = false;

            for (Param itemParam : item.getParams()) {
                if (paramName.equals(itemParam.getName()) && paramValue.equals(itemParam.getValue())) {
                    paramExists = true;
                    existingParams.add(itemParam);
                }
            }
            if (!paramExists)
                elem.removeChild(param);
        }

        // The set holds the model's own Param objects, so only params without a matching element
        // are appended.
        for (Param param : item.getParams()) {
            if (!existingParams.contains(param)) {
                Element e = DomUtil.appendChild(elem, "param");
                e.setAttribute("name", param.getName());
                e.setAttribute("value", param.getValue());
            }
        }

    }

    /**
     * Permissions follow the same keep, remove and append scheme as params, inside a single
     * permissions element.
     */
    private void syncPermissions(ScreenMenuItem item, Element elem) {
        List<Element> childElements = DomUtil.getChildren(elem, "permissions");
        Element perms = null;

        // More than one permissions element is left untouched, since it is unclear which one to
        // update.
        if (childElements.size() > 1) {
            log.warn("At most one permissions element allowed in menu screen definition: " + item.getItemIdentifier() + ". Permissions haven't been updated");
            return;
        } else if (childElements.isEmpty()) {
            if (item.getPermissions().isEmpty()) {
                return;
            } else {
                perms = DomUtil.appendChild(elem, "permissions");
            }
        } else {
            perms = childElements.get(0);

            if (item.getPermissions().isEmpty()) {
                elem.removeChild(perms);
                return;
            }
        }

        // An empty model list never gets here: the element is either never created or was removed
        // above.
        Set<Permission> updatedPermissions = new HashSet<>();
        for (Element perm : DomUtil.getChildren(perms)) {
            String permType = perm.getAttribute("type");
            String permTarget = perm.getAttribute("target");
            boolean permExists = false;

            for (Permission targetPerm : item.getPermissions()) {
                // A model permission with no type is compared with an empty string, which is what
                // getAttribute returns when the type attribute is absent.
                if (permType.equals(targetPerm.getType() != null ? targetPerm.getType().name() : "") && permTarget.equals(targetPerm.getTarget())) {
                    updatedPermissions.add(targetPerm);
                    permExists = true;
                }
            }
            if (!permExists)
                perms.removeChild(perm);
        }

        for (Permission permission : item.getPermissions()) {
            if (!updatedPermissions.contains(permission)) {
                Element e = DomUtil.appendChild(perms, "permission");
                // The type attribute is left out when the model has no type.
                if (permission.getType() != null)
                    e.setAttribute("type", permission.getType().name());
                e.setAttribute("target", permission.getTarget());
            }
        }
    }

    /**
     * Null and empty values are treated the same, so an empty field in the model removes the
     * attribute rather than writing an empty one.
     */
    private void setOrRemoveAttribute(Element element, String name, String value) {
        if (Strings.isNullOrEmpty(value)) {
            element.removeAttribute(name);
        } else {
            element.setAttribute(name, value);
        }
    }

    /**
     * Writes menu element attributes; unlike the others, the id is always written, even when
     * empty.
     */
    private void writeMenuAttributes(MenuItem item, Element element) {
        element.setAttribute("id", item.getId());

        if (item.isSeparator())
            return;

        setOrRemoveAttribute(element, "stylename", item.getStylename());
        setOrRemoveAttribute(element, "description", item.getDescription());
        setOrRemoveAttribute(element, "icon", item.getIcon());
        setOrRemoveAttribute(element, "insertBefore", item.getInsertBefore());
        setOrRemoveAttribute(element, "insertAfter", item.getInsertAfter());
    }

    /**
     * Keeps each non-separator child that matches some item synced in this pass and removes the
     * rest; separators are left to removeObsoleteNodes.
     */
    private void removeUnmatchedElements(Element parent, Set<MenuItem> updated) {
        List<Element> toRemove = new LinkedList<>();

        for (Element element : DomUtil.getChildren(parent)) {
            if (isSeparatorElement(element))
                continue;

            // A missing id or screen attribute compares as an empty string, so a model item with a
            // null id matches an element without one.
            String elementId = Strings.nullToEmpty(element.getAttribute("id"));
            String elementScreenId = Strings.nullToEmpty(element.getAttribute("screen"));

            // The screen is compared only for screen items; for other items a matching id is
            // enough.
            MenuItem item = updated.stream()
                    .filter(menuItem -> {
                        if (!elementId.equals(Strings.nullToEmpty(menuItem.getId())))
                            return false;
                        if (menuItem instanceof ScreenMenuItem)
                            if (!elementScreenId.equals(Strings.nullToEmpty(((ScreenMenuItem) menuItem).getScreen())))
                                return false;
                        return true;
                    })
                    .findFirst()
                    .orElse(null);
            if (item == null) {
                toRemove.add(element);
            }
        }

        // Removal waits until the scan ends so the child list is not changed while it is being
        // read.
        for (Element element : toRemove) {
            parent.removeChild(element);
        }
    }

    /**
     * Items returned here have a null parent at the top level; loadMenu is the only path that
     * attaches them to a root item.
     */
    public void readMenuItems(String xml, Collection<MenuItem> items) {
        Element root = StudioXml.parse(xml).getDocumentElement();
        List<MenuItem> menuItems = parseMenuItems(root, null);
        items.addAll(menuItems);
    }

    private void readMenuItems(MenuConfig res, Collection<MenuItem> items) {
        Element root = StudioXml.parse(res.getXml()).getDocumentElement();
        List<MenuItem> menuItems = parseMenuItems(root, null);
        items.addAll(menuItems);
    }

    /**
     * Missing attributes come back from getAttribute as empty strings, so model fields hold ""
     * rather than null for them. Unknown element names are logged and left out of the model.
     */
    private List<MenuItem> parseMenuItems(Element parent, MenuItem parentItem) {
        List<MenuItem> items = new ArrayList<>();
        for (Element e : DomUtil.getChildren(parent)) {
            String nodeName = e.getNodeName();
            MenuItem menuItem;
            if ("menu".equals(nodeName)) {
                // An old-style separator keeps none of its attributes or children; it turns into a
                // plain separator item.
                if ("-".equals(e.getAttribute("id"))) {
                    menuItem = MenuItem.createSeparator();
                    log.warn("Old-style separator items in menu found. Use tag element <separator/> instead");
                } else {
                    menuItem = new MenuItem();
                    menuItem.setId(e.getAttribute("id"));

                    // Children are parsed with this item as their parent before its other fields
                    // are set, so parent links are in place throughout the tree.
                    List<MenuItem> submenus = parseMenuItems(e, menuItem);
                    menuItem.setSubmenus(submenus);
                    menuItem.setStylename(e.getAttribute("stylename"));
                    menuItem.setDescription(e.getAttribute("description"));
                    menuItem.setIcon(e.getAttribute("icon"));
                    menuItem.setInsertBefore(e.getAttribute("insertBefore"));
                    menuItem.setInsertAfter(e.getAttribute("insertAfter"));
                }
                menuItem.setParent(parentItem);
                items.add(menuItem);
            } else if ("item".equals(nodeName)) {
                if ("-".equals(e.getAttribute("id"))) { //it's a separator element
                    menuItem = MenuItem.createSeparator();
                    log.warn("Old-style separator items in menu found. Use tag element <separator/> instead");
                } else {
                    // The bean attribute wins when both bean and class are set; an item with
                    // neither becomes a screen item.
                    boolean beanItem = StringUtils.isNotBlank(e.getAttribute("bean"));
                    boolean classItem = StringUtils.isNotBlank(e.getAttribute("class"));

                    if (beanItem) {
                        menuItem = new BeanMenuItem();
                    } else if (classItem) {
                        menuItem = new MenuClassItem();
                    } else {
                        menuItem = new ScreenMenuItem();
                    }

                    menuItem.setId(e.getAttribute("id"));
                    menuItem.setStylename(e.getAttribute("stylename"));
                    menuItem.setDescription(e.getAttribute("description"));
                    menuItem.setIcon(e.getAttribute("icon"));
                    menuItem.setInsertBefore(e.getAttribute("insertBefore"));
                    menuItem.setInsertAfter(e.getAttribute("insertAfter"));

                    if (beanItem) {
                        ((BeanMenuItem) menuItem).setBean(e.getAttribute("bean"));
                        ((BeanMenuItem) menuItem).setBeanMethod(e.getAttribute("beanMethod"));
                        ((BeanMenuItem) menuItem).setShortcut(e.getAttribute("shortcut"));
                    } else if (classItem) {
                        ((MenuClassItem)menuItem).setFqn(e.getAttribute("class"));
                        ((MenuClassItem)menuItem).setShortcut(e.getAttribute("shortcut"));
                    } else {
                        ((ScreenMenuItem) menuItem).setShortcut(e.getAttribute("shortcut"));
                        ((ScreenMenuItem) menuItem).setScreen(e.getAttribute("screen"));
                        String resizable = e.getAttribute("resizable");
                        ((ScreenMenuItem) menuItem).setResizable(resizable);
                        // OpenType.valueOf throws for a name that is not a constant, so an unknown
                        // openType value stops the whole parse.
                        String openType = e.getAttribute("openType");
                        if (!Strings.isNullOrEmpty(openType))
                            ((ScreenMenuItem) menuItem).setOpenType(OpenType.valueOf(openType));
                        // Both helpers scan the same children; each ignores what the other
                        // handles, so only other child names are logged.
                        parsePermissions(e, (ScreenMenuItem) menuItem);
                        parseParams(e, (ScreenMenuItem) menuItem);
                    }
                }
                menuItem.setParent(parentItem);
                items.add(menuItem);
            } else if (SEPARATOR_TAG.equals(nodeName)) {
                menuItem = MenuItem.createSeparator();
                menuItem.setParent(parentItem);
                items.add(menuItem);
            } else {
                log.warn("Unknown node in menu config xml:" + nodeName);
            }
        }

        return items;
    }

    /**
     * Always replaces the item's params, with an empty list when the element has no param
     * children.
     */
    private void parseParams(Element parent, ScreenMenuItem item) {
        Param param;
        List<Param> params = new ArrayList<>();
        for (Element child : DomUtil.getChildren(parent)) {
            if ("param".equals(child.getNodeName())) {
                param = new Param();
                param.setName(child.getAttribute("name"));
                param.setValue(child.getAttribute("value"));
                params.add(param);
            } else if (!"permissions".equals(child.getNodeName())) {
                log.warn("Unknown menu xml screen item child node: " + child.getNodeName());
            }
        }
        item.setParams(params);
    }

    /**
     * With more than one permissions element the item's permissions are not set; with none they
     * are also left as they were.
     */
    private void parsePermissions(Element parent, ScreenMenuItem menuItem) {
        List<Element> permissionsNodes = DomUtil.getChildren(parent, "permissions");
        if (permissionsNodes.size() > 1) {
            log.warn("At most one permissions element allowed in menu screen definition: " + menuItem.getItemIdentifier());
        } else if (permissionsNodes.size() == 1) {
            List<Permission> permissions = new ArrayList<>();
            Node permissionsNode = permissionsNodes.get(0);
            for (Node child : DomUtil.getChildren(permissionsNode)) {
                Permission role = new Permission();
                // PermissionType.valueOf throws when the type attribute is missing or is not a
                // constant name, which aborts loading the menu.
                role.setType(PermissionType.valueOf(((Element) child).getAttribute("type")));
                role.setTarget(((Element) child).getAttribute("target"));
                permissions.add(role);
            }
            menuItem.setPermissions(permissions);
        }
    }

}
