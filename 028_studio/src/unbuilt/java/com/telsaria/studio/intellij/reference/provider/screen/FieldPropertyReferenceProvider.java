/*
 * Resolves property and captionProperty attribute values in screen XML to property paths of an
 * entity class. Which entity applies depends on the attribute: property reads the datasource,
 * dataContainer and metaClass attributes of its own tag. captionProperty reads tag-specific
 * attributes, chosen by the tag's name or, for a lookup inside a tokenList, by its parent. The
 * entity class found from those sources is swapped for its replacing class when there is one. Its
 * property path references are then built.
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
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldPropertyReferenceProvider extends XmlAttrPropertyReferenceProvider {

    /**
     * All three sources are null, which makes getReferencesByElement return the empty array.
     */
    public static final PropertySources NO_PROPERTY_SOURCES = new PropertySources(null, null, null);

    /**
     * pickerField is in both this set and DS_TAGS. Its caption property can therefore carry a
     * metaClass together with a datasource or data container.
     */
    public static final Set<String> METACLASS_TAGS = new HashSet<>(Arrays.asList("pickerField"));
    public static final Set<String> OPTIONS_DS_TAGS = new HashSet<>(Arrays.asList("lookupField",
            "lookupPickerField", "optionsGroup", "twinColumn"));
    public static final Set<String> DS_TAGS = new HashSet<>(Arrays.asList("treechildren", "tokenList",
            "pickerField"));

    @NotNull
    @Override
    protected PsiReference[] getReferencesByElement(XmlAttributeValue value, XmlTag tag, String propertyPath) {
        PropertySources sources = findPropertySources(value);

        // Any one non-null source is enough to look up an entity class.
        if (sources.datasourceId != null || sources.metaClass != null || sources.dc != null) {
            XmlFile containingFile = (XmlFile) value.getContainingFile();
            Project project = value.getProject();

            EntitySearch entitySearch = EntitySearch.getInstance(project);
            WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(project);

            PsiClass datasourceEntityClass;
            // Sources are tried in a fixed order: datasource, then data container, then metaClass.
            // A tag with both datasource="ordersDs" and metaClass="Customer" resolves against the
            // datasource's entity, and the metaClass is ignored.
            if (sources.datasourceId != null) {
                datasourceEntityClass = windowDescriptorService.getDatasourceEntityClass(containingFile, sources.datasourceId);
            } else if (sources.dc != null) {
                datasourceEntityClass = windowDescriptorService.getDataContainerEntityClass(containingFile, sources.dc);
            } else {
                datasourceEntityClass = entitySearch.find(sources.metaClass);
            }

            if (datasourceEntityClass != null) {
                // When the search finds a replacing class for the entity, paths resolve against
                // that class. Otherwise the original class is kept.
                PsiClass pc = entitySearch.findReplacingClass(datasourceEntityClass);
                if (pc != null) {
                    datasourceEntityClass = pc;
                }

                return EntityPropertyPathReference.createArray(datasourceEntityClass, propertyPath, value, false,
                        CubaWindows.OPTION_COMPONENT_TAGS.contains(tag.getLocalName()));
            }
        }

        return PsiReference.EMPTY_ARRAY;
    }

    /**
     * The name of the attribute holding the value decides where the sources come from. Any
     * attribute other than property and captionProperty gets none.
     */
    private PropertySources findPropertySources(XmlAttributeValue value) {
        XmlTag containingTag = XmlHelper.getContainingTag(value);

        if (containingTag == null) {
            return NO_PROPERTY_SOURCES;
        }

        String attributeName = getAttributeName(value);

        if ("property".equals(attributeName)) {
            // Any of these three may be missing. The missing ones stay null and simply drop out of
            // the priority order above.
            String datasourceId = containingTag.getAttributeValue("datasource");
            String dataContainerName = containingTag.getAttributeValue("dataContainer");
            String metaClass = containingTag.getAttributeValue("metaClass");
            return new PropertySources(metaClass, datasourceId, dataContainerName);

        } else if ("captionProperty".equals(attributeName)) {
            return getCaptionPropertySources(containingTag);

        } else {
            return NO_PROPERTY_SOURCES;
        }
    }

    /**
     * The checks run in sequence and later ones overwrite earlier values. A tag whose name is in
     * none of the sets, and which is not a lookup under tokenList, yields all-null sources.
     */
    private PropertySources getCaptionPropertySources(XmlTag tag) {
        String metaClass = null;
        String datasourceId = null, dc = null;

        String name = tag.getName();

        if (METACLASS_TAGS.contains(name)) {
            metaClass = tag.getAttributeValue("metaClass");
        }
        if (OPTIONS_DS_TAGS.contains(name)) {
            datasourceId = tag.getAttributeValue("optionsDatasource");
            dc = tag.getAttributeValue("optionsContainer");
        }
        if (DS_TAGS.contains(name)) {
            datasourceId = tag.getAttributeValue("datasource");
            dc = tag.getAttributeValue("dataContainer");
        }
        // A lookup tag nested in a tokenList reads the options attributes rather than the
        // tokenList's own datasource. The tokenList tag itself falls under DS_TAGS.
        if (isTokenListLookup(tag)) {
            datasourceId = tag.getAttributeValue("optionsDatasource");
            dc = tag.getAttributeValue("optionsContainer");
        }
        return new PropertySources(metaClass, datasourceId, dc);
    }

    private boolean isTokenListLookup(XmlTag tag) {
        if (!"lookup".equals(tag.getName())) {
            return false;
        }

        XmlTag parentTag = tag.getParentTag();
        if (parentTag != null && "tokenList".equals(parentTag.getName())) {
            return true;
        }
        return false;
    }

    /**
     * Null when the value does not belong to an attribute, and findPropertySources then returns no
     * sources.
     */
    @Nullable
    private String getAttributeName(XmlAttributeValue value) {
        PsiElement parent = value.getParent();
        if (parent instanceof XmlAttribute) {
            return ((XmlAttribute) parent).getName();
        }
        return null;
    }

    /**
     * Holds the entity sources found for one attribute. Any field may be null, and
     * getReferencesByElement decides which non-null one wins.
     */
    static class PropertySources {
        @Nullable
        public final String metaClass;
        @Nullable
        public final String datasourceId;
        @Nullable
        public final String dc;

        PropertySources(@Nullable String metaClass, @Nullable String datasourceId, String dc) {
            this.metaClass = metaClass;
            this.datasourceId = datasourceId;
            // The dc parameter is filled from a dataContainer or optionsContainer attribute.
            this.dc = dc;
        }
    }
}
