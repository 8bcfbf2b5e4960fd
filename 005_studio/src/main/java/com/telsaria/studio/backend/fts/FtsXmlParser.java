/*
 * Converts an fts config between its XML text and its list of FtsItem objects. xmlToModel reads
 * the text into items. modelToXml and the per-entity edits all go through writeFtsConfig, which
 * parses the current text, merges the entity containers into one, lets a Writable callback edit
 * it, and prints the document back into the config. The config's XML string is the only state that
 * is shared, so each edit sees the result of the one before.
 */
package com.telsaria.studio.backend.fts;

import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.FtsConfig;
import com.telsaria.studio.common.model.FtsItem;
import com.telsaria.studio.common.model.Project;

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

public class FtsXmlParser {

    private final Project project;
    private Logger log = LoggerFactory.getLogger(getClass());

    public FtsXmlParser(Project project) {
        this.project = project;
    }

    /**
     * Entity tags from every "entities" container are read. Tags with a blank class, or a class
     * the project does not know, are left out of the items (unknown ones are logged), and the item
     * list is replaced rather than merged.
     */
    public void xmlToModel(@Nonnull FtsConfig ftsConfig) {
        Document document = StudioXml.parseSafe(ftsConfig.getXml(), "fts-config");
        Element root = document.getDocumentElement();
        List<FtsItem> ftsItems = new ArrayList<>();
        for (Element entitiesTag : DomUtil.getChildren(root, "entities")) {
            for (Element entityTag : DomUtil.getChildren(entitiesTag, "entity")) {
                FtsItem ftsItem = createFtsItem(entityTag);
                if (ftsItem != null) {
                    ftsItems.add(ftsItem);
                }
            }
        }
        ftsConfig.setItems(ftsItems);
    }

    /**
     * Updates or adds a tag for each item, then drops tags whose class is not among the items.
     * Only the first tag per class is updated; extra tags with the same class are kept because
     * their class is in the set.
     */
    public void modelToXml(@Nonnull final FtsConfig ftsConfig) {
        writeFtsConfig(ftsConfig, new Writable<Boolean>() {
            @Override
            public Boolean run(Element entitiesTag) {
                for (FtsItem ftsItem : ftsConfig.getItems()) {
                    Element entityTag = getEntity(entitiesTag, ftsItem.getFqn());
                    if (entityTag == null) {
                        entityTag = DomUtil.appendChild(entitiesTag, "entity");
                        entityTag.setAttribute("class", ftsItem.getFqn());
                    }
                    updateEntityTag(entityTag, ftsItem);
                }

                Set<String> existingFqn = new HashSet<>();
                for (FtsItem ftsItem : ftsConfig.getItems()) {
                    existingFqn.add(ftsItem.getFqn());
                }
                for (Element entityTag : DomUtil.getChildren(entitiesTag, "entity")) {
                    if (!existingFqn.contains(entityTag.getAttribute("class"))) {
                        entitiesTag.removeChild(entityTag);
                    }
                }

                return true;
            }
        });
    }

    /**
     * Appends without looking for an existing tag, so calling it twice for one fqn yields two
     * tags.
     */
    public void addEntity(@Nonnull final FtsConfig ftsConfig, final String fqn) {
        writeFtsConfig(ftsConfig, new Writable<Boolean>() {
            @Override
            public Boolean run(Element entitiesTag) {
                Element entityTag = DomUtil.appendChild(entitiesTag, "entity");
                entityTag.setAttribute("class", fqn);
                Element includeTag = DomUtil.appendChild(entityTag, "include");
                includeTag.setAttribute("re", ".*");
                return true;
            }
        });
    }

    /**
     * Removes only the first tag with that class. The boolean tells callers whether to rewrite the
     * file, although the in-memory XML is reprinted either way.
     */
    public boolean removeEntity(@Nonnull final FtsConfig ftsConfig, final String fqn) {
        return writeFtsConfig(ftsConfig, new Writable<Boolean>() {
            @Override
            public Boolean run(Element entitiesTag) {
                Element entityTag = getEntity(entitiesTag, fqn);
                if (entityTag != null) {
                    entitiesTag.removeChild(entityTag);
                    return true;
                }
                return false;
            }
        });
    }

    public boolean updateFqn(@Nonnull final FtsConfig ftsConfig, final String prevFqn, final String currFqn) {
        return writeFtsConfig(ftsConfig, new Writable<Boolean>() {
            @Override
            public Boolean run(Element entitiesTag) {
                Element entityTag = getEntity(entitiesTag, prevFqn);
                if (entityTag != null) {
                    entityTag.setAttribute("class", currFqn);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * "show" is written only when false and is otherwise removed, since a missing attribute reads
     * back as true. All child elements are dropped and rebuilt in the fixed order include,
     * exclude, searchables, searchableIf, so any other child element is lost.
     */
    void updateEntityTag(Element entityTag, FtsItem ftsItem) {
        if (!ftsItem.isShow()) {
            entityTag.setAttribute("show", "false");
        } else {
            entityTag.removeAttribute("show");
        }

        // Remove all child elements of the entity tag
        for (Element child : DomUtil.getChildren(entityTag)) {
            entityTag.removeChild(child);
        }

        insertIncludesTag(entityTag, ftsItem.getIncludes(), "include");
        insertIncludesTag(entityTag, ftsItem.getExcludes(), "exclude");

        insertSearchableTag(entityTag, ftsItem.getSearchable(), "searchables");
        insertSearchableTag(entityTag, ftsItem.getSearchableIf(), "searchableIf");
    }

    private void insertSearchableTag(Element entityTag, String value, String tagName) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        // Values are trimmed and put in CDATA, so the text is kept as is without escaping; blank
        // values add no tag.
        CDATASection cdataSection = entityTag.getOwnerDocument().createCDATASection(value.trim());
        Element searchableTag = DomUtil.appendChild(entityTag, tagName);
        searchableTag.appendChild(cdataSection);
    }

    private void insertIncludesTag(Element entityTag, List<FtsItem.Include> includes, String tagName) {
        for (FtsItem.Include include : includes) {
            Element includeTag = DomUtil.appendChild(entityTag, tagName);
            if (include.getIncludeType() == FtsItem.IncludeType.RE) {
                includeTag.setAttribute("re", include.getValue());
            } else {
                includeTag.setAttribute("name", include.getValue());
            }
        }
    }

    /**
     * Ensures exactly one container. If there is none, one is appended. If there are several,
     * every entity child moves into the first one and the rest are removed. For example,
     * containers with 2 and 3 entities become one with 5. Non-entity children of the removed
     * containers go with them.
     */
    private Element rewriteEntitiesTag(Element root) {
        List<Element> entities = DomUtil.getChildren(root, "entities");
        if (entities.isEmpty()) {
            return DomUtil.appendChild(root, "entities");
        } else if (entities.size() > 1) {
            Element firstEntities = entities.get(0);
            for (Element someEntities : entities.subList(1, entities.size())) {
                for (Element transfer : DomUtil.getChildren(someEntities, "entity")) {
                    firstEntities.appendChild(transfer);
                }
                root.removeChild(someEntities);
            }
            return firstEntities;
        } else {
            return entities.get(0);
        }
    }

    /**
     * Returns the first child whose class attribute equals fqn, or null when none match.
     */
    @Nullable
    Element getEntity(Element entitiesTag, String fqn) {
        for (Element entity : DomUtil.getChildren(entitiesTag, "entity")) {
            if (Objects.equals(fqn, entity.getAttribute("class"))) {
                return entity;
            }
        }
        return null;
    }

    @Nullable
    private FtsItem createFtsItem(Element entityTag) {
        String fqn = entityTag.getAttribute("class");
        if (StringUtils.isBlank(fqn)) {
            return null;
        }
        Entity entity = project.getEntity(fqn);
        if (entity == null) {
            log.error("Entity {} not found", fqn);
            return null;
        }

        FtsItem ftsItem = new FtsItem(entity);
        String showValue = entityTag.getAttribute("show");
        // Blank means shown. Otherwise Boolean.valueOf decides, which is case-insensitive: "FALSE"
        // gives false, and so does any other word such as "yes".
        ftsItem.setShow(StringUtils.isBlank(showValue) || Boolean.valueOf(showValue));
        ftsItem.setIncludes(createIncludes(entityTag, "include"));
        ftsItem.setExcludes(createIncludes(entityTag, "exclude"));
        ftsItem.setSearchable(getTextBloc(entityTag, "searchables"));
        ftsItem.setSearchableIf(getTextBloc(entityTag, "searchableIf"));
        return ftsItem;
    }

    /**
     * Texts of all matching tags are trimmed and joined with no separator, so two searchables tags
     * "a" and "b" become "ab". If there are no tags, the result is an empty string.
     */
    private String getTextBloc(Element entityTag, String tagName) {
        StringBuilder result = new StringBuilder();
        for (Element element : DomUtil.getChildren(entityTag, tagName)) {
            result.append(DomUtil.getText(element).trim());
        }
        return result.toString();
    }

    /**
     * "re" wins over "name": a tag with both becomes a regex include, and a tag with neither is
     * skipped.
     */
    private List<FtsItem.Include> createIncludes(Element entityTag, String tagName) {
        List<FtsItem.Include> result = new ArrayList<>();
        for (Element includeTag : DomUtil.getChildren(entityTag, tagName)) {
            String re = includeTag.getAttribute("re");
            if (StringUtils.isNotBlank(re)) {
                result.add(new FtsItem.Include(re, FtsItem.IncludeType.RE));
                continue;
            }
            String name = includeTag.getAttribute("name");
            if (StringUtils.isNotBlank(name)) {
                result.add(new FtsItem.Include(name, FtsItem.IncludeType.NAME));
            }
        }
        return result;
    }

    /**
     * The XML is parsed fresh from the config's current text on every call and always printed back
     * afterwards, even when the callback reports no change.
     */
    private <T> T writeFtsConfig(@Nonnull FtsConfig ftsConfig, Writable<T> writable) {
        Document document = StudioXml.parseSafe(ftsConfig.getXml(), "fts-config");
        Element root = document.getDocumentElement();
        Element entitiesTag = rewriteEntitiesTag(root);
        T result = writable.run(entitiesTag);
        ftsConfig.setXml(StudioXml.print(document, project));
        return result;
    }

    /**
     * Callback that edits the single normalized entities element and returns a result, which
     * writeFtsConfig passes back to the caller.
     */
    private interface Writable<T> {
        T run(Element entitiesTag);
    }
}
