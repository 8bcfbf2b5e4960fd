/*
 * Parses a menu configuration XML document into a tree of MenuItem objects and writes an edited
 * tree back into that XML, reusing existing elements where they can be matched. buildTree reads
 * the resource's XML through parseChildren and hangs the top-level items under a root item built
 * from the resource path. updateXml reparses the stored XML, runs syncChildren from the document
 * element downward, and stores the serialized result, so the resource's root must already be set.
 * At each level syncChildren writes attributes, recreates bean and class items, updates or creates
 * screen items and submenus, drops unmatched elements, aligns separators and then reorders
 * elements to follow the model. Elements match an item by id, or, for a screen item without an id,
 * by a screen attribute on an element whose id is blank.
 */
package com.telsaria.studio.backend.menu;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.telsaria.studio.common.R;
import com.telsaria.studio.common.model.BeanMenuItem;
import com.telsaria.studio.common.model.ClassMenuItem;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.MenuScreenItem.OpenType;
import com.telsaria.studio.common.model.MenuScreenItem.Permission;
import com.telsaria.studio.common.model.MenuScreenItem.Permission.PermissionType;
import com.telsaria.studio.common.model.NameValue;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.XmlResource2;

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

public class MenuConfigWriter {

    /**
     * Tag name written for separators; separators are also recognised by an id of "-" on menu or
     * item elements.
     */
    public static final String separatorTag = "separator";

    private Logger log = LoggerFactory.getLogger(MenuConfigWriter.class);

    /**
     * Used only when serializing the updated document in updateXml.
     */
    private Project context;

    public MenuConfigWriter(Project context) {
        this.context = context;
    }

    /**
     * parseChildren gives top-level items a null parent, so this loop re-parents them to the new
     * root; the root item itself holds only the resource path and no XML element.
     */
    public void buildTree(XmlResource2 resource) {
        MenuItem root = new MenuItem(resource.getPath());

        List<MenuItem> items = new ArrayList<>();
        loadItems(resource, items);

        root.setSubmenus(items);
        for (MenuItem menuItem : root.getSubmenus()) {
            menuItem.setParent(root);
        }

        resource.setRoot(root);
    }

    /**
     * Requires resource.getRoot() to be set, normally by buildTree. The document element gets no
     * attributes written (root flag true), but its children are fully synced.
     */
    public void updateXml(XmlResource2 resource) {
        Document doc = R.parseDocument(resource.getXml());
        Element docElement = doc.getDocumentElement();

        syncChildren(resource.getRoot(), docElement, true);

        resource.setXml(R.toXml(doc, context));
    }

    /**
     * A null nextElem makes insertBefore append, following the DOM standard, so the new menu lands
     * at the end when no later sibling already exists.
     */
    private Element createMenuElement(Element parent, MenuItem menuItem, Element nextElem) {
        Element menuElement = parent.getOwnerDocument().createElement("menu");
        writeMenuAttributes(menuItem, menuElement);

        Node node = parent.insertBefore(menuElement, nextElem);
        return (Element) node;
    }

    /**
     * Ids take priority; a screen item without an id matches the first child whose screen
     * attribute equals its screen and whose id is blank. Any other item without an id yields null,
     * so syncChildren creates a fresh element for it.
     */
    @Nullable
    private Element findElement(Element parent, MenuItem menuItem) {
        Preconditions.checkNotNull(menuItem, "Menu item is null");

        if (StringUtils.isNotBlank(menuItem.getId())) {
            return findElementById(parent, menuItem.getId());
        } else if (menuItem instanceof MenuScreenItem &&
                StringUtils.isNotBlank(((MenuScreenItem) menuItem).getScreen())) {
            String screen = ((MenuScreenItem) menuItem).getScreen();

            return DomUtil.getChildren(parent).stream()
                    .filter(elem -> Objects.equals(screen, elem.getAttribute("screen"))
                            && StringUtils.isBlank(elem.getAttribute("id")))
                    .findFirst()
                    .orElse(null);
        }

        return null;
    }

    /**
     * Only children of parent are searched, not deeper levels; getAttribute returns an empty
     * string when the attribute is absent, so elements without an id never match.
     */
    @Nullable
    private Element findElementById(Element parent, String id) {
        if (Strings.isNullOrEmpty(id)) {
            throw new RuntimeException("Menu item must have an id");
        }

        for (Element menuElement : DomUtil.getChildren(parent)) {
            if (id.equals(menuElement.getAttribute("id"))) {
                return menuElement;
            }
        }

        return null;
    }

    /**
     * Steps run in a fixed order: update or create elements, remove leftovers, align separators,
     * then reorder. reorderChildren requires equal counts of model items and child elements, which
     * holds only after removeMissingElements and syncElements have run. Child menus are synced
     * recursively before this level is reordered.
     */
    private void syncChildren(MenuItem menuItem, Element parent, boolean root) {
        if (!root) {
            writeMenuAttributes(menuItem, parent);
        }

        // Bean and class items are never matched to existing elements; every sync deletes all of
        // them here and recreates them from the model below.
        for (Element item : DomUtil.getChildren(parent, "item")) {
            if (StringUtils.isNotBlank(item.getAttribute("bean"))
                    || StringUtils.isNotBlank(item.getAttribute("class"))) {
                parent.removeChild(item);
            }
        }

        // Collects every non-separator item of this level so removeMissingElements can tell which
        // elements still have a model counterpart.
        Set<MenuItem> menuItemSet = new HashSet<>();
        for (MenuItem currentMenuItem : menuItem.getSubmenus()) {
            // Computed before the current item is created, so a new element goes just before the
            // element of the next later sibling that already exists. Example: items A (in XML), B
            // (new), C (in XML) puts B directly before C; with no later match B is appended.
            Element nextElem = findNextElement(parent, currentMenuItem, menuItem.getSubmenus());
            if (!currentMenuItem.isSeparator()) {
                Element menuElement = findElement(parent, currentMenuItem);

                menuItemSet.add(currentMenuItem);

                if (currentMenuItem instanceof MenuScreenItem) {
                    if (menuElement == null) {
                        createScreenItem(parent, (MenuScreenItem)currentMenuItem, nextElem);
                    } else {
                        writeScreenItem((MenuScreenItem) currentMenuItem, menuElement);
                    }
                } else if (currentMenuItem instanceof BeanMenuItem) {
                    // Always a new element, because the matching element was deleted in the first
                    // loop.
                    createBeanItem(parent, (BeanMenuItem)currentMenuItem, nextElem);
                } else if (currentMenuItem instanceof ClassMenuItem) {
                    createClassItem(parent, (ClassMenuItem) currentMenuItem, nextElem);
                } else {
                    // if menu element not exists
                    if (menuElement == null) {
                        Element newMenuElement = createMenuElement(parent, currentMenuItem, nextElem);
                        syncChildren(currentMenuItem, newMenuElement, false);
                    } else {
                        syncChildren(currentMenuItem, menuElement, false);
                    }
                }
            }
        }

        // Runs after creation so freshly inserted elements are matched by their items and kept.
        removeMissingElements(parent, menuItemSet);

        syncElements(menuItem, parent);

        reorderChildren(parent, menuItem);
    }

    /**
     * Walks model items and child elements in step, changing only separators. Example: items [A,
     * sep, B] against elements [A, B]: A pairs with A; sep meets B, so a separator is inserted
     * before B and B stays current; B then pairs with B, giving [A, separator, B].
     */
    private void syncElements(MenuItem parentMenuItem, Element parentElement) {
        Iterator<MenuItem> menuItemsIterator = parentMenuItem.getSubmenus().iterator();
        Iterator<Element> elementsIterator = DomUtil.getChildren(parentElement).iterator();

        MenuItem menuItem = menuItemsIterator.hasNext() ? menuItemsIterator.next() : null;
        Element element = elementsIterator.hasNext() ? elementsIterator.next() : null;

        while (menuItem != null) {
            if (menuItem.isSeparator()) {
                if (element == null) {
                    DomUtil.appendChild(parentElement, separatorTag);
                } else if (isSeparatorElement(element)) {
                    element = elementsIterator.hasNext() ? elementsIterator.next() : null;
                } else {
                    // Element is not advanced, so the next item pairs with this same element.
                    insertSeparator(parentElement, element);
                }

                menuItem = menuItemsIterator.hasNext() ? menuItemsIterator.next() : null;
            } else {
                // A separator element facing a non-separator item has no counterpart in the model;
                // it is removed and only the element side advances. A null element is not a
                // separator, so both sides advance and the loop ends when the model does.
                if (isSeparatorElement(element)) {
                    parentElement.removeChild(element);

                    element = elementsIterator.hasNext() ? elementsIterator.next() : null;
                } else {
                    menuItem = menuItemsIterator.hasNext() ? menuItemsIterator.next() : null;

                    element = elementsIterator.hasNext() ? elementsIterator.next() : null;
                }
            }
        }

        // Remove all remaining separator elements
        while (element != null) {
            // Separators past the last model item are extra; any other leftover elements are left
            // untouched.
            if (isSeparatorElement(element)) {
                parentElement.removeChild(element);
            }

            element = elementsIterator.hasNext() ? elementsIterator.next() : null;
        }
    }

    /**
     * Null-safe so callers can pass the end-of-list null; matches the separator tag or the
     * old-style id "-".
     */
    private boolean isSeparatorElement(@Nullable Element element) {
        return element != null &&
                (separatorTag.equals(element.getNodeName())
                        || "-".equals(element.getAttribute("id")));
    }

    /**
     * A separator element holds no children to reorder. Otherwise the element must belong to this
     * item: ids equal, or it is the menu-config document element, which stands for the root item.
     */
    private void reorderChildren(Element parent, MenuItem menuItem) {
        if (separatorTag.equalsIgnoreCase(parent.getNodeName())) {
            return;
        }
        if (!(parent.getAttribute("id").equals(menuItem.getId())
                || "menu-config".equals(parent.getNodeName()))) {
            throw new IllegalArgumentException("Given menu element and menu item has different ids");
        }

        List<Element> elements = DomUtil.getChildren(parent);
        List<MenuItem> items = menuItem.getSubmenus();

        // syncElements has already made separator counts line up, so a mismatch here means an item
        // with no matching element or an element that was not removed.
        if (elements.size() != items.size()) {
            throw new IllegalStateException("Menu model and xml has different number of items");
        }

        // Elements already moved forward are not moved a second time.
        List<Element> moved = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            MenuItem childItem = items.get(i);
            Element childElement = DomUtil.getChildren(parent).get(i);

            // Only items positioned by id or screen are moved. Bean and class items and separators
            // are skipped, as are items already matching the element at this index. Example: model
            // [X, Y], XML [Y, X]: at index 0 X is found and inserted before Y, giving [X, Y], and
            // at index 1 Y already matches.
            if (!(childItem instanceof BeanMenuItem)
                    && !(childItem instanceof ClassMenuItem)
                    && !(StringUtils.isNotBlank(childItem.getId()) && childItem.getId().equals(childElement.getAttribute("id")))
                    && !((childItem instanceof MenuScreenItem)
                        && StringUtils.isNotBlank(((MenuScreenItem) childItem).getScreen())
                        && ((MenuScreenItem) childItem).getScreen().equals(childElement.getAttribute("screen")))
                    && !(childItem.isSeparator() && separatorTag.equals(childElement.getNodeName()))
                    && !moved.contains(childElement) && !childItem.isSeparator()) {
                Element foundElement = findElement(parent, childItem);
                if (foundElement == null) {
                    throw new IllegalArgumentException("Given menu element and menu item has different ids");
                }
                parent.removeChild(foundElement);
                parent.insertBefore(foundElement, childElement);
                moved.add(foundElement);
                // Moved submenus are reordered again against their own items; screen items have no
                // child items to order.
                if (!(childItem instanceof MenuScreenItem)) {
                    reorderChildren(foundElement, childItem);
                }
            }
        }

        // Remove separators from xml
        List<Element> children = DomUtil.getChildren(parent);
        // Separators are removed here and placed again from the model's indices, because the moves
        // above can leave them at the wrong positions.
        for (Element child : children) {
            if (separatorTag.equals(child.getNodeName()) || "-".equals(child.getAttribute("id"))) {
                parent.removeChild(child);
            }
        }

        // Re-insert separators into xml
        for (int i = 0; i < items.size(); i++) {
            // Fetched again on each pass because every insertion shifts later indices. Example:
            // items [A, sep, B] with children [A, B]: at index 1 a separator goes before B; if
            // index 1 were past the end it would be appended.
            if (items.get(i).isSeparator()) {
                List<Element> children2 = DomUtil.getChildren(parent);
                if (children2.size() <= i) {
                    DomUtil.appendChild(parent, separatorTag);
                } else {
                    insertSeparator(parent, children2.get(i));
                }
            }
        }
    }

    /**
     * The item must be in the list; the method returns the element of the first later item that
     * already has one, or null, which callers use to append.
     */
    private Element findNextElement(Element parent, MenuItem toFind, List<MenuItem> items) {
        int index = items.indexOf(toFind);
        if (index == -1) {
            throw new IllegalArgumentException("Items list must contain given item");
        }

        for (int i = index + 1; i < items.size(); i++) {
            Element sibling = findElement(parent, items.get(i));
            if (sibling != null) {
                return sibling;
            }
        }
        return null;
    }

    /**
     * A null nextElem appends at the end, following the DOM standard.
     */
    private void insertSeparator(Element parent, @Nullable Element nextElem) {
        Element separator = parent.getOwnerDocument().createElement(separatorTag);
        parent.insertBefore(separator, nextElem);
    }

    /**
     * bean and beanMethod are always set, even when empty, whereas optional attributes go through
     * setOrRemoveAttribute.
     */
    private void createBeanItem(Element parent, BeanMenuItem beanItem, @Nullable Element nextElem) {
        Element beanItemElement = parent.getOwnerDocument().createElement("item");

        writeCommonAttributes(beanItemElement, beanItem);
        beanItemElement.setAttribute("bean", beanItem.getBean());
        beanItemElement.setAttribute("beanMethod", beanItem.getBeanMethod());
        setOrRemoveAttribute(beanItemElement, "shortcut", beanItem.getShortcut());

        parent.insertBefore(beanItemElement, nextElem);
    }

    private void createClassItem(Element parent, ClassMenuItem classItem, @Nullable Element nextElem) {
        Element classItemElement = parent.getOwnerDocument().createElement("item");

        writeCommonAttributes(classItemElement, classItem);
        classItemElement.setAttribute("class", classItem.getFqn());
        setOrRemoveAttribute(classItemElement, "shortcut", classItem.getShortcut());

        parent.insertBefore(classItemElement, nextElem);
    }

    /**
     * Shared by bean and class items; empty or null values remove the attribute so stale values
     * from earlier XML do not survive.
     */
    private void writeCommonAttributes(Element itemElement, MenuItem item) {
        setOrRemoveAttribute(itemElement, "id", item.getId());
        setOrRemoveAttribute(itemElement, "stylename", item.getStylename());
        setOrRemoveAttribute(itemElement, "description", item.getDescription());
        setOrRemoveAttribute(itemElement, "icon", item.getIcon());
        setOrRemoveAttribute(itemElement, "insertBefore", item.getInsertBefore());
        setOrRemoveAttribute(itemElement, "insertAfter", item.getInsertAfter());
    }

    /**
     * Attributes, params and permissions are written before insertion; writeScreenItem also works
     * on existing elements in place.
     */
    private void createScreenItem(Element parent, MenuScreenItem item, @Nullable Element nextElem) {
        Element screenElement = parent.getOwnerDocument().createElement("item");
        writeScreenItem(item, screenElement);

        parent.insertBefore(screenElement, nextElem);
    }

    private void writeScreenItem(MenuScreenItem item, Element screenElement) {
        setOrRemoveAttribute(screenElement, "id", item.getId());

        // A separator screen item keeps only its id; none of its other attributes are written or
        // cleared.
        if (item.isSeparator()) {
            return;
        }

        setOrRemoveAttribute(screenElement, "screen", item.getScreen());
        setOrRemoveAttribute(screenElement, "stylename", item.getStylename());
        setOrRemoveAttribute(screenElement, "description", item.getDescription());
        setOrRemoveAttribute(screenElement, "icon", item.getIcon());
        setOrRemoveAttribute(screenElement, "insertBefore", item.getInsertBefore());
        setOrRemoveAttribute(screenElement, "insertAfter", item.getInsertAfter());
        setOrRemoveAttribute(screenElement, "shortcut", item.getShortcut());

        // The enum constant's name is written so parseChildren can read it back with
        // OpenType.valueOf.
        String openType = item.getOpenType() != null ? item.getOpenType().name() : null;
        setOrRemoveAttribute(screenElement, "openType", openType);

        // resizable is kept only when it parses as true (case-insensitive) and the open type is
        // DIALOG; any other value or open type removes it, and the raw string is written as given.
        if (item.getResizable() != null && Boolean.parseBoolean(item.getResizable())
                && item.getOpenType() == OpenType.DIALOG) {
            screenElement.setAttribute("resizable", item.getResizable());
        } else {
            screenElement.removeAttribute("resizable");
        }

        writeParams(item, screenElement);
        writePermissions(item, screenElement);
    }

    /**
     * Existing param elements stay in place when an item param has the same name and value;
     * unmatched ones are removed. The later loop appends the remaining item params, using HashSet
     * membership and so NameValue's equals and hashCode.
     */
    private void writeParams(MenuScreenItem item, Element screenElement) {
        List<Element> params = DomUtil.getChildren(screenElement, "param");
        Set<NameValue> bodyParams = new HashSet<>();
        for (Element param : params) {
            String name = param.getAttribute("name");
            String value = param.getAttribute("value");

            boolean found = false;
            for (NameValue bodyParam : item.getParams()) {
                if (name.equals(bodyParam.getName()) && value.equals(bodyParam.getValue())) {
                    bodyParams.add(bodyParam);
                    found = true;
                }
            }

            // getAttribute returns "" for a missing attribute, so a param without a name or value
            // matches only an item param holding an empty string.
            if (!found) {
                screenElement.removeChild(param);
            }
        }

        for (NameValue bodyParam : item.getParams()) {
            if (!bodyParams.contains(bodyParam)) {
                Element param = DomUtil.appendChild(screenElement, "param");
                param.setAttribute("name", bodyParam.getName());
                param.setAttribute("value", bodyParam.getValue());
            }
        }
    }

    /**
     * Keeps a single permissions element in step with the item: with more than one present nothing
     * changes; none in the XML and none in the model does nothing; an empty model removes the
     * element entirely.
     */
    private void writePermissions(MenuScreenItem item, Element screenElement) {
        List<Element> permissionsElements = DomUtil.getChildren(screenElement, "permissions");
        if (permissionsElements.size() > 1) {
            log.warn("At most one permissions element allowed in menu screen definition: "
                    + item.getItemIdentifier() + ". Permissions haven't been updated");
            return;
        }

        Element permissionsElement;
        if (permissionsElements.isEmpty()) {
            if (item.getPermissions().isEmpty()) {
                return;
            }

            permissionsElement = DomUtil.appendChild(screenElement, "permissions");
        } else {
            permissionsElement = permissionsElements.get(0);

            if (item.getPermissions().isEmpty()) {
                screenElement.removeChild(permissionsElement);
                return;
            }
        }

        Set<Permission> bodyPermissions = new HashSet<>();
        List<Element> permissions = DomUtil.getChildren(permissionsElement);
        for (Element permission : permissions) {
            String type = permission.getAttribute("type");
            String target = permission.getAttribute("target");

            boolean found = false;
            for (Permission bodyPermission : item.getPermissions()) {
                // A permission with no type matches an element whose type attribute is absent or
                // empty, because getAttribute returns "" in that case.
                if (type.equals(bodyPermission.getType() != null ? bodyPermission.getType().name() : "")
                        && target.equals(bodyPermission.getTarget())) {
                    bodyPermissions.add(bodyPermission);
                    found = true;
                }
            }

            if (!found) {
                permissionsElement.removeChild(permission);
            }
        }

        for (Permission bodyPermission : item.getPermissions()) {
            if (!bodyPermissions.contains(bodyPermission)) {
                Element permissionElement = DomUtil.appendChild(permissionsElement, "permission");
                // The type attribute is omitted when the type is null, matching how the comparison
                // above treats a missing type.
                if (bodyPermission.getType() != null) {
                    permissionElement.setAttribute("type", bodyPermission.getType().name());
                }
                permissionElement.setAttribute("target", bodyPermission.getTarget());
            }
        }
    }

    /**
     * Null and empty values both remove the attribute, so an empty string never appears in the
     * written XML through this method.
     */
    private void setOrRemoveAttribute(Element element, String key, @Nullable String value) {
        if (Strings.isNullOrEmpty(value)) {
            element.removeAttribute(key);
        } else {
            element.setAttribute(key, value);
        }
    }

    private void writeMenuAttributes(MenuItem item, Element menuElement) {
        // Set directly rather than through setOrRemoveAttribute, so a menu always carries an id
        // attribute; a separator gets only this attribute.
        menuElement.setAttribute("id", item.getId());

        if (item.isSeparator()) {
            return;
        }

        setOrRemoveAttribute(menuElement, "stylename", item.getStylename());
        setOrRemoveAttribute(menuElement, "description", item.getDescription());
        setOrRemoveAttribute(menuElement, "icon", item.getIcon());
        setOrRemoveAttribute(menuElement, "insertBefore", item.getInsertBefore());
        setOrRemoveAttribute(menuElement, "insertAfter", item.getInsertAfter());
    }

    /**
     * Elements are removed after the scan finishes rather than while iterating the child list.
     */
    private void removeMissingElements(Element parent, Set<MenuItem> menuItemSet) {
        List<Element> toRemove = new LinkedList<>();
        for (Element menuElement : DomUtil.getChildren(parent)) {
            if (isSeparatorElement(menuElement)) {
                continue;
            }

            // Empty and missing attributes and model fields are all compared as "", so an element
            // without an id matches an item whose id is null or empty.
            String id = Strings.nullToEmpty(menuElement.getAttribute("id"));
            String screen = Strings.nullToEmpty(menuElement.getAttribute("screen"));

            // A screen item must match on both id and screen; any other item matches on id alone,
            // so an item with an empty id keeps every child element whose id is empty.
            MenuItem menuItem = menuItemSet.stream().filter(item -> {
                if (!id.equals(Strings.nullToEmpty(item.getId()))) {
                    return false;
                } else if (item instanceof MenuScreenItem
                        && !screen.equals(Strings.nullToEmpty(((MenuScreenItem) item).getScreen()))) {
                    return false;
                } else {
                    return true;
                }
            }).findFirst().orElse(null);

            if (menuItem == null) {
                toRemove.add(menuElement);
            }
        }

        for (Element element : toRemove) {
            parent.removeChild(element);
        }
    }

    /**
     * Same parsing as loadItems but from a raw string; top-level items get a null parent and are
     * appended to the caller's collection.
     */
    public void parseItems(String xml, Collection<MenuItem> items) {
        Document doc = R.parseDocument(xml);
        Element documentElement = doc.getDocumentElement();

        items.addAll(parseChildren(documentElement, null));
    }

    private void loadItems(XmlResource2 resource, Collection<MenuItem> items) {
        Document doc = R.parseDocument(resource.getXml());
        Element documentElement = doc.getDocumentElement();

        items.addAll(parseChildren(documentElement, null));
    }

    /**
     * Builds items in document order. menu elements recurse into their children, item elements
     * become bean, class or screen items, separator tags and id "-" become separators, and unknown
     * tags are logged and skipped. Missing attributes arrive as empty strings, not null.
     */
    private List<MenuItem> parseChildren(Element parentElement, MenuItem parent) {
        List<MenuItem> items = new ArrayList<>();

        List<Element> children = DomUtil.getChildren(parentElement);
        for (Element menuElement : children) {
            String nodeName = menuElement.getNodeName();

            if ("menu".equals(nodeName)) {
                MenuItem item;
                // The old-style separator reads no further attributes and its child elements are
                // not parsed.
                if ("-".equals(menuElement.getAttribute("id"))) {
                    item = MenuItem.createSeparator();
                    log.warn("Old-style separator items in menu found. Use tag element <separator/> instead");
                } else {
                    item = new MenuItem();
                    item.setId(menuElement.getAttribute("id"));
                    // The new item is passed as parent so each child's parent link points at it.
                    item.setSubmenus(parseChildren(menuElement, item));
                    item.setStylename(menuElement.getAttribute("stylename"));
                    item.setDescription(menuElement.getAttribute("description"));
                    item.setIcon(menuElement.getAttribute("icon"));
                    item.setInsertBefore(menuElement.getAttribute("insertBefore"));
                    item.setInsertAfter(menuElement.getAttribute("insertAfter"));
                }

                item.setParent(parent);
                items.add(item);
            } else if ("item".equals(nodeName)) {
                MenuItem item;

                if ("-".equals(menuElement.getAttribute("id"))) {
                    item = MenuItem.createSeparator();
                    log.warn("Old-style separator items in menu found. Use tag element <separator/> instead");
                } else {
                    boolean beanItem = StringUtils.isNotBlank(menuElement.getAttribute("bean"));
                    boolean classItem = StringUtils.isNotBlank(menuElement.getAttribute("class"));

                    // Bean takes priority: an element with both bean and class attributes becomes
                    // a BeanMenuItem.
                    if (beanItem) {
                        item = new BeanMenuItem();
                    } else if (classItem) {
                        item = new ClassMenuItem();
                    } else {
                        item = new MenuScreenItem();
                    }

                    item.setId(menuElement.getAttribute("id"));
                    item.setStylename(menuElement.getAttribute("stylename"));
                    item.setDescription(menuElement.getAttribute("description"));
                    item.setIcon(menuElement.getAttribute("icon"));
                    item.setInsertBefore(menuElement.getAttribute("insertBefore"));
                    item.setInsertAfter(menuElement.getAttribute("insertAfter"));
                    if (beanItem) {
                        ((BeanMenuItem) item).setBean(menuElement.getAttribute("bean"));
                        ((BeanMenuItem) item).setBeanMethod(menuElement.getAttribute("beanMethod"));
                        ((BeanMenuItem) item).setShortcut(menuElement.getAttribute("shortcut"));
                    } else if (classItem) {
                        ((ClassMenuItem) item).setFqn(menuElement.getAttribute("class"));
                        ((ClassMenuItem) item).setShortcut(menuElement.getAttribute("shortcut"));
                    } else {
                        ((MenuScreenItem) item).setShortcut(menuElement.getAttribute("shortcut"));
                        ((MenuScreenItem) item).setScreen(menuElement.getAttribute("screen"));

                        String resizable = menuElement.getAttribute("resizable");
                        ((MenuScreenItem) item).setResizable(resizable);

                        String openType = menuElement.getAttribute("openType");
                        // OpenType.valueOf throws IllegalArgumentException for a name that is not
                        // an enum constant, which aborts the whole parse.
                        if (!Strings.isNullOrEmpty(openType)) {
                            ((MenuScreenItem) item).setOpenType(OpenType.valueOf(openType));
                        }

                        // Both read child elements of the item; parseParams treats a permissions
                        // child as known so it logs no warning for it.
                        parsePermissions(menuElement, (MenuScreenItem) item);
                        parseParams(menuElement, (MenuScreenItem) item);
                    }
                }

                item.setParent(parent);
                items.add(item);
            } else if (separatorTag.equals(nodeName)) {
                MenuItem item = MenuItem.createSeparator();
                item.setParent(parent);
                items.add(item);
            } else {
                // Unknown nodes are not added to the model, so updateXml later removes them
                // through removeMissingElements because no item matches them.
                log.warn("Unknown node in menu config xml:" + nodeName);
            }
        }

        return items;
    }

    /**
     * Params are stored in document order, and setParams is always called, with an empty list when
     * there are none.
     */
    private void parseParams(Element screenItemElement, MenuScreenItem item) {
        List<NameValue> params = new ArrayList<>();
        List<Element> children = DomUtil.getChildren(screenItemElement);
        for (Element child : children) {
            if ("param".equals(child.getNodeName())) {
                NameValue nameValue = new NameValue();
                nameValue.setName(child.getAttribute("name"));
                nameValue.setValue(child.getAttribute("value"));
                params.add(nameValue);
            } else if (!"permissions".equals(child.getNodeName())) {
                log.warn("Unknown menu xml screen item child node: " + child.getNodeName());
            }
        }
        item.setParams(params);
    }

    /**
     * With zero or several permissions elements the item's permissions are left unset; several
     * elements only cause a warning.
     */
    private void parsePermissions(Element menuElement, MenuScreenItem item) {
        List<Element> permissionsElements = DomUtil.getChildren(menuElement, "permissions");
        if (permissionsElements.size() > 1) {
            log.warn("At most one permissions element allowed in menu screen definition: " + item.getItemIdentifier());
        } else if (permissionsElements.size() == 1) {
            List<Permission> permissions = new ArrayList<>();
            for (Element permissionElement : DomUtil.getChildren(permissionsElements.get(0))) {
                Permission permission = new Permission();
                // Every child element is read as a permission regardless of its tag; a missing or
                // unknown type makes PermissionType.valueOf throw IllegalArgumentException.
                permission.setType(PermissionType.valueOf(permissionElement.getAttribute("type")));
                permission.setTarget(permissionElement.getAttribute("target"));
                permissions.add(permission);
            }
            item.setPermissions(permissions);
        }
    }
}
