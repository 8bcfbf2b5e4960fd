/*
 * Resolves the value of a property or captionProperty attribute in screen XML to references along
 * an entity property path. findPropertySources reads the attribute name and the enclosing tag's
 * datasource, data container or metaClass attributes into a PropertySources holder.
 * getReferencesByElement turns the first available source into an entity class through the window
 * descriptor service or entity search, swaps in a replacing class when there is one, and hands it
 * to EntityPropertyPathReference.createArray. If no source is found or no class resolves, the
 * result is an empty array.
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
     * Shared holder with all three sources null; getReferencesByElement treats it as having no
     * source and returns no references.
     */
    public static final PropertySources NO_PROPERTY_SOURCES = new PropertySources(null, null, null);

    public static final Set<String> METACLASS_TAGS =
            new HashSet<>(Collections.singletonList("pickerField"));

    /**
     * Tags whose captionProperty is resolved against the options datasource or options container
     * instead of the main one.
     */
    public static final Set<String> OPTIONS_DS_TAGS = new HashSet<>(Arrays.asList("lookupField", "lookupPickerField", "optionsGroup", "twinColumn"));

    /**
     * pickerField is also in METACLASS_TAGS, so both its metaClass and its datasource or
     * dataContainer attributes are read. Because getReferencesByElement checks the datasource
     * first, metaClass only counts when neither of the others is set.
     */
    public static final Set<String> DS_TAGS = new HashSet<>(Arrays.asList("treechildren", "tokenList", "pickerField"));

    @NotNull
    @Override
    protected PsiReference[] getReferencesByElement(XmlAttributeValue element, XmlTag xmlTag, String unquotedValue) {
        PropertySources propertySources = findPropertySources(element);
        // All three are null for an unknown attribute, for a value with no containing tag, and for
        // a tag that names none of the source attributes.
        if (propertySources.datasourceId == null && propertySources.metaClass == null && propertySources.dc == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        XmlFile file = (XmlFile) element.getContainingFile();
        Project project = element.getProject();
        EntitySearch service = EntitySearch.getInstance(project);
        WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(project);

        // Sources are tried in the order datasource, data container, metaClass. For <pickerField
        // datasource="a" metaClass="b"> only "a" is looked up, and if it yields no class the
        // result is empty with no fallback to "b".
        PsiClass entityClass = null;
        if (propertySources.datasourceId != null) {
            entityClass = windowDescriptorService.getDatasourceEntityClass(file, propertySources.datasourceId);
        } else if (propertySources.dc != null) {
            entityClass = windowDescriptorService.getDataContainerEntityClass(file, propertySources.dc);
        } else if (propertySources.metaClass != null) {
            entityClass = service.find(propertySources.metaClass);
        }

        if (entityClass == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        // The class from findReplacingClass is preferred, so paths are checked against that
        // class's properties when one exists.
        PsiClass replacingClass = service.findReplacingClass(entityClass);
        if (replacingClass != null) {
            entityClass = replacingClass;
        }

        // The last flag is true only when the tag's local name is in
        // CubaWindows.OPTION_COMPONENT_TAGS.
        return EntityPropertyPathReference.createArray(entityClass, unquotedValue, element, false,
                CubaWindows.OPTION_COMPONENT_TAGS.contains(xmlTag.getLocalName()));
    }

    private PropertySources findPropertySources(XmlAttributeValue propertyAttrValue){
        XmlTag xmlTag = XmlHelper.getContainingTag(propertyAttrValue);
        if (xmlTag == null){
            return NO_PROPERTY_SOURCES;
        }

        // This is null when the value does not sit inside an XmlAttribute, and then neither name
        // matches and NO_PROPERTY_SOURCES is returned.
        String attributeName = getAttributeName(propertyAttrValue);

        if ("property".equals(attributeName)) {
            String datasourceId = xmlTag.getAttributeValue("datasource");
            String containerId = xmlTag.getAttributeValue("dataContainer");
            String metaClass = xmlTag.getAttributeValue("metaClass");

            return new PropertySources(metaClass, datasourceId, containerId);
        } else if ("captionProperty".equals(attributeName)) {
            return getCaptionPropertySources(xmlTag);
        } else {
            return NO_PROPERTY_SOURCES;
        }
    }

    private PropertySources getCaptionPropertySources(XmlTag xmlTag) {
        String tagName = xmlTag.getName();
        String datasourceId = null;
        String containerId = null;
        String metaClass = null;

        // The checks run in order and later ones overwrite earlier values; tags are matched on
        // getName, the full tag name.
        if (METACLASS_TAGS.contains(tagName)) {
            metaClass = xmlTag.getAttributeValue("metaClass");
        }
        if (OPTIONS_DS_TAGS.contains(tagName)) {
            datasourceId = xmlTag.getAttributeValue("optionsDatasource");
            containerId = xmlTag.getAttributeValue("optionsContainer");
        }
        if (DS_TAGS.contains(tagName)) {
            datasourceId = xmlTag.getAttributeValue("datasource");
            containerId = xmlTag.getAttributeValue("dataContainer");
        }
        // A lookup tag directly inside tokenList is in none of the sets, so only this check gives
        // it its options datasource and options container.
        if (isTokenListLookup(xmlTag)) {
            datasourceId = xmlTag.getAttributeValue("optionsDatasource");
            containerId = xmlTag.getAttributeValue("optionsContainer");
        }

        return new PropertySources(metaClass, datasourceId, containerId);
    }

    private boolean isTokenListLookup(XmlTag xmlTag) {
        if (!"lookup".equals(xmlTag.getName())){
            return false;
        }
        XmlTag parentTag = xmlTag.getParentTag();
        if (parentTag != null && "tokenList".equals(parentTag.getName())){
            return true;
        }
        return false;
    }

    @Nullable
    private String getAttributeName(XmlAttributeValue attributeValue) {
        String attrName = null;
        PsiElement parent = attributeValue.getParent();
        if (parent instanceof XmlAttribute) {
            XmlAttribute xmlAttribute = (XmlAttribute) parent;
            attrName = xmlAttribute.getName();
        }
        return attrName;
    }

    /**
     * Holds the nullable ids a property path can be resolved from; dc holds the data container id,
     * which is passed as the third constructor argument.
     */
    private static class PropertySources {
        private String metaClass;
        private String datasourceId;
        private String dc;

        private PropertySources(String metaClass, String datasourceId, String collectionDatasource) {
            this.metaClass = metaClass;
            this.datasourceId = datasourceId;
            this.dc = collectionDatasource;
        }
    }
}
