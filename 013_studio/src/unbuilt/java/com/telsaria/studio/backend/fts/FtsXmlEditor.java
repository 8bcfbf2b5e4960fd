/*
 * Reads and edits the entities section of an FTS config whose XML is held as a string in a
 * ModelSource. readEntities turns entity elements into EntityFilter items; every editing method
 * goes through withXml, which parses the string, merges all entities blocks into one, runs a
 * callback on that block and serializes the document back into the ModelSource. Entities are
 * matched by their class attribute against fully qualified names, and the project supplies entity
 * metadata and serialization settings.
 */
package com.telsaria.studio.backend.fts;

import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.EntityFilter;
import com.telsaria.studio.common.model.ModelSource;
import com.telsaria.studio.common.model.NamePattern;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertyKind2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FtsXmlEditor {
    private final Project project;

    private Logger log = LoggerFactory.getLogger(getClass());

    public FtsXmlEditor(Project project) {
        this.project = project;
    }

    public void readEntities(@Nonnull ModelSource modelSource) {
        String config = modelSource.getXml();
        // Parsed with fts-config given as the default root element name.
        Document doc = XmlUtils.parseXmlOrDefault(config, "fts-config");
        Element docElement = doc.getDocumentElement();

        List<EntityFilter> entityMetadataList = new ArrayList<>();
        // Entity elements from every entities block are read; those with a blank or unknown class
        // are dropped, so the item list can be shorter than the XML.
        for (Element entitiesElem : DomUtil.getChildren(docElement, "entities")) {
            List<Element> entityElems = DomUtil.getChildren(entitiesElem, "entity");
            for (Element entityElem : entityElems) {
                EntityFilter entityMetadata = readEntity(entityElem);
                if (entityMetadata != null) {
                    entityMetadataList.add(entityMetadata);
                }
            }
        }
        // Replaces the item list wholesale rather than merging into it.
        modelSource.setItems(entityMetadataList);
    }

    /**
     * Makes the XML match the items: missing elements are appended, each matched element is
     * rewritten from its filter, then elements whose class is not among the items are removed.
     */
    public void syncEntities(@Nonnull ModelSource modelSource) {
        withXml(modelSource, new ElementCallback<Boolean>() {
            @Override
            public Boolean apply(Element entitiesElem) {
                for (EntityFilter entity : modelSource.getItems()) {
                    Element entityElem = findEntityElement(entitiesElem, entity.getFqn());
                    if (entityElem == null) {
                        entityElem = DomUtil.appendChild(entitiesElem, "entity");

                        entityElem.setAttribute("class", entity.getFqn());
                    }

                    writeEntity(entityElem, entity);
                }

                // The name set is built after the write pass so removal checks against every item.
                Set<String> fqns = new HashSet<>();
                for (EntityFilter entity : modelSource.getItems()) {
                    fqns.add(entity.getFqn());
                }
                for (Element entityElem : DomUtil.getChildren(entitiesElem, "entity")) {
                    if (!fqns.contains(entityElem.getAttribute("class"))) {
                        entitiesElem.removeChild(entityElem);
                    }
                }

                return true;
            }
        });
    }

    /**
     * Appends unconditionally with a single include re=".*"; the returned true is not used by the
     * caller.
     */
    public void addEntity(@Nonnull ModelSource modelSource, String className) {
        withXml(modelSource, new ElementCallback() {
            @Override
            public Object apply(Element entitiesElem) {
                Element entityElem = DomUtil.appendChild(entitiesElem, "entity");
                entityElem.setAttribute("class", className);
                Element includeElem = DomUtil.appendChild(entityElem, "include");
                includeElem.setAttribute("re", ".*");

                return true;
            }
        });
    }

    /**
     * True only when an element with this class existed; only the first match is removed.
     */
    public boolean removeEntity(@Nonnull ModelSource modelSource, String fqn) {
        return withXml(modelSource, new ElementCallback<Boolean>() {
            @Override
            public Boolean apply(Element entitiesElem) {
                Element entityElem = findEntityElement(entitiesElem, fqn);
                if (entityElem != null) {
                    entitiesElem.removeChild(entityElem);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Changes only the class attribute of the first match; its includes, excludes and other
     * children stay.
     */
    public boolean renameEntity(@Nonnull ModelSource modelSource, String fqn, String newFqn) {
        return withXml(modelSource, new ElementCallback<Boolean>() {
            @Override
            public Boolean apply(Element entitiesElem) {
                Element entityElem = findEntityElement(entitiesElem, fqn);
                if (entityElem != null) {
                    entityElem.setAttribute("class", newFqn);
                    return true;
                }
                return false;
            }
        });
    }

    private void writeEntity(Element entityElem, EntityFilter entity) {
        // The show attribute is written only as "false"; its absence means shown, matching
        // readEntity, which treats a blank value as true.
        if (!entity.isShow()) {
            entityElem.setAttribute("show", "false");
        } else {
            entityElem.removeAttribute("show");
        }

        // simply remove all elements and write the current state

        for (Element elem : DomUtil.getChildren(entityElem)) {
            entityElem.removeChild(elem);
        }

        // Children are rebuilt in a fixed order: includes, excludes, searchables, searchableIf.
        writePatterns(entityElem, entity.getIncludes(), "include");
        writePatterns(entityElem, entity.getExcludes(), "exclude");

        appendTextElement(entityElem, entity.getSearchable(), "searchables");
        appendTextElement(entityElem, entity.getSearchableIf(), "searchableIf");
    }

    private void appendTextElement(Element parentElem, String value, String childElementName) {
        // Blank values produce no element; others are trimmed and stored as CDATA, so characters
        // such as < need no escaping.
        if (StringUtils.isBlank(value)) return;

        Document document = parentElem.getOwnerDocument();
        CDATASection textNode = document.createCDATASection(value.trim());

        Element childElem = DomUtil.appendChild(parentElem, childElementName);
        childElem.appendChild(textNode);
    }

    private void writePatterns(Element entityElem, List<NamePattern> patterns, String elemName) {
        for (NamePattern pattern : patterns) {
            Element elem = DomUtil.appendChild(entityElem, elemName);
            // Regex patterns go to the re attribute; any other kind is written as name.
            if (pattern.getIncludeType() == PropertyKind2.RE) {
                elem.setAttribute("re", pattern.getValue());
            } else {
                elem.setAttribute("name", pattern.getValue());
            }
        }
    }

    /**
     * No block gives a new empty one; one block is returned as is; with several, entity children
     * of the later blocks move into the first, e.g. 2 plus 3 entities become one block of 5, and
     * the later blocks with any other children are removed.
     */
    private Element getOrCreateEntities(Element ftsConfigElem) {
        List<Element> entitiesElemList = DomUtil.getChildren(ftsConfigElem, "entities");
        if (entitiesElemList.isEmpty()) {
            return DomUtil.appendChild(ftsConfigElem, "entities");
        }

        // there can be multiple <entities>, merge them

        if (entitiesElemList.size() > 1) {
            Element entitiesElem = entitiesElemList.get(0);
            for (Element elem : entitiesElemList.subList(1, entitiesElemList.size())) {
                List<Element> entityElemList = DomUtil.getChildren(elem, "entity");
                for (Element entityElem : entityElemList) {
                    // appendChild moves the node, detaching it from its old block.
                    entitiesElem.appendChild(entityElem);
                }
                ftsConfigElem.removeChild(elem);
            }
            return entitiesElem;
        } else {
            return entitiesElemList.get(0);
        }
    }

    @Nullable
    private Element findEntityElement(Element entitiesElem, String fqn) {
        for (Element element : DomUtil.getChildren(entitiesElem, "entity")) {
            // A missing class attribute reads as an empty string, so a null name never matches.
            if (Objects.equals(fqn, element.getAttribute("class")))
                return element;
        }
        return null;
    }

    @Nullable
    private EntityFilter readEntity(Element entityElem) {
        String className = entityElem.getAttribute("class");
        if (StringUtils.isBlank(className))
            return null;

        // An unknown class is logged and skipped rather than failing the whole read.
        ClassMetadata entity = project.findEntityByFqn(className);
        if (entity == null) {
            log.error("Entity {} not found", className);
            return null;
        }

        EntityFilter entityMetadata = new EntityFilter(entity);

        String show = entityElem.getAttribute("show");
        // Blank means shown; otherwise Boolean.valueOf, so "TRUE" is shown and "yes" is hidden.
        entityMetadata.setShow(StringUtils.isBlank(show) || Boolean.valueOf(show));

        entityMetadata.setIncludes(readPatterns(entityElem, "include"));
        entityMetadata.setExcludes(readPatterns(entityElem, "exclude"));

        String searchable = readText(entityElem, "searchables");
        entityMetadata.setSearchable(searchable);
        String searchableIf = readText(entityElem, "searchableIf");
        entityMetadata.setSearchableIf(searchableIf);

        return entityMetadata;
    }

    /**
     * Joins the trimmed text of every same-named child with no separator; no such child gives "".
     */
    private String readText(Element entityElem, String elementName) {
        StringBuilder builder = new StringBuilder();
        for (Element element : DomUtil.getChildren(entityElem, elementName)) {
            builder.append(DomUtil.getText(element).trim());
        }
        return builder.toString();
    }

    /**
     * re wins over name when both are present; an element with neither is skipped.
     */
    private List<NamePattern> readPatterns(Element entityElem, String elementName) {
        List<NamePattern> patterns = new ArrayList<>();
        for (Element includeElem : DomUtil.getChildren(entityElem, elementName)) {
            String re = includeElem.getAttribute("re");
            if (StringUtils.isNotBlank(re)) {
                patterns.add(new NamePattern(re, PropertyKind2.RE));
            } else {
                String name = includeElem.getAttribute("name");
                if (StringUtils.isNotBlank(name)) {
                    patterns.add(new NamePattern(name, PropertyKind2.NAME));
                }
            }
        }
        return patterns;
    }

    /**
     * The XML is re-serialized even when the callback changes nothing, so a failed remove still
     * rewrites the string and merges entities blocks.
     */
    private <T> T withXml(@Nonnull ModelSource modelSource, ElementCallback<T> callback) {
        Document doc = XmlUtils.parseXmlOrDefault(modelSource.getXml(), "fts-config");
        Element docElement = doc.getDocumentElement();
        Element entitiesElem = getOrCreateEntities(docElement);

        T result = callback.apply(entitiesElem);

        modelSource.setXml(XmlUtils.documentToString(doc, project));

        return result;
    }
}
