/*
 * Translates between a config's XML text and its list of items. readItems parses the entity
 * elements under every entities container into items, dropping any with a blank or unknown class.
 * Each editing method runs an XmlCallback through runCallback. That method parses the text with an
 * fts-config default, merges all entities containers into the first, applies the edit, and
 * serializes the whole document back into the config. writeItem and findEntityElement rewrite and
 * locate a single entity element.
 */
package com.telsaria.studio.backend.fts;

import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.FtsFilter;
import com.telsaria.studio.common.model.FtsItem;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FtsConfigXml {

    private final Project projects;
    private Logger log = LoggerFactory.getLogger(getClass());

    public FtsConfigXml(Project projects) {
        this.projects = projects;
    }

    /**
     * Replaces the config's items entirely; the XML text is only read, never changed.
     */
    public void readItems(@Nonnull ProjectSource config) {
        Document doc = XmlUtils.parseXmlOrDefault(config.getXml(), "fts-config");
        Element itemsSection = doc.getDocumentElement();

        List<FtsItem> items = new ArrayList<>();
        // Items from every entities container are collected in document order, whereas edits merge
        // the containers first.
        for (Element container : DomUtil.getChildren(itemsSection, "entities")) {
            for (Element xmlItem : DomUtil.getChildren(container, "entity")) {
                FtsItem item = parseItem(xmlItem);
                if (item != null) {
                    items.add(item);
                }
            }
        }

        config.setItems(items);
    }

    /**
     * The items are the source of truth here and the XML follows them, the reverse of readItems.
     */
    public void syncItems(@Nonnull ProjectSource config) {
        runCallback(config, new SyncEntitiesCallback(this, config));
    }

    /**
     * The callback's result is discarded.
     */
    public void addEntity(@Nonnull ProjectSource config, String fqn) {
        runCallback(config, new AddEntityCallback(this, fqn));
    }

    /**
     * Returns whether a matching element was found; the XML is serialized again in either case.
     */
    public boolean changeEntityClass(@Nonnull ProjectSource config, String fqn, String newFqn) {
        return runCallback(config, new ChangeEntityClassCallback(this, fqn, newFqn));
    }

    public boolean removeEntity(@Nonnull ProjectSource config, String fqn) {
        return runCallback(config, new RemoveEntityCallback(this, fqn));
    }

    /**
     * Rebuilds an entity element from an item. The show attribute is written only when false, all
     * child elements are dropped, and then includes, excludes and the two text sections are
     * appended in that order.
     */
    void writeItem(Element itemElement, FtsItem item) {
        if (! item.isShow()) {
            // A missing show attribute means shown, which matches parseItem treating a blank value
            // as true.
            itemElement.setAttribute("show", "false");
        } else {
            itemElement.removeAttribute("show");
        }

        // Clearing first stops repeated writes from piling up filters and sections.
        for (Element el : DomUtil.getChildren(itemElement)) {
            itemElement.removeChild(el);
        }

        writeFilters(itemElement, item.getIncludes(), "include");
        writeFilters(itemElement, item.getExcludes(), "exclude");

        writeTextSection(itemElement, item.getSearchable(), "searchables");
        writeTextSection(itemElement, item.getSearchableIf(), "searchableIf");
    }

    private void writeTextSection(Element parent, String text, String tag) {
        // Blank text writes no element. Other text is trimmed and stored as CDATA, so markup
        // characters in it need no escaping.
        if (StringUtils.isBlank(text)) return;

        CDATASection cdata = parent.getOwnerDocument().createCDATASection(text.trim());
        Element searchables = DomUtil.appendChild(parent, tag);
        searchables.appendChild(cdata);
    }

    private void writeFilters(Element parent, List<FtsFilter> filters, String tag) {
        for (FtsFilter filter : filters) {
            Element filterElement = DomUtil.appendChild(parent, tag);
            // RE filters go to a re attribute and all others to name; readFilters maps them back
            // the same way.
            if (filter.getIncludeType() == FtsItem.IncludeType.RE) {
                filterElement.setAttribute("re", filter.getValue());
            } else {
                filterElement.setAttribute("name", filter.getValue());
            }
        }
    }

    /**
     * Guarantees one entities container. It creates one when none exists, or moves the entity
     * children of later containers into the first and deletes those containers.
     */
    private Element getOrCreateEntities(Element root) {
        //region Entities container
        List<Element> containers = DomUtil.getChildren(root, "entities");
        Element container;
        if (containers.isEmpty()) {
            container = DomUtil.appendChild(root, "entities");
        } else {
            container = containers.get(0);
            if (containers.size() > 1) {
                // if there are multiple tags, merge them
                for (Element tag : containers.subList(1, containers.size())) {
                    // Only entity children move, so any other content of the extra containers goes
                    // with them.
                    for (Element xmlItem : DomUtil.getChildren(tag, "entity")) {
                        container.appendChild(xmlItem);
                    }
                    root.removeChild(tag);
                }
            }
        }
        return container;
        //endregion
    }

    @Nullable
    Element findEntityElement(Element root, String entityFqn) {
        for (Element xmlItem : DomUtil.getChildren(root, "entity")) {
            if (Objects.equals(entityFqn, xmlItem.getAttribute("class"))) {
                return xmlItem;
            }
        }
        return null;
    }

    @Nullable
    private FtsItem parseItem(Element xmlItem) {
        String className = xmlItem.getAttribute("class");
        // A blank class, or an entity the project does not know, causes the element to be skipped;
        // only the unknown case is logged.
        if (StringUtils.isBlank(className)) {
            return null;
        }
        Entity entity = projects.findEntityByFqn(className);
        if (entity == null) {
            log.error("Entity {} not found", className);
            return null;
        }

        FtsItem item = new FtsItem(entity);

        String show = xmlItem.getAttribute("show");
        // A missing or blank show means true. Otherwise Boolean.valueOf applies, so any text
        // except a case-insensitive "true" gives false.
        item.setShow(StringUtils.isBlank(show) || Boolean.valueOf(show));

        // Process includes
        item.setIncludes(readFilters(xmlItem, "include"));

        // Process excludes
        item.setExcludes(readFilters(xmlItem, "exclude"));

        // Process searchables
        item.setSearchable(readText(xmlItem, "searchables"));

        // Process searchableIf
        item.setSearchableIf(readText(xmlItem, "searchableIf"));

        return item;
    }

    private String readText(Element xmlItem, String tag) {
        StringBuilder sb = new StringBuilder();
        // Several sections with the same tag are each trimmed and joined with no separator; none
        // gives an empty string.
        for (Element xmlSearchables : DomUtil.getChildren(xmlItem, tag)) {
            sb.append(DomUtil.getText(xmlSearchables).trim());
        }
        return sb.toString();
    }

    private List<FtsFilter> readFilters(Element parent, String tag) {
        List<FtsFilter> includes = new ArrayList<>();
        for (Element xmlInclude : DomUtil.getChildren(parent, tag)) {
            // re wins when both attributes are set, and an element with neither is ignored.
            String re = xmlInclude.getAttribute("re");
            if (StringUtils.isNotBlank(re)) {
                includes.add(new FtsFilter(re, FtsItem.IncludeType.RE));
            } else {
                String name = xmlInclude.getAttribute("name");
                if (StringUtils.isNotBlank(name)) {
                    includes.add(new FtsFilter(name, FtsItem.IncludeType.NAME));
                }
            }
        }
        return includes;
    }

    private <T> T runCallback(@Nonnull ProjectSource config, XmlCallback<T> callback) {
        // Edits always act on the merged entities container, never on the document root.
        Document doc = XmlUtils.parseXmlOrDefault(config.getXml(), "fts-config");
        Element root = getOrCreateEntities(doc.getDocumentElement());

        T result = callback.apply(root);

        // The document is written back even when the callback returns false.
        config.setXml(XmlUtils.toXmlString(doc, projects));
        return result;
    }

}
