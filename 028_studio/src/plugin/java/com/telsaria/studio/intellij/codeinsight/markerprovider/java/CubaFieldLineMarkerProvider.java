/*
 * Adds gutter markers to field names in three kinds of classes: screen controllers, persistent or
 * embeddable entities, and Spring-annotated beans. For each identifier whose parent is a field,
 * collectMarkerFromField picks exactly one branch by the kind of the containing class, tested in
 * that order, so a class that matches several kinds only gets the first branch. Controller fields
 * that inject a screen element link to their XML descriptor tag. Injected services, configs and
 * beans get a marker whose tooltip and navigation come from a MarkerType. Entity columns backed by
 * an enum property point to the enum class.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.java;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.codeinsight.GoToMarkerType;
import com.telsaria.studio.intellij.codeinsight.ServiceMarkerType;
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker;
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.spring.SpringUtils;
import com.telsaria.studio.intellij.util.BeanUtil;
import com.telsaria.studio.intellij.util.ControllerUtil;
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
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

public class CubaFieldLineMarkerProvider extends CubaLineMarkerProvider {

    /**
     * One search object is shared by all controller fields to find the descriptor tag that a
     * field's component id refers to.
     */
    private WindowDescriptorElementSearch descriptorElementSearch = new WindowDescriptorElementSearch();
    /**
     * Supplies the tooltip and navigation handler for every service, config and bean marker, in
     * both the bean and controller branches.
     */
    private ServiceMarkerType serviceMarkerType = new ServiceMarkerType();

    @Override
    public void doCollectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<PsiElement>> result) {
        for (PsiElement element : elements) {
            // Only identifiers are matched, so the marker sits on the field's name token rather
            // than on the whole declaration.
            if (element instanceof PsiIdentifier) {
                PsiElement parent = element.getParent();
                if (parent instanceof PsiField) {
                    collectMarkerFromField(result, (PsiField) parent);
                }
            }
        }
    }

    /**
     * Dispatches one field to the branch that fits its containing class; each branch adds at most
     * one marker to the shared result.
     */
    private void collectMarkerFromField(Collection result, PsiField field) {
        PsiClass pc = field.getContainingClass();
        // A field with no containing class gets no marker.
        if (pc == null) {
            return;
        }

        WindowDescriptorService service = WindowDescriptorService.getInstance(field.getProject());

        // The order of these checks decides the branch, so a class that is both a controller and a
        // bean is treated only as a controller.
        if (CubaWindows.isScreenController(pc)) {
            collectMarkerFromControllerField(result, field, pc, service.findDescriptor(pc));
        } else if (MetadataUtil.isPersistentEntity(pc) || MetadataUtil.isEmbeddable(pc)) {
            collectMarkerFromEntityField(result, field, pc);
        } else if (SpringUtils.isAnnotatedAsBean(pc)) {
            collectMarkerFromBean(result, field, pc);
        }
    }

    /**
     * Marks a column field whose property is an enum, linking it to that enum class; every
     * mismatch below returns quietly without a marker.
     */
    private void collectMarkerFromEntityField(Collection result, PsiField field, PsiClass pc) {
        PsiModifierList modifierList = field.getModifierList();
        if (modifierList == null || modifierList.hasModifierProperty(PsiModifier.STATIC) || !MetadataUtil.hasAnnotation(field, "javax.persistence.Column")) {
            return;
        }
        // The property resolved for the field name must be a method, because its return type
        // supplies the enum class; a field-backed property gets no marker.
        PsiMember actualProperty = MetadataUtil.getActualProperty(pc, field.getName());
        if (!(actualProperty instanceof PsiMethod)) {
            return;
        }

        PsiType returnType = ((PsiMethod) actualProperty).getReturnType();
        PsiClass actualReturnType = PsiUtil.resolveClassInClassTypeOnly(returnType);
        // The return type must be an enum and must also inherit EnumClass, which is what lets
        // getEnumClassType supply the id type checked next.
        if (actualReturnType == null ||
                !actualReturnType.isEnum() ||
                !MetadataUtil.isDeepInheritor(actualReturnType, "com.telsaria.chile.core.datatypes.impl.EnumClass", true)) {
            return;
        }

        PsiType idType = MetadataUtil.getEnumClassType(actualReturnType);
        // The stored field type must equal the enum's id type. For example, a String column whose
        // getter returns an enum with String ids passes, but an Integer column for that enum does
        // not.
        if (idType == null || !field.getType().equals(idType)) {
            return;
        }

        String name = actualReturnType.getName();
        String fqn = actualReturnType.getQualifiedName();

        String label;
        // The label is the simple name plus the package. For example, name "Status" and fqn
        // "a.b.Status" give "Status (a.b)"; a blank fqn leaves just "Status".
        if (StringUtils.isBlank(fqn)) {
            label = name;
        } else {
            label = String.format("%s (%s)", name, fqn.replace("." + name, ""));
        }

        result.add(SimpleLineMarker.create(
                field.getNameIdentifier(),
                actualReturnType,
                AllIcons.Nodes.Enum,
                label));
    }

    /**
     * Bean fields only get a marker for these four injectable kinds; a null or any other kind from
     * BeanUtil adds nothing.
     */
    private void collectMarkerFromBean(Collection result, PsiField field, PsiClass pc) {
        InjectableObject.Type objectType = BeanUtil.getInjectableType(pc, field);
        if (objectType == InjectableObject.Type.INFRASTRUCTURE
                || objectType == InjectableObject.Type.CONFIG
                || objectType == InjectableObject.Type.SERVICE
                || objectType == InjectableObject.Type.PROJECT_BEANS
        ) {
            result.add(createFieldMarker(field, objectType, serviceMarkerType));
        }
    }

    /**
     * Handles controller fields. xmlFile is the controller's descriptor, or null when none was
     * found, in which case element-linked fields get no marker.
     */
    private void collectMarkerFromControllerField(Collection result,
                                                  PsiField field,
                                                  PsiClass pc,
                                                  @Nullable XmlFile xmlFile) {
        InjectableObject.Type objectType = ControllerUtil.getInjectableType(field);

        // These kinds name an element in the descriptor, so their marker needs the matching XML
        // tag as its target.
        if (objectType == InjectableObject.Type.ACTION
                || objectType == InjectableObject.Type.DATASOURCE
                || objectType == InjectableObject.Type.COMPONENT
                || objectType == InjectableObject.Type.DATA_CONTAINER
                || objectType == InjectableObject.Type.DATA_LOADER) {

            if (!CubaWindows.isScreenController(pc)) {
                return;
            }

            XmlTag correspondingTag = null;

            String componentId = ControllerUtil.getComponentId(field);

            // Without a component id there is nothing to match against the descriptor, so no
            // marker is made.
            if (componentId == null) {
                return;
            }

            if (xmlFile != null) {
                correspondingTag = descriptorElementSearch.findReferencedElement(componentId, objectType, xmlFile);
            }

            // The marker appears only when both a descriptor exists and it contains an element
            // with this id for this kind.
            if (correspondingTag != null) {
                result.add(createFieldMarker(field, correspondingTag, objectType));
            }
        } else if (objectType == InjectableObject.Type.SERVICE
                || objectType == InjectableObject.Type.INFRASTRUCTURE
                || objectType == InjectableObject.Type.CONFIG
                || objectType == InjectableObject.Type.PROJECT_BEANS
                || objectType == InjectableObject.Type.SCREEN_API) {
            // Unlike the bean branch, controllers also mark SCREEN_API fields.
            result.add(createFieldMarker(field, objectType, serviceMarkerType));
        } else if (objectType == null) {
            PsiAnnotation windowParamAnnotation = AnnotationUtil.findAnnotation(field, "com.telsaria.cuba.gui.WindowParam");
            if (windowParamAnnotation != null) {
                result.add(createFieldMarker(field, InjectableObject.Type.WINDOW_PARAM, new GoToMarkerType()));
            }
        }
    }

    private LineMarkerInfo createFieldMarker(PsiField field, XmlTag correspondingTag, InjectableObject.Type type) {
        PsiIdentifier identifier = field.getNameIdentifier();
        // The entities are escaped, so the tooltip shows literal markup such as <button id="ok">.
        String tooltip = String.format("&lt;%s id=&quot;%s&quot;&gt;",
                correspondingTag.getName(), correspondingTag.getAttributeValue("id"));
        return SimpleLineMarker.create(identifier, correspondingTag, type.getGutterIcon(), tooltip);
    }

    /**
     * Builds a marker whose tooltip and navigation come from markerType, not from a concrete
     * target element.
     */
    private LineMarkerInfo createFieldMarker(PsiField field, InjectableObject.Type type, MarkerType markerType) {
        PsiIdentifier identifier = field.getNameIdentifier();
        Icon icon = type.getGutterIcon();
        PsiClass aClass = PsiTypesUtil.getPsiClass(field.getType());
        // A field typed as DataContext shows the DATASOURCE icon whatever kind it was classified
        // as.
        if (aClass != null && "com.telsaria.cuba.gui.model.DataContext".equals(aClass.getQualifiedName())) {
            icon = InjectableObject.Type.DATASOURCE.getGutterIcon();
        }
        return new LineMarkerInfo<>(
                identifier,
                identifier.getTextRange(),
                icon,
                11,
                markerType.getTooltip(),
                markerType.getNavigationHandler(),
                GutterIconRenderer.Alignment.RIGHT);
    }
}
