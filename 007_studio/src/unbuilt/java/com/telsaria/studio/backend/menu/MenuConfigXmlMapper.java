/*
 * Converts between a menu configuration XML document and a tree of menu items, in both directions.
 * Parsing turns menu, item and separator elements into MenuItem, MenuScreenItem and separator
 * items under a synthetic root, with parents linked. Writing reparses the resource's current XML
 * and patches it from the tree: matched elements are updated, new ones inserted and unmatched ones
 * removed. Separators are then rebuilt and children reordered to the tree's order, and the
 * document is serialized back onto the resource. Elements are matched by id attribute, or, for
 * id-less screen items, by screen attribute.
 */
package com.telsaria.studio.backend.menu;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.telsaria.studio.common.ViewXmlUtils;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.XmlResource;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuScreenItem;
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

public class MenuConfigXmlMapper {

    /**
     * Separators are written with this tag. When reading, a menu or item element whose id is "-"
     * is also treated as a separator.
     */
    public static final String SEPARATOR_TAG = "separator";

    private Logger logger = LoggerFactory.getLogger(MenuConfigXmlMapper.class);

    private Project app;

    public MenuConfigXmlMapper(Project app) {
        this.app = app;
    }

    /**
     * Wraps the parsed top-level items under a synthetic root MenuItem built from the resource
     * path and stores the tree on the resource. The resource's XML must already be set.
     */
    public void buildMenuTree(XmlResource resource) {
        // create dummy root node with file name
        MenuItem root = new MenuItem(resource.getPath());

        List<MenuItem> topLevelItems = new ArrayList<>();
        parseMenuConfig(resource, topLevelItems);

        root.setSubmenus(topLevelItems);

        // fill parents
        for (MenuItem item : root.getSubmenus()) {
            // parseMenuItems gives top-level items a null parent, so the root is attached here.
            // Deeper items already got their parent during parsing.
            item.setParent(root);
        }

        resource.setRoot(root);
    }

    /**
     * Starts from the resource's current XML rather than a fresh document, so attributes the
     * mapper never sets are carried over. The patched document then replaces the resource's XML
     * text.
     */
    public void writeMenuConfig(XmlResource menuConfigResource) {
        String xml = menuConfigResource.getXml();
        Document document = ViewXmlUtils.parse(xml);
        Element rootElement = document.getDocumentElement();

        // Passing true keeps the synthetic root item's attributes off the document element.
        syncMenuElement(menuConfigResource.getRoot(), rootElement, true);

        // convert document to string view
        xml = ViewXmlUtils.serialize(document, app);
        menuConfigResource.setXml(xml);
    }

    private Element insertMenuElement(Element parent, MenuItem item, Element existingElement) {
        Element menuElement = parent.getOwnerDocument().createElement("menu");
        writeMenuAttributes(item, menuElement);

        // With a null existingElement, DOM insertBefore appends, so a menu with no later matched
        // sibling goes to the end.
        return (Element) parent.insertBefore(menuElement, existingElement);
    }

    @Nullable
    private Element findMenuElement(Element parent, MenuItem item) {
        Preconditions.checkNotNull(item, "Menu item is null");

        if (StringUtils.isNotBlank(item.getId())) {
            return findElementById(parent, item.getId());
        }

        if (item instanceof MenuScreenItem && StringUtils.isNotBlank(((MenuScreenItem) item).getScreen())) {
            String screen = ((MenuScreenItem) item).getScreen();
            return DomUtil.getChildren(parent).stream()
                    .filter(element -> Objects.equals(screen, element.getAttribute("screen"))
                            && StringUtils.isBlank(element.getAttribute("id")))
                    .findFirst()
                    .orElse(null);
        }

        return null;
    }

    @Nullable
    private Element findElementById(Element parent, String id) {
        if (Strings.isNullOrEmpty(id)) {
            throw new RuntimeException("Menu item must have an id");
        }
        for (Element element : DomUtil.getChildren(parent)) {
            // getAttribute returns an empty string for an absent attribute, so children without an
            // id never match a non-empty id.
            if (id.equals(element.getAttribute("id")))
                return element;
        }
        return null;
    }

    /**
     * For each non-separator child item, this finds its element, then either updates it or inserts
     * a new one before the next matched sibling; submenus are handled recursively. It then drops
     * elements no item matched, aligns separators and reorders. reorderChildren throws
     * IllegalStateException unless element and item counts are equal, so removal and separator
     * alignment must run first.
     */
    private void syncMenuElement(MenuItem item, Element menuElement, boolean rootMenuElement) {
        if (!rootMenuElement) {
            writeMenuAttributes(item, menuElement);
        }

        Set<MenuItem> processedItems = new HashSet<>();
        for (MenuItem childItem : item.getSubmenus()) {
            // This is computed from the items after this one, before the separator check. For
            // items [A (new), B (existing)], A is inserted before B's element; null means the new
            // element is appended.
            Element nextMenuElement = findNextElement(menuElement, childItem, item.getSubmenus());

            if (childItem.isSeparator()) {
                continue;
            }

            Element element = findMenuElement(menuElement, childItem);
            // These items are collected for removeUnmatchedElements; an element survives only if
            // one of them matches it.
            processedItems.add(childItem);

            if (childItem instanceof MenuScreenItem) {
                if (element == null) {
                    insertItemElement(menuElement, (MenuScreenItem) childItem, nextMenuElement);
                } else {
                    writeItemAttributes(((MenuScreenItem) childItem), element);
                }
            } else {
                if (element == null) {
                    // The new element gets its attributes from insertMenuElement and again from
                    // the recursive call, which also builds its children.
                    Element newMenuElement = insertMenuElement(menuElement, childItem, nextMenuElement);
                    // process menu item children
                    syncMenuElement(childItem, newMenuElement, false);
                } else {
                    // process menu item children
                    syncMenuElement(childItem, element, false);
                }
            }
        }

        removeUnmatchedElements(menuElement, processedItems);

        // Remove separators that is not in item
        removeStaleElements(item, menuElement);

        // reorder child elements according to items order
        reorderChildren(menuElement, item);
    }

    /**
     * Walks items and child elements in step so separator elements line up with separator items.
     * For items [A, sep, B] over elements [A, B]: at sep the current element is B, so a separator
     * is inserted before B and only the item pointer moves, giving [A, separator, B]. For items
     * [A, B] over [A, separator, B], the separator element is removed. Separator elements past the
     * last item are removed too.
     */
    private void removeStaleElements(MenuItem item, Element menuElement) {
        Iterator<MenuItem> itemIterator = item.getSubmenus().iterator();
        Iterator<Element> elementIterator = DomUtil.getChildren(menuElement).iterator();

        MenuItem currentItem = itemIterator.hasNext() ? itemIterator.next() : null;
        Element currentElement = elementIterator.hasNext() ? elementIterator.next() : null;
        while (currentItem != null) {
            if (currentItem.isSeparator()) {
                if (currentElement == null) {
                    // insert separator if corresponding element is absent
                    DomUtil.appendChild(menuElement, SEPARATOR_TAG);
                } else {
                    // if current element is separator, move pointers
                    if (isSeparatorElement(currentElement)) {
                        // The separator element already lines up, so it is consumed together with
                        // the item.
                        currentElement = elementIterator.hasNext() ? elementIterator.next() : null;
                    } else {
                        // or insert separator element if element is not separator
                        insertSeparator(menuElement, currentElement);
                    }
                }
                // The item pointer advances in every separator case. The element pointer stays put
                // when a separator was inserted before the current element.
                currentItem = itemIterator.hasNext() ? itemIterator.next() : null;
            } else if (isSeparatorElement(currentElement)) {
                // if item is not separator and current element is separator then remove current element and move pointer
                menuElement.removeChild(currentElement);
                currentElement = elementIterator.hasNext() ? elementIterator.next() : null;
            } else {
                // if item is not separator and element is not separator then move both pointers
                currentItem = itemIterator.hasNext() ? itemIterator.next() : null;
                currentElement = elementIterator.hasNext() ? elementIterator.next() : null;
            }
        }

        // remove all rest separators
        while (currentElement != null) {
            if (isSeparatorElement(currentElement)) {
                menuElement.removeChild(currentElement);
            }
            currentElement = elementIterator.hasNext() ? elementIterator.next() : null;
        }
    }

    private boolean isSeparatorElement(@Nullable Element element) {
        // This is null-safe so the walk can test past the last element. It matches the separator
        // tag or an old-style element with id "-".
        return element != null && (SEPARATOR_TAG.equals(element.getNodeName()) || "-".equals(element.getAttribute("id")));
    }

    /**
     * The element must carry the item's id unless it is the menu-config root, and the counts must
     * already match. For items [B, A] over elements [A, B]: at index 0, element A does not match
     * B, so B's element is moved before A; at index 1, A matches and stays. Separators are then
     * stripped and recreated at their item positions.
     */
    private void reorderChildren(Element parentElement, MenuItem parentItem) {
        if (SEPARATOR_TAG.equalsIgnoreCase(parentElement.getNodeName()))
            return;

        if (!parentElement.getAttribute("id").equals(parentItem.getId())  // menu item
                && !"menu-config".equals(parentElement.getNodeName())) {
            throw new IllegalArgumentException("Given menu element and menu item has different ids");
        }

        List<Element> elements = DomUtil.getChildren(parentElement);
        List<MenuItem> items = parentItem.getSubmenus();

        if (elements.size() != items.size()) {
            throw new IllegalStateException("Menu model and xml has different number of items");
        }

        List<Element> reorderedElements = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            MenuItem childItem = items.get(i);

            // The children are re-read on each pass because earlier moves shift positions.
            Element elementToReorder = DomUtil.getChildren(parentElement).get(i);
            // The element at position i stays when it already matches the item by non-blank id, by
            // non-blank screen for a screen item, or as a separator. It also stays if it was moved
            // there earlier. Otherwise the item's element is fetched and moved before it.
            if ((!StringUtils.isNotBlank(childItem.getId()) || !childItem.getId().equals(elementToReorder.getAttribute("id")))
                    && (!(childItem instanceof MenuScreenItem) || !StringUtils.isNotBlank(((MenuScreenItem) childItem).getScreen())
                    || !((MenuScreenItem) childItem).getScreen().equals(elementToReorder.getAttribute("screen")))
                    && (!childItem.isSeparator() || !SEPARATOR_TAG.equals(elementToReorder.getNodeName()))
                    && !reorderedElements.contains(elementToReorder)) {
                // Separators are not moved here, since all of them are removed and inserted again
                // after the loop.
                if (childItem.isSeparator()) {
                    // separators are re-inserted below
                    continue;
                }

                // Find menu item element
                Element menuElement = findMenuElement(parentElement, childItem);
                if (menuElement == null)
                    throw new IllegalArgumentException("Given menu element and menu item has different ids");

                // reorder element
                parentElement.removeChild(menuElement);
                parentElement.insertBefore(menuElement, elementToReorder);
                // Moved menus are reordered recursively here. Other nested levels are reordered by
                // syncMenuElement's own call at each level.
                reorderedElements.add(menuElement);

                // reorder child elements recursively
                if (!(childItem instanceof MenuScreenItem))
                    reorderChildren(menuElement, childItem);
            }
        }

        // remove all separators
        for (Element element : DomUtil.getChildren(parentElement)) {
            // Both the separator tag and old-style "-" elements are removed, so the output uses
            // only the separator tag.
            if (SEPARATOR_TAG.equals(element.getNodeName()) || "-".equals(element.getAttribute("id"))) {
                parentElement.removeChild(element);
            }
        }

        // insert separators
        for (int i = 0; i < items.size(); i++) {
            MenuItem childItem = items.get(i);
            // Working in ascending index leaves earlier separators in place, so child position i
            // lines up with item position i. For example, [A, sep, B] over children [A, B] inserts
            // before B, and [A, sep] over [A] appends.
            if (childItem.isSeparator()) {
                List<Element> updatedChildren = DomUtil.getChildren(parentElement);
                if (updatedChildren.size() <= i) {
                    DomUtil.appendChild(parentElement, SEPARATOR_TAG);
                } else {
                    insertSeparator(parentElement, updatedChildren.get(i));
                }
            }
        }
    }

    /**
     * Returns the element of the first later item that already has one, to serve as the insertion
     * anchor. It returns null when no later item has an element, and throws when currentItem is
     * absent from items.
     */
    private Element findNextElement(Element menuElement, MenuItem currentItem, List<MenuItem> items) {
        int i = items.indexOf(currentItem);
        if (i == -1)
            throw new IllegalArgumentException("Items list must contain given item");

        for (int j = i + 1; j < items.size(); j++) {
            Element nextElement = findMenuElement(menuElement, items.get(j));
            if (nextElement != null)
                return nextElement;
        }
        return null;
    }

    /**
     * A null nextMenuElement appends the separator at the end.
     */
    private void insertSeparator(Element menuElement, Element nextMenuElement) {
        Element separatorElement = menuElement.getOwnerDocument().createElement(SEPARATOR_TAG);
        menuElement.insertBefore(separatorElement, nextMenuElement);
    }

    private void insertItemElement(Element menuElement, MenuScreenItem item, Element nextItemElement) {
        Element itemElement = menuElement.getOwnerDocument().createElement("item");
        writeItemAttributes(item, itemElement);
        menuElement.insertBefore(itemElement, nextItemElement);
    }

    /**
     * Each attribute is set when the model value is non-empty and removed otherwise, so clearing a
     * field deletes the attribute. Separators get only their id.
     */
    private void writeItemAttributes(MenuScreenItem item, Element itemElement) {
        setOrRemoveAttribute(itemElement, "id", item.getId());
        if (item.isSeparator())
            return;

        setOrRemoveAttribute(itemElement, "screen", item.getScreen());
        setOrRemoveAttribute(itemElement, "stylename", item.getStylename());
        setOrRemoveAttribute(itemElement, "description", item.getDescription());
        setOrRemoveAttribute(itemElement, "icon", item.getIcon());
        setOrRemoveAttribute(itemElement, "insertBefore", item.getInsertBefore());
        setOrRemoveAttribute(itemElement, "insertAfter", item.getInsertAfter());
        setOrRemoveAttribute(itemElement, "shortcut", item.getShortcut());
        // The enum name is written, which is what OpenType.valueOf reads back when parsing.
        setOrRemoveAttribute(itemElement, "openType", item.getOpenType() != null ? item.getOpenType().name() : null);

        // resizable is kept only when it parses as true and the open type is DIALOG. "true" with
        // DIALOG is written; "true" with no open type, or "false" with DIALOG, removes it.
        if (item.getResizable() != null && Boolean.parseBoolean(item.getResizable()) && item.getOpenType() == OpenType.DIALOG) {
            itemElement.setAttribute("resizable", item.getResizable());
        } else {
            itemElement.removeAttribute("resizable");
        }

        // params
        writeParams(item, itemElement);

        // permissions
        writePermissions(item, itemElement);
    }

    /**
     * Reconciles param children by name and value together. An element stays only if some param
     * has both values equal; other param elements are removed, and unmatched params are appended
     * at the end. Changing a=1 to a=2 removes the old element and appends a new one after the
     * remaining params.
     */
    private void writeParams(MenuScreenItem item, Element itemElement) {
        List<Element> paramElements = DomUtil.getChildren(itemElement, "param");

        Set<Param> updatedParams = new HashSet<>();
        for (Element child : paramElements) {
            String paramName = child.getAttribute("name");
            String paramValue = child.getAttribute("value");
            boolean found = false;
            for (Param param : item.getParams()) {
                if (paramName.equals(param.getName()) && paramValue.equals(param.getValue())) {
                    // The contains check below relies on Param's equals and hashCode.
                    updatedParams.add(param);
                    found = true;
                }
            }
            if (!found) {
                itemElement.removeChild(child);
            }
        }

        for (Param param : item.getParams()) {
            if (!updatedParams.contains(param)) {
                Element paramElement = DomUtil.appendChild(itemElement, "param");
                paramElement.setAttribute("name", param.getName());
                paramElement.setAttribute("value", param.getValue());
            }
        }
    }

    /**
     * With several permissions elements, this only warns and changes nothing. An empty permission
     * list means no element, and an existing one is removed. Otherwise the children are reconciled
     * like params, by type name and target.
     */
    private void writePermissions(MenuScreenItem item, Element itemElement) {
        List<Element> permissionsElements = DomUtil.getChildren(itemElement, "permissions");

        if (permissionsElements.size() > 1) {
            logger.warn("At most one permissions element allowed in menu screen definition: " + item.getItemIdentifier() + ". Permissions haven't been updated");
            return;
        }

        Element permissionsElement;
        if (permissionsElements.isEmpty()) {
            if (item.getPermissions().isEmpty()) {
                // nothing to do - don't store empty permission tag
                return;
            }

            // create permissions
            permissionsElement = DomUtil.appendChild(itemElement, "permissions");
        } else {
            permissionsElement = permissionsElements.get(0);

            if (item.getPermissions().isEmpty()) {
                // remove element
                itemElement.removeChild(permissionsElement);
                return;
            }
        }

        Set<Permission> permissionsSet = new HashSet<>();
        for (Element child : DomUtil.getChildren(permissionsElement)) {
            String type = child.getAttribute("type");
            String target = child.getAttribute("target");
            boolean found = false;
            for (Permission permission : item.getPermissions()) {
                // A permission with no type matches an element without a type attribute, since
                // getAttribute gives "" for an absent attribute.
                if (type.equals(permission.getType() != null ? permission.getType().name() : "") && target.equals(permission.getTarget())) {
                    permissionsSet.add(permission);
                    found = true;
                }
            }
            if (!found) {
                permissionsElement.removeChild(child);
            }
        }

        for (Permission permission : item.getPermissions()) {
            if (!permissionsSet.contains(permission)) {
                Element permissionElement = DomUtil.appendChild(permissionsElement, "permission");
                // The type is omitted when null, so it parses back as no type.
                if (permission.getType() != null) {
                    permissionElement.setAttribute("type", permission.getType().name());
                }
                permissionElement.setAttribute("target", permission.getTarget());
            }
        }
    }

    /**
     * Null and empty values are treated alike.
     */
    private void setOrRemoveAttribute(Element element, String name, String value) {
        if (Strings.isNullOrEmpty(value))
            element.removeAttribute(name);
        else
            element.setAttribute(name, value);
    }

    /**
     * Unlike the other attributes, the id is always set, and a separator stops after it.
     */
    private void writeMenuAttributes(MenuItem menuItem, Element menuElement) {
        menuElement.setAttribute("id", menuItem.getId());

        if (menuItem.isSeparator())
            return;

        setOrRemoveAttribute(menuElement, "stylename", menuItem.getStylename());
        setOrRemoveAttribute(menuElement, "description", menuItem.getDescription());
        setOrRemoveAttribute(menuElement, "icon", menuItem.getIcon());
        setOrRemoveAttribute(menuElement, "insertBefore", menuItem.getInsertBefore());
        setOrRemoveAttribute(menuElement, "insertAfter", menuItem.getInsertAfter());
    }

    /**
     * Removes non-separator children that no processed item matches. A match needs the same id,
     * with absent and null both counting as "", and, for screen items, the same screen. An element
     * with screen="orders" and no id is kept by a screen item with no id and that screen. A menu
     * element with id m1 is removed when no processed item has that id.
     */
    private void removeUnmatchedElements(Element menuElement, Set<MenuItem> processedItems) {
        List<Element> elementsToRemove = new LinkedList<>();

        for (Element element : DomUtil.getChildren(menuElement)) {
            // maybe it is separator
            if (isSeparatorElement(element)) {
                // it will be removed on next stage
                continue;
            }

            String id = Strings.nullToEmpty(element.getAttribute("id"));
            String screen = Strings.nullToEmpty(element.getAttribute("screen"));
            boolean present = processedItems.stream()
                    .filter(menuItem -> id.equals(Strings.nullToEmpty(menuItem.getId())) &&
                            (!(menuItem instanceof MenuScreenItem)
                                    || screen.equals(Strings.nullToEmpty(((MenuScreenItem) menuItem).getScreen()))))
                    .findFirst()
                    .orElse(null) != null;
            if (!present) {
                // element was removed, remove it from xml
                elementsToRemove.add(element);
            }
        }

        // remove redundant elements
        for (Element elementToRemove : elementsToRemove) {
            // Removal is deferred to this second loop, so the children are not altered while they
            // are being scanned.
            menuElement.removeChild(elementToRemove);
        }
    }

    /**
     * Adds the top-level items of any menu XML text to the given collection. Their parent stays
     * null and no root is built.
     */
    public void parseMenuXml(String xml, Collection<MenuItem> menuItems) {
        Document doc = ViewXmlUtils.parse(xml);
        menuItems.addAll(parseMenuItems(doc.getDocumentElement(), null));
    }

    private void parseMenuConfig(XmlResource resource, Collection<MenuItem> topLevelItems) {
        String xml = resource.getXml();
        Document doc = ViewXmlUtils.parse(xml);
        topLevelItems.addAll(parseMenuItems(doc.getDocumentElement(), null));
    }

    /**
     * Converts the direct children of an element: menu becomes MenuItem with recursively parsed
     * submenus, item becomes MenuScreenItem, and a separator tag or id "-" becomes a separator
     * item. Other tags are logged and skipped. Items come back in document order with the given
     * parent.
     */
    private List<MenuItem> parseMenuItems(Element rootMenuElement, MenuItem parent) {
        // fill items list and submenus
        List<MenuItem> items = new ArrayList<>();
        for (Element menuElement : DomUtil.getChildren(rootMenuElement)) {
            String nodeName = menuElement.getNodeName();

            if ("menu".equals(nodeName)) { // menu

                MenuItem menuItem;
                // An old-style separator menu is not descended into, so any children it has are
                // dropped.
                if ("-".equals(menuElement.getAttribute("id"))) {
                    menuItem = MenuItem.createSeparator();
                    logger.warn("Old-style separator items in menu found. Use tag element <separator/> instead");
                } else {
                    menuItem = new MenuItem();
                    menuItem.setId(menuElement.getAttribute("id"));
                    // Submenus are parsed with this item as their parent before its own attributes
                    // are read.
                    menuItem.setSubmenus(parseMenuItems(menuElement, menuItem));
                    menuItem.setStylename(menuElement.getAttribute("stylename"));
                    menuItem.setDescription(menuElement.getAttribute("description"));
                    menuItem.setIcon(menuElement.getAttribute("icon"));
                    menuItem.setInsertBefore(menuElement.getAttribute("insertBefore"));
                    menuItem.setInsertAfter(menuElement.getAttribute("insertAfter"));
                }
                menuItem.setParent(parent);
                items.add(menuItem);
            } else if ("item".equals(nodeName)) { // item

                MenuItem menuItem;
                if ("-".equals(menuElement.getAttribute("id"))) {
                    menuItem = MenuItem.createSeparator();
                    logger.warn("Old-style separator items in menu found. Use tag element <separator/> instead");
                } else {
                    menuItem = new MenuScreenItem();
                    menuItem.setId(menuElement.getAttribute("id"));
                    menuItem.setStylename(menuElement.getAttribute("stylename"));
                    menuItem.setDescription(menuElement.getAttribute("description"));
                    menuItem.setIcon(menuElement.getAttribute("icon"));
                    menuItem.setInsertBefore(menuElement.getAttribute("insertBefore"));
                    menuItem.setInsertAfter(menuElement.getAttribute("insertAfter"));

                    ((MenuScreenItem) menuItem).setShortcut(menuElement.getAttribute("shortcut"));
                    ((MenuScreenItem) menuItem).setScreen(menuElement.getAttribute("screen"));

                    // Stored as raw text. Writing keeps it only for resizable DIALOG items.
                    String resizable = menuElement.getAttribute("resizable");
                    ((MenuScreenItem) menuItem).setResizable(resizable);

                    String openTypeStr = menuElement.getAttribute("openType");
                    // An empty string means no open type. A non-empty value must be an exact
                    // OpenType name, or valueOf throws IllegalArgumentException.
                    if (!Strings.isNullOrEmpty(openTypeStr)) {
                        ((MenuScreenItem) menuItem).setOpenType(OpenType.valueOf(openTypeStr));
                    }

                    // permissions
                    parsePermissions(menuElement, ((MenuScreenItem) menuItem));

                    // params
                    parseParams(menuElement, ((MenuScreenItem) menuItem));
                }

                menuItem.setParent(parent);
                items.add(menuItem);
            } else if (SEPARATOR_TAG.equals(nodeName)) {
                MenuItem menuItem = MenuItem.createSeparator();
                menuItem.setParent(parent);
                items.add(menuItem);
            } else {
                logger.warn("Unknown node in menu config xml:" + nodeName);
            }
        }

        return items;
    }

    /**
     * Every param child becomes a Param, in document order. A permissions child is accepted
     * silently and any other child is logged. The list is set even when it is empty.
     */
    private void parseParams(Element menuElement, MenuScreenItem item) {
        List<Param> paramsList = new ArrayList<>();

        for (Element itemChild : DomUtil.getChildren(menuElement)) {
            if ("param".equals(itemChild.getNodeName())) {
                Param param = new Param();
                param.setName(itemChild.getAttribute("name"));
                param.setValue(itemChild.getAttribute("value"));

                paramsList.add(param);
            } else if (!"permissions".equals(itemChild.getNodeName())) {
                logger.warn("Unknown menu xml screen item child node: " + itemChild.getNodeName());
            }
        }

        item.setParams(paramsList);
    }

    /**
     * With no permissions element, or with more than one (which is also logged), the item's
     * permissions are left unset. With exactly one, every child element becomes a Permission,
     * whatever its tag name.
     */
    private void parsePermissions(Element menuElement, MenuScreenItem item) {
        List<Element> permissionsElements = DomUtil.getChildren(menuElement, "permissions");

        if (permissionsElements.size() > 1) {
            logger.warn("At most one permissions element allowed in menu screen definition: " + item.getItemIdentifier());
        } else if (permissionsElements.size() == 1) {
            List<Permission> permissionsList = new ArrayList<>();

            for (Element child : DomUtil.getChildren(permissionsElements.get(0))) {
                Permission permission = new Permission();
                // A non-empty type attribute must be an exact PermissionType name, or valueOf throws.
                String typeStr = child.getAttribute("type");
                if (!Strings.isNullOrEmpty(typeStr)) {
                    permission.setType(PermissionType.valueOf(typeStr));
                }
                permission.setTarget(child.getAttribute("target"));

                permissionsList.add(permission);
            }

            item.setPermissions(permissionsList);
        }
    }
}
