/*
 * Offers an editor intention on a screen descriptor XML tag that generates handler methods in the
 * controller classes bound to that descriptor. Both the availability check and invoke call
 * searchContext. It builds an ordered map from each controller to its candidates: install points
 * first, with a special path for "column" tags, then subscriptions to events the component type
 * declares. On invoke the component gets an id if needed. The wizard then offers one class's
 * candidates or all of them, and the chosen handlers are generated into the selected class.
 */
package com.telsaria.studio.intellij.intention

import com.telsaria.studio.backend.util.CubaXmlUtil
import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.action.handler.GenerateHandlerActionHandler
import com.telsaria.studio.intellij.action.handler.installpoint.InstallPointGenerator
import com.telsaria.studio.intellij.action.handler.subscription.SubscriptionsGenerator
import com.telsaria.studio.intellij.action.inject.DescriptorComponentInjectHelper
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary
import com.telsaria.studio.intellij.generator.ui.EventSubscriptionsScanner
import com.telsaria.studio.intellij.generator.ui.HandlerInfo
import com.telsaria.studio.intellij.generator.ui.InstallPointsScanner
import com.telsaria.studio.intellij.generator.ui.Subscription
import com.telsaria.studio.intellij.generator.ui.Target
import com.telsaria.studio.intellij.ui.codegeneration.HandlerGenerationWizard
import com.telsaria.studio.intellij.util.HandlersUtil
import com.intellij.codeInsight.intention.HighPriorityAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiModifier
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.ui.SizedIcon
import javax.swing.Icon

class GenerateHandlerForComponentIntention : DescriptorComponentIntentionBase(), HighPriorityAction {
    /**
     * Event icon scaled to 16x16 and returned from getIcon for every flag value.
     */
    val ICON = SizedIcon(CubaIcons.EVENT_ICON, 16, 16)

    override fun getFamilyName() = CubaResourceBundle.message("cuba.generateHandlerForComponent.text")

    override fun getText() = CubaResourceBundle.message("cuba.generateHandlerForComponent.text")

    override fun checkIsAvailable(project: Project, editor: Editor, file: PsiFile): Boolean {
        if (!super.checkIsAvailable(project, editor, file)) {
            return false
        }

        // The candidate search runs only after the base and platform checks pass, and the
        // intention shows only when some controller ends up with at least one candidate.
        if (!PlatformVersion.platform_7_0_plus(project)) {
            return false
        }

        return searchContext(project, editor, file) != null
    }

    private fun searchContext(project: Project, editor: Editor, file: PsiFile): IntentionContext? {
        // With no controllers there is no class to generate into, so the search stops before
        // looking at the tag.
        val controllers = DescriptorComponentInjectHelper.getControllers(file as XmlFile)

        if (controllers.isEmpty()) {
            return null
        }

        val tag = CubaXmlUtil.findTag(editor, file) ?: return null

        val componentPath = HandlersUtil.getComponentPath(tag)

        // Insertion order is kept. Install points are added before subscriptions, so a controller
        // with 2 free install points and 3 declared events ends up with a list of 5 whose first 2
        // are install points.
        val infos = LinkedHashMap<PsiClass, List<HandlerInfo>>().withDefault { emptyList<HandlerInfo>() }

        collectInstallPoints(project, controllers, file, tag, componentPath, infos)

        collectSubscriptions(project, controllers, file, tag, componentPath, infos)

        // An empty map means no controller received a candidate from either step, which makes the
        // intention unavailable.
        if (infos.isEmpty()) {
            return null
        } else {
            return IntentionContext(infos)
        }
    }

    private fun collectSubscriptions(project: Project
                                     , controllers: List<PsiClass>
                                     , file: XmlFile
                                     , tag: XmlTag
                                     , id: String?
                                     , infos: MutableMap<PsiClass, List<HandlerInfo>>) {
        val sCanner = EventSubscriptionsScanner.getInstance(project)
        val handlersUtil = HandlersUtil.getInstance(project)

        val componentType = handlersUtil.getComponentType(file, tag)

        if (componentType != null) {
            // Facet tags always target COMPONENT. Any other tag gets its target from its local
            // name through the component library.
            val target =
                if (DescriptorComponentInjectHelper.isFacetTag(tag)) Target.COMPONENT
                else HandlersUtil.getTarget(tag.localName, ComponentLibrary.getInstance(project))

            val eventTypes = sCanner.findAllDeclaredEvents(componentType)

            // One Subscription per declared event type, each sharing the same component path as id
            // and the same target.
            val candidates = eventTypes.map { Subscription(it, id, target) }

            if (candidates.isNotEmpty()) {
                for (c in controllers) {
                    // Only controllers with a subscriptions generator get candidates, and these
                    // are appended to any install points already stored for that controller
                    // instead of replacing them.
                    if (SubscriptionsGenerator.getInstance(c) != null) {
                        infos.put(c, infos.getOrElse(c) { listOf<HandlerInfo>() } + candidates)
                    }
                }
            }
        }
    }

    private fun collectInstallPoints(project: Project
                                    , controllers: List<PsiClass>
                                    , file: XmlFile
                                    , columnTag: XmlTag
                                    , columnId: String?
                                    , infos: MutableMap<PsiClass, List<HandlerInfo>>) {
        // For a column tag the install points come from the enclosing table instead, and the
        // general component scan below is skipped.
        if (columnTag.localName == "column") {
            collectColumnInstallPoints(project, controllers, file, columnId, columnTag, infos)
            return
        }

        val handlersUtil = HandlersUtil.getInstance(project)

        val componentType = handlersUtil.getComponentType(file, columnTag) ?: return

        val target: Target = HandlersUtil.getTarget(columnTag.localName, ComponentLibrary.getInstance(project))

        val iPScanner = InstallPointsScanner.getInstance(project)
        val installPoints = iPScanner.findInstallPoints(componentType, target, columnId)

        for (c in controllers) {
            if (InstallPointGenerator.getInstance(c) != null) {
                // Filtering is done per controller because removeOccupiedInstalls takes the
                // controller class. A controller left with nothing gets no entry from this step.
                val cleaned = iPScanner.removeOccupiedInstalls(c, installPoints)

                if (cleaned.isNotEmpty()) {
                    infos.put(c, infos.getOrElse(c) { listOf() } + cleaned)
                }
            }
        }
    }

    private fun collectColumnInstallPoints(project: Project
                                          , controllers: List<PsiClass>
                                          , file: XmlFile
                                          , columnId: String?
                                          , column: XmlTag
                                          , infos: MutableMap<PsiClass, List<HandlerInfo>>) {
        // A missing enclosing table, a table without a path or an unresolved table type ends
        // column collection without adding anything.
        val table = InstallPointsScanner.findTableTag(column) ?: return
        val tableId = HandlersUtil.getComponentPath(table) ?: return
        val componentType = HandlersUtil.getInstance(project).getComponentType(file, table) ?: return

        val iPScanner = InstallPointsScanner.getInstance(project)

        // The scan is keyed by both the table path and the column id, so install points are
        // specific to this column.
        val installPoints = iPScanner.scanColumnInstallPoints(componentType, tableId, columnId)

        if (installPoints.isEmpty()) {
            return
        }

        for (c in controllers) {
            if (InstallPointGenerator.getInstance(c) != null) {
                val cleaned = iPScanner.removeOccupiedInstalls(c, installPoints)

                if (cleaned.isNotEmpty()) {
                    infos.put(c, infos.getOrElse(c) { listOf() } + cleaned)
                }
            }
        }
    }

    override fun invoke(project: Project, editor: Editor, file: PsiFile) {
        val tag = CubaXmlUtil.findTag(editor, file) ?: return

        // The id must exist before searchContext runs, because the component path read from the
        // tag becomes part of each candidate. If it cannot be set, nothing is generated.
        if (!HandlersUtil.setComponentIdIfEmpty(tag)) {
            return
        }

        val context = searchContext(project, editor, file) ?: return

        val singleClass = context.getSingleClass()

        // With exactly one controller the wizard is fixed to that class and its list. Otherwise
        // the user picks the class in the dialog.
        val dialog =
                if (singleClass != null)
                    HandlerGenerationWizard(project, context.candidates[singleClass], singleClass)
                else
                    HandlerGenerationWizard(project, context.candidates)

        if (dialog.showAndGet()) {
            val pc = singleClass ?: dialog.selectedClass

            val classEditor = getClassEditor(project, pc) ?: return

            val handlerGenerator = GenerateHandlerActionHandler.getInstance(pc) ?: return

            // Protected modifiers are used only if the user asked for them and the target class is
            // not final.
            handlerGenerator.generate(project
                    , classEditor
                    , pc
                    , dialog.handlerInfos
                    , null
                    , dialog.isUseProtectedModifiers && !pc.hasModifierProperty(PsiModifier.FINAL)
                    , true)

        }
    }

    /**
     * Returning false keeps the call out of a write action, which lets invoke show the modal
     * wizard.
     */
    override fun startInWriteAction() = false

    override fun getIcon(flags: Int): Icon? = ICON

    private class IntentionContext(val candidates: Map<PsiClass, List<HandlerInfo>>) {
        /**
         * Yields the class only when the map has exactly one key. With two controllers holding
         * candidates it returns null, and the wizard lists both.
         */
        fun getSingleClass(): PsiClass? = if (candidates.size == 1) candidates.keys.iterator().next() else null
    }
}
