/*
 * Puts gutter icons for an event framework into the editor: on calls that publish events, on
 * methods that receive global events, and on event classes. Clicking an icon opens a usages popup
 * of receivers, senders or all usages. A slower pass marks Subscribe-annotated screen methods and
 * links each one to the component, action, data container or data loader with the matching id in
 * the screen's window descriptor. The click handlers live in the companion object and share one
 * usages cap.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.uast

import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker
import com.telsaria.studio.intellij.codeinsight.events.EventClassFilter
import com.telsaria.studio.intellij.codeinsight.events.EventsPsiUtils
import com.telsaria.studio.intellij.codeinsight.events.ReceiverFilter
import com.telsaria.studio.intellij.codeinsight.events.SenderFilter
import com.telsaria.studio.intellij.codeinsight.events.ShowEventUsagesAction
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider
import com.telsaria.studio.intellij.generator.ui.InjectableObject
import com.telsaria.studio.intellij.generator.ui.Target
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiUtilBase
import com.intellij.ui.awt.RelativePoint
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UClassLiteralExpression
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.findContaining
import org.jetbrains.uast.getParentOfType
import org.jetbrains.uast.getUParentForIdentifier
import org.jetbrains.uast.getUastContext
import org.jetbrains.uast.toUElement
import java.awt.event.MouseEvent

/**
 * The base provider calls the fast and slow hooks below, and every marker here sits on the left of
 * the gutter.
 */
class CubaEventsLineMarkerProvider : CubaLineMarkerProvider() {

    /**
     * Checks a publish call, then a global receiver method, then an event class, and returns the
     * first match, so an element that fits several cases gets only the first marker.
     */
    override fun doGetLineMarkerInfo(psiElement: PsiElement): LineMarkerInfo<*>? {
        // Yields null unless the element maps to a call expression, which sends control on to the
        // method and class checks.
        val methodCall = psiElement.toUElement(UCallExpression::class.java)
        if (methodCall != null && EventsPsiUtils.isEventsPublish(methodCall)) {
            val methodIdentifier = methodCall.methodIdentifier
            if (methodIdentifier != null) {
                // The marker is anchored to the called method's name rather than the whole call.
                // If that name has no source element, no return happens and the later checks still
                // run.
                methodIdentifier.sourcePsi?.let { icon ->
                    return LineMarkerInfo(icon,
                                          icon.textRange,
                                          CubaIcons.SENDER_ICON,
                                          { PmResourceBundle.message("CubaEventsLineMarker.tooltip.receiver") },
                                          { e, el -> showEventReceivers(e, el) },
                                          GutterIconRenderer.Alignment.LEFT) { PmResourceBundle.message("CubaEventsLineMarker.tooltip.receiver") }
                }
            }
        }

        // Matches only when the element is the name identifier of a method, so each receiver
        // method gets one marker, not one per inner element.
        val parentMethod = (psiElement.getUParentForIdentifier() as? UMethod)
        // A receiver's icon shows its senders when clicked, so its tooltip uses the senders
        // message.
        if (parentMethod != null && EventsPsiUtils.isGlobalEventsReceiver(parentMethod.javaPsi)) {
            parentMethod.uastAnchor
                    ?.sourcePsi
                    ?.let { icon ->
                        return LineMarkerInfo(icon,
                                              icon.textRange,
                                              CubaIcons.RECEIVER_ICON,
                                              { PmResourceBundle.message("CubaEventsLineMarker.tooltip.senders") },
                                              { e, el -> showEventSenders(e, el) },
                                              GutterIconRenderer.Alignment.LEFT) { PmResourceBundle.message("CubaEventsLineMarker.tooltip.senders") }
                    }
        }

        // Same identifier rule as for methods, so the icon sits on the class name only.
        val parentClass = psiElement.getUParentForIdentifier() as? UClass
        if (parentClass != null && EventsPsiUtils.isEventClass(parentClass.javaPsi)) {
            parentClass.uastAnchor
                    ?.sourcePsi
                    ?.let { icon ->
                        return LineMarkerInfo(icon,
                                              icon.textRange,
                                              CubaIcons.EVENT_ICON,
                                              { PmResourceBundle.message("CubaEventsLineMarker.tooltip.usages") },
                                              { e, el -> showEventUsages(e, el) },
                                              GutterIconRenderer.Alignment.LEFT) { PmResourceBundle.message("CubaEventsLineMarker.tooltip.usages") }
                    }
        }

        return null
    }

    /**
     * One search object is reused for every method in this batch.
     */
    override fun doCollectSlowLineMarkers(elements: MutableList<out PsiElement>, result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        val search = WindowDescriptorElementSearch()

        // Many elements can share a parent method, so the methods are deduplicated before
        // resolving to avoid duplicate markers.
        elements.asSequence()
                .map {
                    it.getUParentForIdentifier()
                }
                .filterIsInstance<UMethod>()
                .distinct()
                .forEach {
                    val psiMethod = it.javaPsi
                    // Methods with no anchor element have no place to show an icon and are
                    // skipped.
                    val methodNamePsiElement = it.uastAnchor?.sourcePsi ?: return@forEach

                    val subscribeAnnotation = it.findAnnotation("com.telsaria.cuba.gui.screen.Subscribe")
                    if (subscribeAnnotation == null)
                        return@forEach

                    // The strict lookup finds the enclosing class, and its descriptor is required,
                    // so methods outside a screen with a window descriptor get no marker.
                    val psiClazz = it.getParentOfType<UClass>(UClass::class.java, true)?.javaPsi ?: return@forEach
                    val windowDescriptor = WindowDescriptorService.getInstance(it.getUastContext().project).findDescriptor(psiClazz)
                            ?: return@forEach

                    val componentId = EventsPsiUtils.getComponentId(psiMethod) ?: return@forEach

                    // The subscription target picks the descriptor element type to search, and a
                    // target with no icon gets no marker.
                    val target = EventsPsiUtils.getSubscriptionTarget(psiMethod) ?: return@forEach
                    val icon = target.icon ?: return@forEach

                    // For COMPONENT an action with the same id is tried when no component matches;
                    // any other target is skipped, as is any id that cannot be found.
                    val targetElement = when(target) {
                        Target.COMPONENT -> search.findReferencedElement(componentId, InjectableObject.Type.COMPONENT, windowDescriptor)
                                ?: search.findReferencedElement(componentId, InjectableObject.Type.ACTION, windowDescriptor)
                        Target.DATA_CONTAINER -> search.findReferencedElement(componentId, InjectableObject.Type.DATA_CONTAINER, windowDescriptor)
                        Target.DATA_LOADER -> search.findReferencedElement(componentId, InjectableObject.Type.DATA_LOADER, windowDescriptor)
                        else -> return@forEach
                    } ?: return@forEach

                    // Entities keep the tag readable in the HTML tooltip: a localName of button
                    // and id okBtn render as <button id="okBtn">.
                    val tooltip = "&lt;%s id=&quot;%s&quot;&gt;".format(targetElement.localName, componentId)
                    result.add(SimpleLineMarker.create(methodNamePsiElement, targetElement, icon, tooltip))
                }
    }

    companion object {
        /**
         * Upper bound on usages passed to every find-usages popup started here.
         */
        private const val MAX_USAGES = 100

        /**
         * Finds usages of the class that contains the clicked element. The Events class lookup
         * only acts as a guard: when that class cannot be resolved in the project, nothing is
         * shown.
         */
        fun showEventUsages(e: MouseEvent, psiElement: PsiElement) {
            val uc = psiElement.findContaining(UClass::class.java)
            val pc = uc?.javaPsi ?: return
            val project = psiElement.project
            JavaPsiFacade.getInstance(project)
                    .findClass("com.telsaria.cuba.core.global.Events", GlobalSearchScope.allScope(project))
                    ?: return

            val action = ShowEventUsagesAction(EventClassFilter())
            action.startFindUsages(pc, RelativePoint(e), PsiUtilBase.findEditor(psiElement), MAX_USAGES)
        }

        /**
         * Resolves the event type handled by the clicked method, then lists usages of that type
         * kept by a filter built from the known publish methods.
         */
        fun showEventSenders(e: MouseEvent, psiElement: PsiElement) {
            val methodCall = psiElement.findContaining(UMethod::class.java) ?: return
            val project = psiElement.project
            val eventSenders = collectPublishMethods(project)

            // With no publisher methods on the classpath the filter could match nothing, so no
            // popup is shown.
            if (eventSenders.isEmpty()) {
                return
            }

            // A method with parameters takes its event type from the first parameter's declared
            // class. If that type is not a resolvable class, the handler returns.
            val methods = if (methodCall.uastParameters.isNotEmpty()) {
                val eventPc = (methodCall.uastParameters[0].type as? PsiClassType)?.resolve() ?: return
                eventPc.navigationElement
            } else {
                val eventListenerAnnotation = methodCall.findAnnotation("org.springframework.context.event.EventListener")
                val potentialElements = if (eventListenerAnnotation != null) {
                    // Without parameters, the EventListener value attribute is tried before
                    // classes and the first that resolves wins. Values that are not a single class
                    // literal give nothing.
                    sequenceOf("value", "classes")
                            .map {
                                val expression = eventListenerAnnotation.findAttributeValue(it) as? UClassLiteralExpression
                                (expression?.type as? PsiClassType)?.resolve()?.navigationElement
                            }
                            .filterNotNull()
                            .firstOrNull()
                } else null
                potentialElements
            } ?: return

            // The gathered methods are spread into the vararg filter.
            val action = ShowEventUsagesAction(SenderFilter(*eventSenders))
            action.startFindUsages(methods, RelativePoint(e), PsiUtilBase.findEditor(psiElement), MAX_USAGES)
        }

        /**
         * Gathers methods with the given names from each publisher class. A class that is not
         * found in the project scope adds nothing.
         */
        private fun collectPublishMethods(project: Project): Array<PsiMethod> {
            val eventSenders = mutableListOf<PsiMethod>()

            val psiFacade = JavaPsiFacade.getInstance(project)
            val allScope = GlobalSearchScope.allScope(project)
            eventSenders.addAll(findPublishMethods("com.telsaria.cuba.core.global.Events", "publish", psiFacade, allScope))
            eventSenders.addAll(findPublishMethods("com.telsaria.bali.events.EventHub", "publish", psiFacade, allScope))
            eventSenders.addAll(findPublishMethods("com.telsaria.cuba.web.gui.components.WebAbstractComponent", "publish", psiFacade, allScope))
            eventSenders.addAll(findPublishMethods("com.telsaria.cuba.gui.screen.UiControllerUtils", "fireEvent", psiFacade, allScope))
            eventSenders.addAll(findPublishMethods("com.telsaria.cuba.gui.screen.Screen", "fireEvent", psiFacade, allScope))
            eventSenders.addAll(findPublishMethods("com.telsaria.cuba.gui.screen.ScreenFragment", "fireEvent", psiFacade, allScope))
            eventSenders.addAll(findPublishMethods("com.telsaria.cuba.core.global.Events", "publish", psiFacade, allScope))

            return eventSenders.toTypedArray()
        }

        private fun findPublishMethods(eventPublisherClass: String, methodName: String, javaPsiFacade: JavaPsiFacade, scope: GlobalSearchScope): Array<PsiMethod> {
            val pc = javaPsiFacade.findClass(eventPublisherClass, scope) ?: return PsiMethod.EMPTY_ARRAY
            // Passing false leaves out inherited methods, but every overload with the name is
            // returned.
            return pc.findMethodsByName(methodName, false) ?: PsiMethod.EMPTY_ARRAY
        }

        /**
         * Looks through the call's arguments for the first whose type resolves to an event class
         * and shows that class's receivers. The break limits a click to one popup.
         */
        fun showEventReceivers(e: MouseEvent, psiElement: PsiElement) {
            val methodCall = psiElement.findContaining(UCallExpression::class.java)
                    ?: return
            for (param in methodCall.valueArguments) {
                // Arguments whose type cannot be determined are skipped rather than ending the
                // search.
                val t = param.expressionType ?: continue
                val pc = EventsPsiUtils.getClass(t)
                if (pc != null && EventsPsiUtils.isEventClass(pc)) {
                    val action = ShowEventUsagesAction(ReceiverFilter())
                    action.startFindUsages(pc, RelativePoint(e), PsiUtilBase.findEditor(psiElement), MAX_USAGES)
                    break
                }
            }
        }
    }
}
