/*
 * Adds gutter markers to fields, choosing the kind of marker from the class that owns the field.
 * doCollectSlowLineMarkers turns each element into the UAST field it names and hands each field
 * once to collectMarkerFromField. That method sends screen controllers and composite components,
 * persistent or embeddable entities, and Spring beans to their own collectors. Each collector
 * works out what the field refers to and calls one of the two createFieldMarker overloads, which
 * anchor the marker on the field's source identifier and add nothing when that anchor is missing.
 * The search helper and marker types are kept as fields and reused on every call.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.uast

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.codeinsight.GoToMarkerType
import com.telsaria.studio.intellij.codeinsight.ServiceMarkerType
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider
import com.telsaria.studio.intellij.generator.ui.InjectableObject
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.telsaria.studio.intellij.spring.SpringUtils
import com.telsaria.studio.intellij.util.BeanUtil
import com.telsaria.studio.intellij.util.ControllerUtil
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch
import com.intellij.codeInsight.AnnotationUtil
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.impl.MarkerType
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.psi.util.PsiTypesUtil
import com.intellij.psi.util.PsiUtil
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import org.apache.commons.lang.StringUtils
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UField
import org.jetbrains.uast.getContainingUClass
import org.jetbrains.uast.getUParentForIdentifier

class CubaFieldLineMarkerProvider : CubaLineMarkerProvider() {

    private val descriptorElementSearch = WindowDescriptorElementSearch()
    private val serviceMarkerType = ServiceMarkerType()

    override fun doCollectSlowLineMarkers(elements: List<PsiElement>,
                                          result: MutableCollection<LineMarkerInfo<*>>) {
        // getUParentForIdentifier only gives a field when the element is that field's identifier,
        // so every other element is dropped by filterIsInstance. distinct stops a field from
        // getting two markers when several elements resolve to it.
        elements.asSequence()
                .map{ getUParentForIdentifier(it) }
                .filterIsInstance<UField>()
                .distinct()
                .forEach { collectMarkerFromField(result, it) }
    }

    private fun collectMarkerFromField(result: MutableCollection<LineMarkerInfo<*>>, field: UField) {
        // get PsiClass of UField
        val clazz: UClass = field.getContainingUClass() ?: return
        // The metadata, window and Spring helpers below all take the Java PsiClass rather than the
        // UAST class.
        val ownerClass = clazz.javaPsi
        val project = ownerClass.project
        val windowDescriptorService = WindowDescriptorService.getInstance(project)

        // The branches are tested in order, so a class that is both a screen controller and a bean
        // gets only controller markers. A class that matches no branch gets no markers.
        if (CubaWindows.isScreenController(ownerClass) || ownerClass.getAnnotation(
                        "com.telsaria.cuba.web.gui.components.CompositeDescriptor") != null) {
            // The descriptor may be null; the controller collector then still adds service and
            // window-param markers but no component markers.
            collectMarkerFromControllerField(result, field, ownerClass, windowDescriptorService.findDescriptor(ownerClass))
        } else if (MetadataUtil.isPersistentEntity(ownerClass) || MetadataUtil.isEmbeddable(ownerClass)) {
            collectMarkerFromEntityField(result, field, ownerClass)
        } else if (SpringUtils.isAnnotatedAsBean(ownerClass)) {
            collectMarkerFromBean(result, field, ownerClass)
        }
    }

    //line markers for enum typed fields (enum class short name and package)
    private fun collectMarkerFromEntityField(result: MutableCollection<LineMarkerInfo<*>>, field: UField,
                                             ownerClass: PsiClass) {
        // Only non-static fields carrying @Column are checked. The field name is resolved through
        // getActualProperty, and only a PsiMethod result has its return type examined.
        if (!field.isStatic && field.findAnnotation("javax.persistence.Column") != null) {
            MetadataUtil.getActualProperty(ownerClass, field.name)
                    ?.let {
                (it as? PsiMethod)?.let { method ->
                    PsiUtil.resolveClassInClassTypeOnly(method.returnType)?.let { clazz ->
                        clazz
                                .takeIf {
                                    // The return type must be an enum that also inherits
                                    // EnumClass; any other type ends the chain with no marker.
                                    it.isEnum && MetadataUtil.isDeepInheritor(it,
                                            "com.telsaria.chile.core.datatypes.impl.EnumClass", true)
                                }?.let {
                                    val enumClassType = MetadataUtil.getEnumClassType(it)
                                    if (enumClassType != null) {
                                        // The marker is added only when the field's declared type
                                        // equals the type that getEnumClassType reports for that
                                        // enum.
                                        if (field.psi.type == enumClassType) {
                                            val name = it.name ?: return
                                            // For an enum Status with qualified name
                                            // com.acme.Status the label is "Status (com.acme)";
                                            // with a blank qualified name it is just "Status".
                                            val qualifiedName = if (StringUtils.isBlank(it.qualifiedName))
                                                name
                                            else
                                                String.format("%s (%s)", name, it.qualifiedName!!.replace(
                                                        ".$name", ""))
                                            // The marker uses the enum icon and navigates to the
                                            // enum class itself.
                                            field.uastAnchor?.sourcePsi?.let { element ->
                                                result.add(SimpleLineMarker.create(element, it, AllIcons.Nodes.Enum, qualifiedName))
                                            }
                                        }
                                    }
                                }
                    }
                }
            }
        }
    }

    private fun collectMarkerFromBean(result: MutableCollection<LineMarkerInfo<*>>, field: UField, ownerClass: PsiClass) {
        BeanUtil.getInjectableType(ownerClass, field.psi)?.let {
            // The when has no else branch, so any other injectable type adds no marker to a bean
            // field.
            when (it) {
                InjectableObject.Type.SERVICE,
                InjectableObject.Type.INFRASTRUCTURE,
                InjectableObject.Type.CONFIG,
                InjectableObject.Type.PROJECT_BEANS ->
                    createFieldMarker(field, it, serviceMarkerType)?.let { result.add(it) }

            }
        }
    }

    /**
     * Used only for the WindowParam marker in the controller path.
     */
    private val goToMarkerType = GoToMarkerType()
    private fun collectMarkerFromControllerField(result: MutableCollection<LineMarkerInfo<*>>, uField: UField,
                                                 ownerClass: PsiClass,
                                                 descriptor: XmlFile?) {
        val field = uField.psi
        // determine the injectable type of the field
        val type = ControllerUtil.getInjectableType(field)
        if (type != null) {
            // Component-like types need a descriptor and a component id. The marker points at the
            // matching XML tag, and when no tag is found nothing is added.
            when (type) {
                InjectableObject.Type.ACTION,
                InjectableObject.Type.DATASOURCE,
                InjectableObject.Type.COMPONENT,
                InjectableObject.Type.DATA_CONTAINER,
                InjectableObject.Type.DATA_LOADER -> {
                    // only for screen controllers and composite components
                    if (CubaWindows.isScreenController(ownerClass) ||
                            ownerClass.getAnnotation("com.telsaria.cuba.web.gui.components.CompositeDescriptor") != null) {
                        // find the referenced element in the linked descriptor
                        ControllerUtil.getComponentId(field)?.let { componentId ->
                            (descriptor?.let { descriptorElementSearch.findReferencedElement(componentId, type, it) })
                                    ?.let { createFieldMarker(uField, it, type) }?.let { result.add(it) }
                        }
                    }
                }
                // These types get a service marker that does not depend on the descriptor, so they
                // still appear when no XML is linked.
                InjectableObject.Type.SERVICE,
                InjectableObject.Type.INFRASTRUCTURE,
                InjectableObject.Type.CONFIG,
                InjectableObject.Type.PROJECT_BEANS,
                InjectableObject.Type.SCREEN_API ->
                    createFieldMarker(uField, type, serviceMarkerType)?.let { result.add(it) }
            }
        }

        // field is annotated as WindowParam
        if (type == null &&
                AnnotationUtil.findAnnotation(field, "com.telsaria.cuba.gui.WindowParam") != null) {
            // The WindowParam check runs only when no injectable type was found, so a field gets
            // at most one marker from this method.
            createFieldMarker(uField, InjectableObject.Type.WINDOW_PARAM, goToMarkerType)?.let { result.add(it) }
        }
    }

    private fun createFieldMarker(field: UField, xmlTag: XmlTag, type: InjectableObject.Type): LineMarkerInfo<*>? {
        val anchorPsiElement = field.uastAnchor?.sourcePsi ?: return null
        // The tooltip is escaped HTML. A tag named button with id okBtn shows as <button
        // id="okBtn">, and a tag with no id attribute shows the text null.
        val tooltipText = "&lt;%s id=&quot;%s&quot;&gt;".format(xmlTag.name,
                xmlTag.getAttributeValue("id"))

        // The icon comes from the injectable type, and the marker leads to the XML tag.
        return SimpleLineMarker.create(anchorPsiElement, xmlTag, type.getGutterIcon(), tooltipText)
    }

    private fun createFieldMarker(field: UField, type: InjectableObject.Type, markerType: MarkerType): LineMarkerInfo<*>? {
        val anchorPsiElement = field.uastAnchor?.sourcePsi ?: return null
        var injectableType = type

        val psiClass = PsiTypesUtil.getPsiClass(field.psi.type)
        // A field whose type is DataContext always gets the DATASOURCE icon, whatever type the
        // caller passed. Only the icon changes; the tooltip and navigation still come from
        // markerType.
        if (psiClass != null && "com.telsaria.cuba.gui.model.DataContext" == psiClass.qualifiedName ) {
            injectableType = InjectableObject.Type.DATASOURCE
        }
        val icon = injectableType.getGutterIcon()
        // The marker covers the identifier's text range and draws the icon right-aligned. Its
        // tooltip and click handler both come from markerType.
        return LineMarkerInfo<PsiElement>(anchorPsiElement,
                anchorPsiElement.textRange,
                icon,
                11,
                markerType.getTooltip(),
                markerType.getNavigationHandler(), GutterIconRenderer.Alignment.RIGHT)
    }
}
