/*
 * Adds gutter icons in the Java editor for screen controller classes, their injected fields and
 * handler methods, and for entity and Spring bean fields, each linking to a descriptor tag or
 * related declaration. collectSlowLineMarkers looks only at identifiers and routes each by its
 * parent declaration to the field, class or method collector. The field collector picks
 * controller, entity or bean handling depending on whether a controller descriptor is found and
 * what the class is. Method markers appear only when a handler-shaped method is named by at least
 * one tag in the controller's descriptor, found through the shared searches held in fields. Every
 * marker is built in the slow pass, and getLineMarkerInfo contributes none.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.generator.ui.InjectableObject.Type;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.spring.SpringUtils;
import com.telsaria.studio.intellij.util.BeanUtil;
import com.telsaria.studio.intellij.util.ControllerUtil;
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.codeInsight.daemon.impl.MarkerType;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.psi.util.PsiUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaLineMarkerProvider implements LineMarkerProvider {

    /**
     * The searches are created once per provider and reused on every pass; each is built with its
     * own key ("invoke", "linkInvoke", "generator") or as the timer search, and is handed to
     * exactly one marker type below.
     */
    private MatchingTagsSearch buttonActionInvokeSearch = MatchingTagsSearch.createElementActionInvokeSearch("invoke");
    private MatchingTagsSearch fieldActionLinkInvokeSearch = MatchingTagsSearch.createElementActionInvokeSearch("linkInvoke");

    private MatchingTagsSearch generatorInvokeSearch = MatchingTagsSearch.createElementActionInvokeSearch("generator");
    private MatchingTagsSearch onTimerInvokeSearch = MatchingTagsSearch.createOnTimerSearch();

    private WindowDescriptorElementSearch descriptorElementSearch = new WindowDescriptorElementSearch();

    private XmlDescriptorMarkerType xmlDescriptorMarkerType = new XmlDescriptorMarkerType();
    private ServiceMarkerType serviceMarkerType = new ServiceMarkerType();
    /**
     * Each marker type pairs a key string with one search, so a method's marker can find the tags
     * that reference it by name.
     */
    private MatchingDescriptorTagMarkerType invokingMethodMarkerType =
            new MatchingDescriptorTagMarkerType("BUTTON_ACTION_INVOKE", buttonActionInvokeSearch);

    private MatchingDescriptorTagMarkerType invokingMethodMarkerTypeForField =
            new MatchingDescriptorTagMarkerType("FIELD_ACTION_LINK_INVOKE", fieldActionLinkInvokeSearch);

    private MatchingDescriptorTagMarkerType generatorMethodMarkerType =
            new MatchingDescriptorTagMarkerType("FIELD_ACTION_GENERATOR", generatorInvokeSearch);

    private MatchingDescriptorTagMarkerType onTimerMethodMarkerType =
            new MatchingDescriptorTagMarkerType("TIMER_INVOKE", onTimerInvokeSearch);

    /**
     * The markers here need descriptor lookups, so this fast per-element pass returns null and all
     * work happens in collectSlowLineMarkers.
     */
    @Nullable
    @Override
    public LineMarkerInfo getLineMarkerInfo(@NotNull PsiElement element) {
        return null;
    }

    @Override
    public void collectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<?>> result) {
        for (PsiElement element : elements) {
            // Only identifiers are handled, so each declaration is marked once, on its name,
            // rather than on every element inside it.
            if(!(element instanceof PsiIdentifier)){
                continue;
            }

            PsiElement parent = element.getParent();
            if(parent instanceof PsiField){
                collectMarkerFromField(result, (PsiField)parent);
            }
            // Type parameters are also PsiClass instances; excluding them keeps a generic
            // parameter such as T from being checked as a controller class.
            if(parent instanceof PsiClass && !(parent instanceof PsiTypeParameter)){
                collectMarkerFromClass(result, (PsiClass)parent);
            }
            if(parent instanceof PsiMethod){
                collectMarkerFromMethod(result, (PsiMethod)parent);
            }
        }
    }

    /**
     * Asks the marker type for descriptor tags whose reference matches the method name and adds a
     * marker only when at least one tag exists, so a handler-shaped method that no XML references
     * gets no icon.
     */
    private void collectMarkerFromMethod(Collection result, PsiMethod psiMethod, XmlFile controllerDescriptor,
                                         MatchingDescriptorTagMarkerType markerType) {
        List<XmlTag> xmlTags = markerType.findInvokingElements(psiMethod.getName(), controllerDescriptor);

        if(!xmlTags.isEmpty()) {
            LineMarkerInfo lineMarker = createInvokerMarker(psiMethod, markerType);
            if (lineMarker != null) {
                result.add(lineMarker);
            }
        }
    }

    private void collectMarkerFromMethod(Collection result, PsiMethod psiMethod) {
        // The flags come from the method alone, before any descriptor lookup, so most methods
        // return early and cheaply. A method can satisfy several flags and then gets one marker
        // per matching kind; an invoker is checked against both the button-action and the
        // field-link searches, so it can get two markers.
        boolean isInvoker = CubaWindows.isCompliantAsInvokeHandler(psiMethod)
                || CubaWindows.isCompliantAsFieldLinkInvokeHandler(psiMethod)
                || CubaWindows.isCompliantAsColumnLinkInvokeHandler(psiMethod);

        boolean isOnTimer = CubaWindows.isCompliantAsOnTimerHandler(psiMethod);

        boolean isGenerator = CubaWindows.isCompliantAsColumnGeneratorHandler(psiMethod)
                || CubaWindows.isCompliantAsFieldGeneratorHandler(psiMethod);

        if(!isInvoker && !isOnTimer && !isGenerator) {
            return;
        }

        PsiClass psiClass = psiMethod.getContainingClass();

        if(!CubaWindows.isScreenController(psiClass)){
            return;
        }

        // The descriptor is resolved once and shared by all the searches below; with no descriptor
        // no tag can reference the method.
        WindowDescriptorService descriptorService = WindowDescriptorService.getInstance(psiClass.getProject());
        XmlFile controllerDescriptor = descriptorService.findDescriptor(psiClass);

        if(controllerDescriptor == null){
            return;
        }

        if(isInvoker){
            collectMarkerFromMethod(result, psiMethod, controllerDescriptor, invokingMethodMarkerType);
            collectMarkerFromMethod(result, psiMethod, controllerDescriptor, invokingMethodMarkerTypeForField);
        }
        if(isOnTimer){
            collectMarkerFromMethod(result, psiMethod, controllerDescriptor, onTimerMethodMarkerType);
        }
        if(isGenerator){
            collectMarkerFromMethod(result, psiMethod, controllerDescriptor, generatorMethodMarkerType);
        }
    }

    /**
     * Anchors the marker on the method's name identifier; a method without one yields null, which
     * the caller skips instead of adding.
     */
    @Nullable
    private LineMarkerInfo createInvokerMarker(PsiMethod psiMethod, MarkerType markerType) {
        PsiIdentifier methodIdentifier = psiMethod.getNameIdentifier();

        if(methodIdentifier == null) {
            return null;
        }
        return new LineMarkerInfo<>(methodIdentifier, methodIdentifier.getTextRange(),
                AllIcons.Actions.Undo, 11, markerType.getTooltip(),
                markerType.getNavigationHandler(), GutterIconRenderer.Alignment.RIGHT);
    }

    /**
     * Order decides the kind: a class with a descriptor is handled as a controller even if it is
     * also an entity or bean, and the entity check runs before the Spring bean check.
     */
    private void collectMarkerFromField(Collection result, PsiField psiField) {
        PsiClass psiClass = psiField.getContainingClass();

        if(psiClass == null)
            return;

        WindowDescriptorService descriptorService = WindowDescriptorService.getInstance(psiField.getProject());
        XmlFile controllerDescriptor = descriptorService.findDescriptor(psiClass);

        if(controllerDescriptor != null) {
            collectMarkerFromControllerField(result, psiField, psiClass, controllerDescriptor);
        }else if(MetadataUtil.isPersistentEntity(psiClass) || MetadataUtil.isEmbeddable(psiClass)){
            collectMarkerFromEntityField(result, psiField, psiClass);
        }else if(SpringUtils.isAnnotatedAsBean(psiClass)){
            collectMarkerFromBean(result, psiField, psiClass);
        }
    }

    private void collectMarkerFromEntityField(Collection result, PsiField psiField, PsiClass psiClass) {
        PsiModifierList modifierList = psiField.getModifierList();
        if(modifierList == null || modifierList.hasModifierProperty(PsiModifier.STATIC)){
            return;
        }
        //check @Column
        if(!MetadataUtil.hasAnnotation(psiField, "javax.persistence.Column")){
            return;
        }
        //check enum
        PsiMember property = MetadataUtil.getActualProperty(psiClass, psiField.getName());
        // The property must resolve to a method, since its return type names the enum; a property
        // with no getter gets no marker.
        if(property == null || !(property instanceof PsiMethod)){
            return;
        }
        PsiType returnType = ((PsiMethod)property).getReturnType();
        PsiClass propertyClass = PsiUtil.resolveClassInClassTypeOnly(returnType);
        if (propertyClass == null || !propertyClass.isEnum()
                || !MetadataUtil.isDeepInheritor(propertyClass, "com.telsaria.chile.core.datatypes.impl.EnumClass", true)) {
            return;
        }
        //check enum value
        PsiType enumType = MetadataUtil.getEnumClassType(propertyClass);
        if(enumType == null){
            return;
        }
        if(psiField.getType().equals(enumType)) {
            String enumName = propertyClass.getName();
            String enumFqn = propertyClass.getQualifiedName();

            String tooltip;
            // The tooltip shows the simple name followed by the package; for example name Status
            // and qualified name com.example.model.Status give "Status (com.example.model)". A
            // blank qualified name leaves just the simple name.
            if(StringUtils.isBlank(enumFqn)){
                tooltip = enumName;
            }else{
                tooltip = String.format("%s (%s)",
                        enumName,
                        enumFqn.replace("." + enumName, ""));
            }

            result.add(SimpleLineMarker.create(psiField.getNameIdentifier(), propertyClass, AllIcons.Nodes.Enum, tooltip));
        }
    }

    /**
     * In a bean, only infrastructure, config, service and project-bean injections get the service
     * marker; any other injection kind, or none, is left unmarked.
     */
    private void collectMarkerFromBean(Collection result, PsiField psiField, PsiClass psiClass) {
        Type fieldType = BeanUtil.getInjectableType(psiClass, psiField);

        if(fieldType == Type.INFRASTRUCTURE
                || fieldType == Type.CONFIG
                || fieldType == Type.SERVICE
                || fieldType == Type.PROJECT_BEANS){
            result.add(createFieldMarker(psiField, fieldType, serviceMarkerType));
        }
    }

    /**
     * UI-side injections are marked only when a descriptor tag with the field's component id
     * exists, and the icon links to that tag; service-like injections get the service marker
     * without touching the descriptor; fields with no injectable type are marked only when
     * annotated WindowParam.
     */
    private void collectMarkerFromControllerField(Collection result, PsiField psiField, PsiClass psiClass, XmlFile controllerDescriptor) {
        Type fieldType = ControllerUtil.getInjectableType(psiField);

        if(fieldType == Type.ACTION
                || fieldType == Type.DATASOURCE
                || fieldType == Type.COMPONENT
                || fieldType == Type.DATA_CONTAINER
                || fieldType == Type.DATA_LOADER) {
            if (!CubaWindows.isScreenController(psiClass)) {
                return;
            }

            // Without a component id there is nothing to match against tag ids, so no marker is
            // added.
            String componentId = ControllerUtil.getComponentId(psiField);
            if(componentId == null){
                return;
            }

            XmlTag fieldXmlTag = descriptorElementSearch.findReferencedElement(componentId, fieldType, controllerDescriptor);
            if (fieldXmlTag != null) {
                result.add(createFieldMarker(psiField, fieldXmlTag, fieldType));
            }
        }else if(fieldType == Type.SERVICE
                || fieldType == Type.INFRASTRUCTURE
                || fieldType == Type.CONFIG
                || fieldType == Type.SCREEN_API){
            result.add(createFieldMarker(psiField, fieldType, serviceMarkerType));
        }else if(fieldType == null){
            PsiAnnotation paramAnnotation = AnnotationUtil.findAnnotation(psiField, "com.telsaria.cuba.gui.WindowParam");
            if(paramAnnotation != null){
                result.add(createFieldMarker(psiField, Type.WINDOW_PARAM, new GoToMarkerType()));
            }
        }
    }

    private void collectMarkerFromClass(Collection result, PsiClass psiClass) {
        if(!CubaWindows.isScreenController(psiClass) || ControllerUtil.isSystemControllerClass(psiClass)){
            return;
        }
        WindowDescriptorService descriptorService = WindowDescriptorService.getInstance(psiClass.getProject());
        XmlFile descriptor = descriptorService.findDescriptor(psiClass);

        // A descriptor file without a root tag gets no class marker, so the icon only appears when
        // there is XML to navigate to.
        if(descriptor != null && descriptor.getRootTag() != null) {
            result.add(createClassMarker(psiClass));
        }
    }

    private LineMarkerInfo createFieldMarker(PsiField psiField, XmlTag fieldXmlTag, Type componentType) {
        PsiIdentifier psiIdentifier = psiField.getNameIdentifier();

        // Written with HTML entities so the tag shows literally in the tooltip; a button tag with
        // id okBtn reads as <button id="okBtn">.
        String tooltip = String.format("&lt;%s id=&quot;%s&quot;&gt;", fieldXmlTag.getName(), fieldXmlTag.getAttributeValue("id"));
        return SimpleLineMarker.create(psiIdentifier, fieldXmlTag, componentType.getGutterIcon(), tooltip);
    }

    private LineMarkerInfo createFieldMarker(PsiField psiField, Type componentType, MarkerType markerType) {
        // Falls back to the whole field when it has no name identifier, so the marker still gets
        // an element and text range.
        PsiElement element = psiField.getNameIdentifier() != null ? psiField.getNameIdentifier() : psiField;

        Icon icon = componentType.getGutterIcon();
        PsiClass psiClass = PsiTypesUtil.getPsiClass(psiField.getType());
        // A field of type DataContext shows the datasource icon instead of the icon of its
        // injectable type.
        if(psiClass != null
                && "com.telsaria.cuba.gui.model.DataContext".equals(psiClass.getQualifiedName())){
            icon = Type.DATASOURCE.getGutterIcon();
        }

        return new LineMarkerInfo<>(element, element.getTextRange(),
                icon, 11, markerType.getTooltip(),
                markerType.getNavigationHandler(), GutterIconRenderer.Alignment.RIGHT);
    }

    /**
     * The class marker always uses the XML file icon with the tooltip and navigation of the shared
     * descriptor marker type.
     */
    private LineMarkerInfo createClassMarker(PsiClass psiClass) {
        PsiElement element = psiClass.getNameIdentifier() != null ? psiClass.getNameIdentifier() : psiClass;

        MarkerType markerType = xmlDescriptorMarkerType;
        return new LineMarkerInfo<>(element, element.getTextRange(),
                AllIcons.FileTypes.Xml, 11, markerType.getTooltip(),
                markerType.getNavigationHandler(), GutterIconRenderer.Alignment.RIGHT);
    }
}
