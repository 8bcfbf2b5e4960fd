/*
 * Reads and edits the XML text held by an FtsConfig. readItems parses the text into FtsEntityItem
 * objects and resolves each class through the project. The write, add, remove and rename
 * operations all go through execute. execute parses the text, merges the root's entities elements
 * into one, applies an ElementFunction to it and serialises the document back into the config.
 * Each edit therefore works on a fresh parse, and the config's XML is replaced even when the
 * function changes nothing.
 */
package com.telsaria.studio.backend.fts;

import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.FtsConfig;
import com.telsaria.studio.common.model.FtsEntityItem;
import com.telsaria.studio.common.model.FtsIncludePattern;
import com.telsaria.studio.common.model.PatternType;
import com.telsaria.studio.common.XmlUtils;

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

    /**
     * Used to resolve entity classes while reading and passed to XmlUtils.toXml when writing.
     */
    private final Project project;
    private Logger log = LoggerFactory.getLogger(getClass());

    public FtsConfigXml(Project project) {
        this.project = project;
    }

    /**
     * Reads every entity element in every entities child of the root, in document order, and
     * replaces the config's item list. Entries with a blank class or an unresolvable entity are
     * skipped, so the list can be shorter than the element count. Unlike execute, it neither
     * merges entities elements nor rewrites the XML.
     */
    public void readItems(@Nonnull FtsConfig ftsConfig) {
        Document document = XmlUtils.parse(ftsConfig.getXml(),
                "fts-config");

        Element entitiesEl = document.getDocumentElement();

        List<FtsEntityItem> items = new ArrayList<>();
        for (Element subEntitiesEl : DomUtil.getChildren(entitiesEl, "entities")) {
            for (Element entityEl : DomUtil.getChildren(subEntitiesEl, "entity")) {
                FtsEntityItem item = readEntity(entityEl);
                if (item != null)
                    items.add(item);
            }
        }
        ftsConfig.setItems(items);
    }

    public void writeItems(@Nonnull FtsConfig ftsConfig) {
        execute(ftsConfig, new EntityItemsWriter(this, ftsConfig));
    }

    public void addEntity(@Nonnull FtsConfig ftsConfig, String entityFqn) {
        execute(ftsConfig, new EntityAddAction(this, entityFqn));
    }

    /**
     * The cast unboxes the action's result: true when an element for the class was found and
     * removed.
     */
    public boolean removeEntity(@Nonnull FtsConfig ftsConfig, String entityFqn) {
        return (Boolean) execute(ftsConfig, new EntityRemoveAction(this, entityFqn));
    }

    /**
     * True when an entity element with class oldName was found and its class was set to newName.
     */
    public boolean renameEntity(@Nonnull FtsConfig ftsConfig, String oldName, String newName) {
        return (Boolean) execute(ftsConfig, new EntityClassChangeAction(this, oldName, newName));
    }

    /**
     * The show attribute is written only when false, and readEntity treats a missing attribute as
     * true, so true and absent mean the same. All child elements are removed and rebuilt from the
     * item in this order: includes, excludes, searchables, searchableIf.
     */
    void writeEntityElement(Element element, FtsEntityItem item) {
        if (!item.isShow()) {
            element.setAttribute("show", "false");
        } else {
            element.removeAttribute("show");
        }

        for (Element child : DomUtil.getChildren(element)) {
            element.removeChild(child);
        }

        appendPatterns(element, item.getIncludes(), "include");
        appendPatterns(element, item.getExcludes(), "exclude");

        appendTextChild(element, item.getSearchable(), "searchables");
        appendTextChild(element, item.getSearchableIf(), "searchableIf");
    }

    /**
     * Blank text adds nothing. Otherwise the trimmed text is wrapped in a CDATA section inside a
     * new child with the given name. For example, ' a > b ' becomes <searchables><![CDATA[a >
     * b]]></searchables>.
     */
    private void appendTextChild(Element element, String text, String name) {
        if (StringUtils.isBlank(text)) {
            return;
        }

        CDATASection cdata = element.getOwnerDocument().createCDATASection(text.trim());
        DomUtil.appendChild(element, name).appendChild(cdata);
    }

    /**
     * RE patterns are written as a re attribute and every other type as a name attribute, which is
     * the reverse of readPatterns.
     */
    private void appendPatterns(Element element, List<FtsIncludePattern> patterns, String name) {
        for (FtsIncludePattern pattern : patterns) {
            Element includeEl = DomUtil.appendChild(element, name);
            if (pattern.getIncludeType() == PatternType.RE) {
                includeEl.setAttribute("re", pattern.getValue());
            } else {
                includeEl.setAttribute("name", pattern.getValue());
            }
        }
    }

    /**
     * Ensures a single entities child. If none exists, one is appended. If there are several, the
     * entity children of each later one move into the first and the later ones are removed. Other
     * children of those later elements go with them. Example: entities[A,B] plus entities[C]
     * becomes entities[A,B,C].
     */
    private Element getEntitiesElement(Element element) {
        List<Element> entities = DomUtil.getChildren(element, "entities");
        if (entities.isEmpty()) {
            return DomUtil.appendChild(element, "entities");
        } else if (entities.size() > 1) {
            // join entities
            Element firstEntitiesElement = entities.get(0);

            // DOM appendChild moves a node, detaching it from its old parent, so no copies are
            // left behind.
            for (Element additionalEntitiesElement : entities.subList(1, entities.size())) {
                for (Element entityEl : DomUtil.getChildren(additionalEntitiesElement, "entity")) {
                    firstEntitiesElement.appendChild(entityEl);
                }
                element.removeChild(additionalEntitiesElement);
            }

            return firstEntitiesElement;
        }
        return entities.get(0);
    }

    /**
     * Scans the direct entity children in order and returns the first whose class equals
     * entityFqn, or null if none matches.
     */
    @Nullable
    Element findEntityElement(Element element, String entityFqn) {
        for (Element subEntityEl : DomUtil.getChildren(element, "entity")) {
            if (Objects.equals(entityFqn, subEntityEl.getAttribute("class"))) {
                return subEntityEl;
            }
        }
        return null;
    }

    /**
     * Returns null for a blank class or one the project cannot resolve; the unresolved case is
     * logged as an error. A blank or missing show attribute means true. Any other value goes
     * through Boolean.valueOf, so only a case-insensitive 'true' gives true, and 'yes' gives
     * false.
     */
    @Nullable
    private FtsEntityItem readEntity(Element entityEl) {
        String entityClass = entityEl.getAttribute("class");
        if (StringUtils.isBlank(entityClass)) {
            return null;
        }

        EntityDescriptor entity = project.findEntity(entityClass);
        if (entity == null) {
            log.error("Entity {} not found", entityClass);
            return null;
        }
        FtsEntityItem item = new FtsEntityItem(entity);

        String show = entityEl.getAttribute("show");
        item.setShow(StringUtils.isBlank(show) ? true : Boolean.valueOf(show));

        item.setIncludes(readPatterns(entityEl, "include"));
        item.setExcludes(readPatterns(entityEl, "exclude"));

        item.setSearchable(readText(entityEl, "searchables"));
        item.setSearchableIf(readText(entityEl, "searchableIf"));
        return item;
    }

    /**
     * Joins the trimmed text of every child with this name, with no separator. For example, ' a '
     * and 'b' give 'ab'. With no such children the result is an empty string rather than null.
     */
    private String readText(Element entityEl, String name) {
        StringBuilder builder = new StringBuilder();
        for (Element subEl : DomUtil.getChildren(entityEl, name)) {
            builder.append(DomUtil.getText(subEl).trim());
        }
        return builder.toString();
    }

    /**
     * A non-blank re attribute takes precedence over name, and an element with neither is skipped.
     * For example, <include re="x" name="y"/> becomes the RE pattern x.
     */
    private List<FtsIncludePattern> readPatterns(Element entityEl, String name) {
        List<FtsIncludePattern> includePatterns = new ArrayList<>();
        for (Element includeEl : DomUtil.getChildren(entityEl, name)) {
            String reAttr = includeEl.getAttribute("re");
            if (StringUtils.isNotBlank(reAttr)) {
                includePatterns.add(new FtsIncludePattern(reAttr, PatternType.RE));
            } else {
                String nameAttr = includeEl.getAttribute("name");
                if (StringUtils.isNotBlank(nameAttr)) {
                    includePatterns.add(new FtsIncludePattern(nameAttr, PatternType.NAME));
                }
            }
        }
        return includePatterns;
    }

    /**
     * The steps run in this order: parse, merge the entities elements, apply, serialise. The
     * function sees only the merged entities element, and its edits reach the config only through
     * setXml after it returns. If apply throws, the config's XML stays as it was.
     */
    private <T> T execute(@Nonnull FtsConfig ftsConfig, ElementFunction<T> function) {
        Document document = XmlUtils.parse(ftsConfig.getXml(),
                "fts-config");

        Element entitiesEl = getEntitiesElement(document.getDocumentElement());

        T returnValue = function.apply(entitiesEl);

        ftsConfig.setXml(XmlUtils.toXml(document, project));

        return returnValue;
    }
}
