/*
 * Finds the entity class behind a screen XML attribute that names an entity property, then returns
 * property path references into that class. findPropertySources reads which datasource, data
 * container or meta class the tag points to, depending on whether the attribute is property or
 * captionProperty. getReferencesByElement turns that source into a PsiClass and substitutes a
 * replacing class when EntitySearch finds one. It returns the empty reference array when no source
 * is set or no class resolves.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldPropertyReferenceProvider extends XmlAttrPropertyReferenceProvider {

    /**
     * All three sources are null here, which getReferencesByElement treats as nothing to resolve.
     */
    public static final PropertySources NO_PROPERTY_SOURCES = new PropertySources(null, null, null);
    /**
     * pickerField appears in both METACLASS_TAGS and DS_TAGS, so its caption property source reads
     * both metaClass and datasource/dataContainer.
     */
    public static final Set<String> METACLASS_TAGS = new HashSet<>(Collections.singletonList("pickerField"));
    public static final Set<String> OPTIONS_DS_TAGS = new HashSet<>(Arrays.asList("lookupField", "lookupPickerField", "optionsGroup", "twinColumn"));
    public static final Set<String> DS_TAGS = new HashSet<>(Arrays.asList("treechildren", "tokenList", "pickerField"));

    @Override
    @NotNull
    protected PsiReference[] getReferencesByElement(XmlAttributeValue element, XmlTag xmlTag, String value) {
        PropertySources sources = findPropertySources(element);
        // Any single non-null source is enough to attempt resolution.
        if (sources.datasourceId != null || sources.metaClass != null || sources.dc != null) {
            XmlFile xmlFile = (XmlFile) element.getContainingFile();
            Project project = element.getProject();
            EntitySearch entitySearch = EntitySearch.getInstance(project);
            WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(project);

            PsiClass entityClass;
            // The sources are tried in a fixed priority: datasource, then data container, then
            // meta class. For example, a tag with both datasource="clientsDs" and metaClass set
            // resolves through clientsDs only.
            if (sources.datasourceId != null) {
                entityClass = windowDescriptorService.getDatasourceEntityClass(xmlFile, sources.datasourceId);
            } else if (sources.dc != null) {
                entityClass = windowDescriptorService.getDataContainerEntityClass(xmlFile, sources.dc);
            } else {
                entityClass = entitySearch.find(sources.metaClass);
            }

            if (entityClass != null) {
                // If EntitySearch reports a class that replaces the found entity, properties are
                // resolved against that replacing class instead.
                PsiClass replacingClass = entitySearch.findReplacingClass(entityClass);
                if (replacingClass != null) {
                   entityClass = replacingClass;
                }

                // The final flag is true only when the tag's local name is in
                // CubaWindows.OPTION_COMPONENT_TAGS.
                return EntityPropertyPathReference.createArray(entityClass, value, element, false,
                        CubaWindows.OPTION_COMPONENT_TAGS.contains(xmlTag.getLocalName())
                );
            }
        }
        return PsiReference.EMPTY_ARRAY;
    }

    private PropertySources findPropertySources(XmlAttributeValue element) {
        XmlTag tag = XmlHelper.getContainingTag(element);
        if (tag == null) {
            return NO_PROPERTY_SOURCES;
        }
        // A value whose parent is not an XmlAttribute yields a null name, which matches neither
        // branch and falls through to NO_PROPERTY_SOURCES.
        String attrName = getAttributeName(element);
        if ("property".equals(attrName)) {
            // e.g. <textField property="manager" datasource="clientsDs"/>
            String dsId = tag.getAttributeValue("datasource");
            String dcId = tag.getAttributeValue("dataContainer");
            String metaClass = tag.getAttributeValue("metaClass");
            return new PropertySources(metaClass, dsId, dcId);
        }
        if ("captionProperty".equals(attrName)) {
            // e.g. <lookupField id="car" captionProperty="model" optionsContainer="carsDc"/>
            return getCaptionPropertySources(tag);
        }
        return NO_PROPERTY_SOURCES;
    }

    /**
     * The tag-set checks run in order, and later matches overwrite dsId and dcId. A tag in none of
     * the sets gets all nulls, which has the same effect as NO_PROPERTY_SOURCES.
     */
    private PropertySources getCaptionPropertySources(XmlTag tag) {
        String tagName = tag.getName();
        String metaClass = null;
        String dsId = null;
        String dcId = null;
        if (METACLASS_TAGS.contains(tagName)) {
            metaClass = tag.getAttributeValue("metaClass");
        }
        if (OPTIONS_DS_TAGS.contains(tagName)) {
            dsId = tag.getAttributeValue("optionsDatasource");
            dcId = tag.getAttributeValue("optionsContainer");
        }
        if (DS_TAGS.contains(tagName)) {
            dsId = tag.getAttributeValue("datasource");
            dcId = tag.getAttributeValue("dataContainer");
        }
        // A lookup tag nested in tokenList takes its caption source from its own options
        // attributes, even though lookup is in none of the sets above.
        if (isTokenListLookup(tag)) {
            dsId = tag.getAttributeValue("optionsDatasource");
            dcId = tag.getAttributeValue("optionsContainer");
        }
        return new PropertySources(metaClass, dsId, dcId);
    }

    private boolean isTokenListLookup(XmlTag tag) {
        // Only a lookup tag whose direct parent is tokenList qualifies; a lookup tag anywhere else
        // returns false.
        if (!"lookup".equals(tag.getName())) {
            return false;
        }
        XmlTag parentTag = tag.getParentTag();
        if (parentTag != null && "tokenList".equals(parentTag.getName())) {
            return true;
        }
        return false;
    }

    @Nullable
    private String getAttributeName(XmlAttributeValue element) {
        PsiElement parent = element.getParent();
        if (parent instanceof XmlAttribute) {
            return ((XmlAttribute) parent).getName();
        }
        return null;
    }
}
