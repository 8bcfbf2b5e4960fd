/*
 * Registers every reference provider for the plugin's XML attribute values and properties-file
 * values, so references and completion show up in those files. Most registrations match an XML
 * attribute value by attribute name alone. windowTagAttribute adds the WindowDescriptorCondition
 * check to the name match. A few registrations match every XML attribute value, and
 * properties-file values are matched through propertyValuePattern. Many attribute names are bound
 * to several providers, and the same provider class is often bound to several attribute names.
 */
package com.telsaria.studio.intellij.reference;

import com.telsaria.studio.intellij.pattern.WindowDescriptorCondition;
import com.telsaria.studio.intellij.reference.provider.ActionTypeReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.AppPropertyReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.ColumnGeneratorReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.CompositeComponentIdReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.ConfigurationFileReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.EntityClassReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.FileIncludeReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.IncludeExcludeNameReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.IncludeMessagesPackReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.MenuReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.ScreenAliasReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.ScreenPropertyReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.ValidatorClassReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.menu.BeanClassReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.menu.BeanMethodReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.menu.BeanReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.rest.RestQueryEntityReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.rest.RestQueryViewReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.rest.RestServiceMethodNameReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.rest.RestServiceMethodParamNameReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.rest.RestServiceNameReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.ActionReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.ComponentIdReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.ComponentMetaClassReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.ComponentsHierarchyPropertyReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.DataGridPropertyReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.DataLoaderReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.DataObjectReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.DataObjectViewReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.DescriptorTagReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.EnumReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.ExpandedTagReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.FieldGroupFieldReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.FieldPropertyReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.FormFieldReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.GeneratorReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.IconReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.InvokeReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.ListComponentReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.MessageXmlReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.NestedDataObjectsPropertyReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.OnTimerReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.PivotTableNameReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.TableColumnReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.view.ViewEntityReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.view.ViewExtendsViewReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.view.ViewNameReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.view.ViewPropertyNameReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.view.ViewPropertyViewReferenceProvider;
import com.intellij.lang.properties.psi.Property;
import com.intellij.lang.properties.psi.impl.PropertyValueImpl;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.patterns.XmlAttributeValuePattern;
import com.intellij.patterns.XmlPatterns;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;

import org.jetbrains.annotations.NotNull;

/**
 * Stateless: it only wires patterns to new provider instances, and all of that work happens in
 * registerReferenceProviders.
 */
public class CubaReferenceContributor extends PsiReferenceContributor {

    /**
     * Every call builds a new provider object, even when the same provider class appears earlier,
     * so no provider instance is shared between patterns.
     */
    @Override
    public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
        // Common
        registrar.registerReferenceProvider(attributeValuePattern("icon"), new IconReferenceProvider());
        // This pattern has no attribute-name filter, so FileIncludeReferenceProvider is consulted
        // for every XML attribute value in any file.
        registrar.registerReferenceProvider(XmlPatterns.xmlAttributeValue(), new FileIncludeReferenceProvider());

        // Screen
        registrar.registerReferenceProvider(attributeValuePattern("id"), new ColumnGeneratorReferenceProvider());
        // Attributes named "id" also reach ColumnGeneratorReferenceProvider,
        // TableColumnReferenceProvider, FieldGroupFieldReferenceProvider,
        // ComponentIdReferenceProvider and, in the menu group, ScreenAliasReferenceProvider. None
        // of these patterns restricts the tag or file.
        registrar.registerReferenceProvider(attributeValuePattern("id"), new CompositeComponentIdReferenceProvider());
        // "view" is also matched by ViewPropertyViewReferenceProvider and
        // RestQueryViewReferenceProvider below, all without further pattern restriction.
        registrar.registerReferenceProvider(attributeValuePattern("view"), new DataObjectViewReferenceProvider());
        // Like the file-include provider, MessageXmlReferenceProvider receives every XML attribute
        // value, whatever the attribute name.
        registrar.registerReferenceProvider(XmlPatterns.xmlAttributeValue(), new MessageXmlReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("id"), new TableColumnReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("id"), new FieldGroupFieldReferenceProvider());
        // FieldGroupFieldReferenceProvider is registered for both "id" and "property".
        // FormFieldReferenceProvider and DataGridPropertyReferenceProvider share the unrestricted
        // "property" pattern, while two more "property" providers further down add the window
        // condition.
        registrar.registerReferenceProvider(attributeValuePattern("property"), new FieldGroupFieldReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("property"), new FormFieldReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("id"), new ComponentIdReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("property"), new DataGridPropertyReferenceProvider());
        // "name" is the most shared attribute. It also reaches two view providers, three REST
        // providers and IncludeExcludeNameReferenceProvider, all through the same name-only
        // pattern.
        registrar.registerReferenceProvider(attributeValuePattern("name"), new PivotTableNameReferenceProvider());
        // Screen methods
        registrar.registerReferenceProvider(attributeValuePattern("invoke"), new InvokeReferenceProvider());
        // "invoke" and "linkInvoke" use the same provider class, each with its own instance.
        registrar.registerReferenceProvider(attributeValuePattern("linkInvoke"), new InvokeReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("generator"), new GeneratorReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("onTimer"), new OnTimerReferenceProvider());
        // DescriptorTagReferenceProvider takes a tag name in its constructor. "focusComponent" and
        // "lookupComponent" pass "window", and "onComponentValueChanged" passes "refresh".
        registrar.registerReferenceProvider(attributeValuePattern("focusComponent"), new DescriptorTagReferenceProvider("window"));
        registrar.registerReferenceProvider(attributeValuePattern("lookupComponent"), new DescriptorTagReferenceProvider("window"));
        registrar.registerReferenceProvider(attributeValuePattern("onComponentValueChanged"), new DescriptorTagReferenceProvider("refresh"));
        // Screen attributes
        registrar.registerReferenceProvider(windowTagAttribute("datasource"), new DataObjectReferenceProvider(DataObjectReferenceProvider.DataObjectType.DATASOURCE, false));
        registrar.registerReferenceProvider(windowTagAttribute("optionsDatasource"), new DataObjectReferenceProvider(DataObjectReferenceProvider.DataObjectType.DATASOURCE, true));
        registrar.registerReferenceProvider(windowTagAttribute("dataContainer"), new DataObjectReferenceProvider(DataObjectReferenceProvider.DataObjectType.DATA_CONTAINER, false));
        registrar.registerReferenceProvider(windowTagAttribute("onContainerItemChanged"), new DataObjectReferenceProvider(DataObjectReferenceProvider.DataObjectType.DATA_CONTAINER, false));
        // "dataLoader" and "loader" both map to DataLoaderReferenceProvider.
        registrar.registerReferenceProvider(windowTagAttribute("dataLoader"), new DataLoaderReferenceProvider());
        registrar.registerReferenceProvider(windowTagAttribute("loader"), new DataLoaderReferenceProvider());
        registrar.registerReferenceProvider(windowTagAttribute("optionsContainer"), new DataObjectReferenceProvider(DataObjectReferenceProvider.DataObjectType.DATA_CONTAINER, true));
        // A window-restricted "property" value gets both this provider and
        // FieldPropertyReferenceProvider, plus the three unrestricted "property" providers
        // registered above.
        registrar.registerReferenceProvider(windowTagAttribute("property"), new NestedDataObjectsPropertyReferenceProvider());
        registrar.registerReferenceProvider(windowTagAttribute("expand"), new ExpandedTagReferenceProvider());
        registrar.registerReferenceProvider(windowTagAttribute("metaClass"), new ComponentMetaClassReferenceProvider());
        // Only lookupScreen is window-restricted. screen and linkScreen below are unrestricted,
        // and the menu section registers ScreenAliasReferenceProvider again for "id".
        registrar.registerReferenceProvider(windowTagAttribute("lookupScreen"), new ScreenAliasReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("screen"), new ScreenAliasReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("linkScreen"), new ScreenAliasReferenceProvider());
        // FieldPropertyReferenceProvider also serves "captionProperty"; each registration gets its
        // own instance.
        registrar.registerReferenceProvider(windowTagAttribute("property"), new FieldPropertyReferenceProvider());
        registrar.registerReferenceProvider(windowTagAttribute("captionProperty"), new FieldPropertyReferenceProvider());
        registrar.registerReferenceProvider(windowTagAttribute("action"), new ActionReferenceProvider());
        // "applyTo" and "for" both go to ListComponentReferenceProvider.
        registrar.registerReferenceProvider(windowTagAttribute("applyTo"), new ListComponentReferenceProvider());
        registrar.registerReferenceProvider(windowTagAttribute("for"), new ListComponentReferenceProvider());
        registrar.registerReferenceProvider(windowTagAttribute("optionsEnum"), new EnumReferenceProvider());
        registrar.registerReferenceProvider(windowTagAttribute("hierarchyProperty"), new ComponentsHierarchyPropertyReferenceProvider());
        registrar.registerReferenceProvider(windowTagAttribute("type"), new ActionTypeReferenceProvider());

        // View
        registrar.registerReferenceProvider(attributeValuePattern("view"), new ViewPropertyViewReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("extends"), new ViewExtendsViewReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("entity"), new ViewEntityReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("name"), new ViewPropertyNameReferenceProvider());
        // Two different providers are bound to "name" here, next to the other "name" providers in
        // this method.
        registrar.registerReferenceProvider(attributeValuePattern("name"), new ViewNameReferenceProvider());

        // REST
        registrar.registerReferenceProvider(attributeValuePattern("entity"), new RestQueryEntityReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("view"), new RestQueryViewReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("name"), new RestServiceNameReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("name"), new RestServiceMethodNameReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("name"), new RestServiceMethodParamNameReferenceProvider());

        // Menu
        registrar.registerReferenceProvider(attributeValuePattern("id"), new ScreenAliasReferenceProvider());
        // "insertBefore" and "insertAfter" both map to MenuReferenceProvider.
        registrar.registerReferenceProvider(attributeValuePattern("insertBefore"), new MenuReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("insertAfter"), new MenuReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("bean"), new BeanReferenceProvider());
        registrar.registerReferenceProvider(attributeValuePattern("beanMethod"), new BeanMethodReferenceProvider());
        // "class" is also bound to EntityClassReferenceProvider and
        // ValidatorClassReferenceProvider below, so three providers see every "class" attribute
        // value.
        registrar.registerReferenceProvider(attributeValuePattern("class"), new BeanClassReferenceProvider());

        registrar.registerReferenceProvider(attributeValuePattern("name"), new IncludeExcludeNameReferenceProvider());
        // IncludeMessagesPackReferenceProvider and ConfigurationFileReferenceProvider share the
        // properties-value pattern, which matches only values whose parent is a Property.
        registrar.registerReferenceProvider(propertyValuePattern(), new IncludeMessagesPackReferenceProvider());
        registrar.registerReferenceProvider(propertyValuePattern(), new ConfigurationFileReferenceProvider());
        // AppPropertyReferenceProvider is registered twice: here for every XML attribute value,
        // and again below for properties-file values.
        registrar.registerReferenceProvider(XmlPatterns.xmlAttributeValue(), new AppPropertyReferenceProvider());

        // Properties
        registrar.registerReferenceProvider(propertyValuePattern(), new AppPropertyReferenceProvider());
        // ScreenPropertyReferenceProvider shares the properties-value pattern with three other
        // providers.
        registrar.registerReferenceProvider(propertyValuePattern(), new ScreenPropertyReferenceProvider());

        registrar.registerReferenceProvider(attributeValuePattern("class"), new EntityClassReferenceProvider());

        // Validators
        registrar.registerReferenceProvider(attributeValuePattern("class"), new ValidatorClassReferenceProvider());
    }

    private PsiElementPattern.Capture<PropertyValueImpl> propertyValuePattern() {
        // Matches a properties-file value element only when its direct parent is a Property.
        return PlatformPatterns.psiElement(PropertyValueImpl.class).withParent(Property.class);
    }

    private XmlAttributeValuePattern attributeValuePattern(String attrName) {
        // Matches by attribute name only, with no constraint on the enclosing tag, namespace or
        // file.
        return XmlPatterns.xmlAttributeValue(XmlPatterns.xmlAttribute(attrName));
    }

    private XmlAttributeValuePattern windowTagAttribute(String attrName) {
        // Same name match as attributeValuePattern, narrowed by the extra
        // WindowDescriptorCondition check.
        return XmlPatterns.xmlAttributeValue(XmlPatterns.xmlAttribute(attrName)).with(new WindowDescriptorCondition());
    }

}
