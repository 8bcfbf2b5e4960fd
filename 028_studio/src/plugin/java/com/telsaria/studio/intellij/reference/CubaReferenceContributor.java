/*
 * Registers reference providers with the platform registrar, pairing each provider with a pattern
 * over XML attribute values or .properties values. registerReferenceProviders stores the registrar
 * in a field first, because every register call reads that field. The patterns come in four kinds:
 * any attribute value, the value of an attribute with a given name, the same name narrowed by
 * WindowDescriptorCondition, and the value of a property entry. Many attribute names carry several
 * providers, so a single value can be offered to more than one provider, and each provider decides
 * for itself whether to add references.
 */
package com.telsaria.studio.intellij.reference;

import com.telsaria.studio.intellij.pattern.WindowDescriptorCondition;
import com.telsaria.studio.intellij.reference.provider.ActionTypeReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.AppPropertyReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.CompositeComponentIdReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.ConfigurationFileReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.EntityClassReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.FileIncludeReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.IncludeExcludeNameReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.IncludeMessagesPackReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.MenuReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.ScreenAliasReferenceProvider;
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
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.patterns.XmlAttributeValuePattern;
import com.intellij.patterns.XmlPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;

import org.jetbrains.annotations.NotNull;

public class CubaReferenceContributor extends PsiReferenceContributor {
    /**
     * Holds the registrar from the latest registerReferenceProviders call; it stays null until
     * that call runs.
     */
    private PsiReferenceRegistrar registrar;

    @Override
    public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
        // Must be assigned before any register call below, since register reads this field.
        this.registrar = registrar;

        // java
        registerEntityListenerLiteralReference();

        // xml (common)
        register(attributeValuePattern("icon"), new IconReferenceProvider());
        // The bare xmlAttributeValue pattern matches every attribute value in any XML file, so
        // this provider is offered all of them and must do its own filtering.
        register(XmlPatterns.xmlAttributeValue(), new FileIncludeReferenceProvider());
        // Several providers share this plain "id" pattern here and below (composite component,
        // table column, field group, component id and the menu screen alias), so one id value is
        // offered to each of them.
        register(attributeValuePattern("id"), new CompositeComponentIdReferenceProvider());

        // screen xml
        register(attributeValuePattern("view"), new DataObjectViewReferenceProvider());
        // This is another catch-all over attribute values, like the file include provider above.
        register(XmlPatterns.xmlAttributeValue(), new MessageXmlReferenceProvider());
        register(attributeValuePattern("id"), new TableColumnReferenceProvider());
        register(attributeValuePattern("id"), new FieldGroupFieldReferenceProvider());
        // FieldGroupFieldReferenceProvider is registered for both "id" and "property", with a
        // separate instance for each.
        register(attributeValuePattern("property"), new FieldGroupFieldReferenceProvider());
        // "property" gets three providers on the unrestricted pattern and two more on the
        // window-restricted pattern below, so a value that also passes WindowDescriptorCondition
        // is offered to all five.
        register(attributeValuePattern("property"), new FormFieldReferenceProvider());
        register(attributeValuePattern("id"), new ComponentIdReferenceProvider());
        register(attributeValuePattern("property"), new DataGridPropertyReferenceProvider());
        register(attributeValuePattern("name"), new PivotTableNameReferenceProvider());
        register(attributeValuePattern("invoke"), new InvokeReferenceProvider());
        // The same provider class serves "invoke" and "linkInvoke" through two separate instances.
        register(attributeValuePattern("linkInvoke"), new InvokeReferenceProvider());
        register(attributeValuePattern("generator"), new GeneratorReferenceProvider());
        register(attributeValuePattern("onTimer"), new OnTimerReferenceProvider());

        //screen window
        register(attributeValuePattern("focusComponent"), new DescriptorTagReferenceProvider());
        register(attributeValuePattern("lookupComponent"), new DescriptorTagReferenceProvider());
        // DataObjectReferenceProvider is configured by DataObjectType: DATASOURCE for datasource
        // and optionsDatasource, DATA_CONTAINER for dataContainer and optionsContainer.
        register(windowTagAttribute("datasource"), new DataObjectReferenceProvider(DataObjectReferenceProvider.DataObjectType.DATASOURCE));
        register(windowTagAttribute("optionsDatasource"), new DataObjectReferenceProvider(DataObjectReferenceProvider.DataObjectType.DATASOURCE));
        register(windowTagAttribute("dataContainer"), new DataObjectReferenceProvider(DataObjectReferenceProvider.DataObjectType.DATA_CONTAINER));
        register(windowTagAttribute("dataLoader"), new DataLoaderReferenceProvider());
        register(windowTagAttribute("optionsContainer"), new DataObjectReferenceProvider(DataObjectReferenceProvider.DataObjectType.DATA_CONTAINER));
        register(windowTagAttribute("property"), new NestedDataObjectsPropertyReferenceProvider());
        register(windowTagAttribute("expand"), new ExpandedTagReferenceProvider());
        register(windowTagAttribute("metaClass"), new ComponentMetaClassReferenceProvider());
        // ScreenAliasReferenceProvider is registered four times. Only lookupScreen requires
        // WindowDescriptorCondition; screen, linkScreen and the menu id below match in any XML
        // file.
        register(windowTagAttribute("lookupScreen"), new ScreenAliasReferenceProvider());
        register(attributeValuePattern("screen"), new ScreenAliasReferenceProvider());
        register(attributeValuePattern("linkScreen"), new ScreenAliasReferenceProvider());
        // FieldPropertyReferenceProvider covers both property and captionProperty, and "property"
        // also carries the nested data objects provider above.
        register(windowTagAttribute("property"), new FieldPropertyReferenceProvider());
        register(windowTagAttribute("captionProperty"), new FieldPropertyReferenceProvider());
        register(windowTagAttribute("action"), new ActionReferenceProvider());
        // "applyTo" and "for" resolve through the same list component provider class.
        register(windowTagAttribute("applyTo"), new ListComponentReferenceProvider());
        register(windowTagAttribute("for"), new ListComponentReferenceProvider());
        register(windowTagAttribute("optionsEnum"), new EnumReferenceProvider());
        register(windowTagAttribute("hierarchyProperty"), new ComponentsHierarchyPropertyReferenceProvider());
        register(windowTagAttribute("type"), new ActionTypeReferenceProvider());

        // view.xml
        register(attributeValuePattern("view"), new ViewPropertyViewReferenceProvider());
        register(attributeValuePattern("extends"), new ViewExtendsViewReferenceProvider());
        // "entity" is shared with RestQueryEntityReferenceProvider below.
        register(attributeValuePattern("entity"), new ViewEntityReferenceProvider());
        // "name" is the most shared attribute: pivot table, view property, view, the three rest
        // service providers and include/exclude make seven providers on it.
        register(attributeValuePattern("name"), new ViewPropertyNameReferenceProvider());
        register(attributeValuePattern("name"), new ViewNameReferenceProvider());

        // restService
        register(attributeValuePattern("entity"), new RestQueryEntityReferenceProvider());
        register(attributeValuePattern("view"), new RestQueryViewReferenceProvider());
        register(attributeValuePattern("name"), new RestServiceNameReferenceProvider());
        register(attributeValuePattern("name"), new RestServiceMethodNameReferenceProvider());
        register(attributeValuePattern("name"), new RestServiceMethodParamNameReferenceProvider());

        // menu
        register(attributeValuePattern("id"), new ScreenAliasReferenceProvider());
        register(attributeValuePattern("insertBefore"), new MenuReferenceProvider());
        register(attributeValuePattern("insertAfter"), new MenuReferenceProvider());
        register(attributeValuePattern("bean"), new BeanReferenceProvider());
        register(attributeValuePattern("beanMethod"), new BeanMethodReferenceProvider());
        // "class" carries three providers: bean class here, plus entity class and validator class
        // below.
        register(attributeValuePattern("class"), new BeanClassReferenceProvider());

        // project
        register(attributeValuePattern("name"), new IncludeExcludeNameReferenceProvider());
        // propertyValuePattern targets values in .properties files, and three providers share it.
        register(propertyValuePattern(), new IncludeMessagesPackReferenceProvider());

        register(propertyValuePattern(), new ConfigurationFileReferenceProvider());

        // AppPropertyReferenceProvider is registered twice, once for every XML attribute value and
        // once for every property value.
        register(XmlPatterns.xmlAttributeValue(), new AppPropertyReferenceProvider());
        register(propertyValuePattern(), new AppPropertyReferenceProvider());

        register(attributeValuePattern("class"), new EntityClassReferenceProvider());

        // Validators
        register(attributeValuePattern("class"), new ValidatorClassReferenceProvider());
    }

    private void registerEntityListenerLiteralReference() {
    }

    /**
     * Matches a PropertyValueImpl only when its direct parent is a Property, that is, the value
     * part of a key/value entry.
     */
    private PsiElementPattern.Capture<PropertyValueImpl> propertyValuePattern() {
        return PlatformPatterns.psiElement(PropertyValueImpl.class).withParent(Property.class);
    }

    /**
     * Matches the value of an attribute with exactly this name in any XML file, whatever its tag.
     */
    private XmlAttributeValuePattern attributeValuePattern(String attributeName) {
        return XmlPatterns.xmlAttributeValue(XmlPatterns.xmlAttribute(attributeName));
    }

    /**
     * Uses the same name match and also requires WindowDescriptorCondition on the attribute value,
     * so these providers are not offered that attribute when the condition fails.
     */
    private XmlAttributeValuePattern windowTagAttribute(String attrName) {
        return XmlPatterns.xmlAttributeValue(XmlPatterns.xmlAttribute(attrName)).with(new WindowDescriptorCondition());
    }

    /**
     * Delegates to the stored registrar, so it depends on registerReferenceProviders having set
     * the field first.
     */
    private void register(ElementPattern<? extends PsiElement> elementPattern, PsiReferenceProvider referenceProvider) {
        registrar.registerReferenceProvider(elementPattern, referenceProvider);
    }
}
