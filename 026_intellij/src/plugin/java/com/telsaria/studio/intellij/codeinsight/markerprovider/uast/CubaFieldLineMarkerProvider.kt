/*
 * Puts gutter markers on fields of screen controllers, composite components, persistent or
 * embeddable entities and Spring beans, working through UAST so that Java and Kotlin fields are
 * handled the same way. Each field found by doCollectSlowLineMarkers goes to
 * collectMarkerFromField, which picks one handler by the kind of its owning class. Controller
 * fields link to the matching element of the screen's XML descriptor or get a service marker,
 * entity enum columns link to their enum class, and bean fields get a service marker. The
 * marker-type and search objects are created once per provider and reused for every field.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.uast

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.codeinsight.GoToMarkerType
import com.telsaria.studio.intellij.codeinsight.ServiceMarkerType
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider
import com.telsaria.studio.intellij.generator.ui.InjectableObject
import com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.*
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
import com.intellij.psi.PsiField
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifierListOwner
import com.intellij.psi.util.PsiTypesUtil
import com.intellij.psi.util.PsiUtil
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import org.apache.commons.lang3.StringUtils
import org.jetbrains.uast.UField
import org.jetbrains.uast.getContainingUClass
import org.jetbrains.uast.getUParentForIdentifier

class CubaFieldLineMarkerProvider : CubaLineMarkerProvider() {

    private val descriptorElementSearch = WindowDescriptorElementSearch()
    private val serviceMarkerType = ServiceMarkerType()

    /**
     * Only identifiers whose UAST parent is a UField backed by a real PsiField are kept, and
     * distinct() drops repeats, so each such field is handled once per pass.
     */
    override fun doCollectSlowLineMarkers(elements: MutableList<out PsiElement>,
                                          result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        elements.asSequence()
                .map { getUParentForIdentifier(it) }
                .filterIsInstance<UField>()
                .filter { it.javaPsi is PsiField }
                .distinct()
                .forEach { collectMarkerFromField(result, it) }
    }

    /**
     * The else-if chain is ordered, so a class that is a controller never reaches the entity or
     * bean branches. The descriptor is looked up for controllers and may be null.
     */
    private fun collectMarkerFromField(result: MutableCollection<in LineMarkerInfo<PsiElement>>, field: UField) {
        val ownerClass = field.getContainingUClass()?.javaPsi ?: return
        val descriptor = WindowDescriptorService.getInstance(ownerClass.project)
        // Classes annotated with CompositeDescriptor are treated like screen controllers.
        if (CubaWindows.isScreenController(ownerClass)
                || ownerClass.getAnnotation("com.telsaria.cuba.web.gui.components.CompositeDescriptor") != null) {
            collectMarkerFromControllerField(result, field, ownerClass, descriptor.findDescriptor(ownerClass))
        } else if (MetadataUtil.isPersistentEntity(ownerClass)
                || MetadataUtil.isEmbeddable(ownerClass)) {
            collectMarkerFromEntityField(result, field, ownerClass)
        } else if (SpringUtils.isAnnotatedAsBean(ownerClass)) {
            collectMarkerFromBean(result, field, ownerClass)
        }
    }

    private fun collectMarkerFromEntityField(result: MutableCollection<in LineMarkerInfo<PsiElement>>,
                                             field: UField, ownerClass: PsiClass) {
        if (field.isStatic || field.findAnnotation("javax.persistence.Column") == null) {
            return
        }
        // The property must resolve to a method; if it resolves to anything else, the cast yields
        // null and no marker is made.
        val method = MetadataUtil.getActualProperty(ownerClass, field.name) as? PsiMethod
                ?: return
        val resolveClassInClassTypeOnly = PsiUtil.resolveClassInClassTypeOnly(method.returnType)
                ?: return
        val enumClass = (resolveClassInClassTypeOnly as? PsiClass)?.takeIf {
            it.isEnum && MetadataUtil.isDeepInheritor(it, "com.telsaria.chile.core.datatypes.impl.EnumClass", true)
        } ?: return
        val enumClassType = MetadataUtil.getEnumClassType(enumClass) ?: return
        if ((field.javaPsi as PsiField).type != enumClassType) return
        val nameIdentifier = enumClass.name ?: return
        // For an enum named Status in com.example.Status the title is "Status (com.example)". If
        // the qualified name is blank, only the simple name is shown.
        val markerTitle = if (StringUtils.isBlank(enumClass.qualifiedName)) nameIdentifier
                        else String.format("%s (%s)", nameIdentifier,
                                enumClass.qualifiedName?.replace(".$nameIdentifier", ""))
        // The marker sits on the field's anchor, normally its name. A field without source PSI
        // gets no marker.
        val anchor = field.uastAnchor?.sourcePsi ?: return
        result.add(SimpleLineMarker.create(anchor, enumClass, AllIcons.Nodes.Enum, markerTitle))
    }

    /**
     * Only INFRASTRUCTURE, CONFIG, SERVICE and PROJECT_BEANS fields get a marker. Every other
     * type, including null, is ignored.
     */
    private fun collectMarkerFromBean(result: MutableCollection<in LineMarkerInfo<PsiElement>>,
                                      field: UField, ownerClass: PsiClass) {
        val injectableType = BeanUtil.getInjectableType(ownerClass, field.javaPsi as PsiField)
        when (injectableType) {
            INFRASTRUCTURE,
            CONFIG,
            SERVICE,
            PROJECT_BEANS -> {
                createFieldMarker(field, injectableType, serviceMarkerType)?.let { result.add(it) }
            }
            else -> {
            }
        }

    }

    /**
     * Used only for fields annotated with WindowParam.
     */
    private val goToMarkerType = GoToMarkerType()

    /**
     * View-element fields need a descriptor. When it is null, or the id is not found in it, those
     * fields get no marker.
     */
    private fun collectMarkerFromControllerField(result: MutableCollection<in LineMarkerInfo<PsiElement>>,
                                                 uField: UField, ownerClass: PsiClass, descriptor: XmlFile?) {
        val injectableType = ControllerUtil.getInjectableType(uField.javaPsi as PsiField)
        when (injectableType) {
            INFRASTRUCTURE,
            CONFIG,
            SERVICE,
            PROJECT_BEANS,
            SCREEN_API -> {
                // SCREEN_API fields get a service marker here as well, unlike in
                // collectMarkerFromBean.
                createFieldMarker(uField, injectableType, serviceMarkerType)?.let { result.add(it) }
            }

            ACTION, DATASOURCE, COMPONENT, DATA_CONTAINER, DATA_LOADER, TIMER, FACET -> {
                if (!CubaWindows.isScreenController(ownerClass)
                        && ownerClass.getAnnotation("com.telsaria.cuba.web.gui.components.CompositeDescriptor") == null) {
                    return
                }
                // Without a component id there is nothing to look up in the XML, so no marker is
                // made.
                val componentId = ControllerUtil.getComponentId(uField.javaPsi as PsiField)
                        ?: return
                // Finds the descriptor tag whose id and element kind match the field, and that tag
                // becomes the navigation target.
                val markerTarget = descriptor?.let { descriptorElementSearch.findReferencedElement(componentId, injectableType, it) }
                if (markerTarget != null) {
                    createFieldMarker(uField, markerTarget, injectableType)?.let { result.add(it) }
                }
            }

            // Fields that ControllerUtil cannot classify get a marker only if they carry
            // WindowParam. That marker uses the WINDOW_PARAM icon and the go-to marker type.
            null -> {
                if (AnnotationUtil.findAnnotation(uField.javaPsi as PsiModifierListOwner,
                                "com.telsaria.cuba.gui.WindowParam") != null) {

                    createFieldMarker(uField, WINDOW_PARAM, goToMarkerType)?.let { result.add(it) }
                }
            }

            else -> {
            }
        }
    }

    /**
     * The title is HTML-escaped markup showing the XML tag, e.g. &lt;button id=&quot;ok&quot;&gt;.
     * A tag without an id shows "null".
     */
    private fun createFieldMarker(field: UField, xmlTag: XmlTag, type: InjectableObject.Type): LineMarkerInfo<PsiElement>?
            = field.uastAnchor?.sourcePsi?.let { sourcePsi ->
                return SimpleLineMarker.create(sourcePsi, xmlTag, type.gutterIcon,
                        String.format("&lt;%s id=&quot;%s&quot;&gt;", xmlTag.name, xmlTag.getAttributeValue("id")))
            }

    /**
     * The tooltip and navigation handler come from markerType. The icon comes from the injectable
     * type, except for DataContext fields.
     */
    private fun createFieldMarker(field: UField, type: InjectableObject.Type, markerType: MarkerType): LineMarkerInfo<PsiElement>?
            = field.uastAnchor?.sourcePsi?.let { sourcePsi ->
                var gutterIcon = type.gutterIcon
                // getPsiClass returns null for primitive or unresolved types, and in that case the
                // type's own icon is kept.
                var psiClass = PsiTypesUtil.getPsiClass((field.javaPsi as PsiField).type)
                // data context fields are shown with the datasource icon
                if (psiClass != null && "com.telsaria.cuba.gui.model.DataContext" == psiClass.qualifiedName){
                    gutterIcon = InjectableObject.Type.DATASOURCE.gutterIcon
                }
                // The trailing lambda supplies the marker's accessible name by running the tooltip
                // function on the anchor.
                return LineMarkerInfo(
                        sourcePsi, sourcePsi.textRange,
                        gutterIcon,
                        markerType.tooltip,
                        markerType.navigationHandler,
                        GutterIconRenderer.Alignment.LEFT
                ) { markerType.tooltip.`fun`(sourcePsi) }
            }
}
