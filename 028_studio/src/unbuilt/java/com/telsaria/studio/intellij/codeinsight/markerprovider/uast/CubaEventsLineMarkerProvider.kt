/*
 * Adds gutter icons to event-related code and turns clicks on them into usage searches.
 * doGetLineMarkerInfo tests each element in a fixed order: publish call, then global receiver
 * method, then event class. It returns the first match, and each marker uses one of the
 * companion's show* handlers as its click action. Those handlers rebuild the UAST context from the
 * clicked PSI element, choose the element to search for, and start ShowEventUsagesAction with a
 * filter for that marker kind. doCollectSlowLineMarkers separately links @Subscribe screen methods
 * to the tag they subscribe to in the screen's XML descriptor.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.uast

import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker
import com.telsaria.studio.intellij.codeinsight.events.EventClassFilter
import com.telsaria.studio.intellij.codeinsight.events.EventsPsiUtils
import com.telsaria.studio.intellij.codeinsight.events.ReceiverFilter
import com.telsaria.studio.intellij.codeinsight.events.SenderFilter
import com.telsaria.studio.intellij.codeinsight.events.ShowEventUsagesAction
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider
import com.telsaria.studio.intellij.generator.ui.InjectableObject.Type
import com.telsaria.studio.intellij.generator.ui.Target
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch
import com.intellij.codeInsight.daemon.GutterIconNavigationHandler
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
import com.intellij.util.Function
import java.awt.event.MouseEvent
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UClassLiteralExpression
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.findContaining
import org.jetbrains.uast.getParentOfType
import org.jetbrains.uast.getUParentForIdentifier
import org.jetbrains.uast.toUElement

class CubaEventsLineMarkerProvider : CubaLineMarkerProvider() {

    companion object {
        /**
         * Limit passed to every startFindUsages call in the companion's handlers.
         */
        private const val MAX_USAGES = 100

        /**
         * Click handler for event-class markers. It searches usages of the enclosing class with
         * EventClassFilter, not usages of the clicked identifier, and returns quietly when no
         * UClass encloses the element.
         */
        private fun showEventUsages(e: MouseEvent, psiElement: PsiElement) {
            val containing = psiElement.findContaining(UClass::class.java) ?: return
            val project = psiElement.project
            val eventsClass = JavaPsiFacade.getInstance(project)
                    .findClass("com.telsaria.cuba.core.global.Events", GlobalSearchScope.allScope(project))

            // The Events class is looked up only as a presence check; when the project can't
            // resolve it, no search runs.
            if (eventsClass == null)
                return

            ShowEventUsagesAction(EventClassFilter())
                    .startFindUsages(containing.javaPsi, RelativePoint(e), PsiUtilBase.findEditor(psiElement), MAX_USAGES)
        }

        /**
         * Click handler for receiver markers. It works out which event class the enclosing method
         * handles, then searches for that class with a SenderFilter built from the collected
         * publish methods.
         */
        private fun showEventSenders(e: MouseEvent, psiElement: PsiElement) {
            val uMethod = psiElement.findContaining(UMethod::class.java) ?: return
            val project = psiElement.project

            val publishMethods = collectPublishMethods(project)
            // With no publish method resolvable in the project there is nothing for SenderFilter
            // to match, so the search is skipped.
            if (publishMethods.isEmpty())
                return

            // A method with parameters takes the event type from its first parameter, so
            // onEvent(OrderCreatedEvent e) searches for OrderCreatedEvent. A primitive or array
            // first parameter fails the PsiClassType cast and ends the handler.
            val psiElementForUsageSearch = if (uMethod.uastParameters.isNotEmpty()) {
                //the event class is the type of the first parameter
                val eventType = uMethod.uastParameters[0].type as? PsiClassType ?: return
                // A type that doesn't resolve gives null here, which ends the handler at the null
                // check below.
                val eventClass = eventType.resolve()

                eventClass?.navigationElement
            } else {
                //without parameters we expect spring @EventListener annotation
                val findAnnotation = uMethod.findAnnotation("org.springframework.context.event.EventListener")
                // No parameters and no @EventListener leave no event type to search for.
                if (findAnnotation == null) {
                    null
                } else {
                    //the event class is taken from the first class literal of "value" or "classes"
                    sequenceOf("value", "classes")
                            .map { attrName ->
                                val attributeValue = findAnnotation.findAttributeValue(attrName)
                                (attributeValue as? UClassLiteralExpression)?.type?.let {
                                    (it as? PsiClassType)?.resolve()?.navigationElement
                                }
                            }
                            .filterNotNull()
                            .firstOrNull()
                }
            }

            if (psiElementForUsageSearch == null) {
                return
            }

            ShowEventUsagesAction(SenderFilter(*publishMethods))
                    .startFindUsages(psiElementForUsageSearch, RelativePoint(e), PsiUtilBase.findEditor(psiElement), MAX_USAGES)
        }

        /**
         * Gathers the publish/fireEvent methods of each listed publisher class into one array. A
         * class that doesn't resolve in the project adds nothing rather than failing.
         */
        private fun collectPublishMethods(project: Project): Array<PsiMethod> {
            val publishMethods = mutableListOf<PsiMethod>()
            val javaPsiFacade = JavaPsiFacade.getInstance(project)
            val searchScope = GlobalSearchScope.allScope(project)

            //cuba application events publisher
            publishMethods.addAll(findPublishMethods("com.telsaria.cuba.core.global.Events", "publish", javaPsiFacade, searchScope))
            //cuba local events
            publishMethods.addAll(findPublishMethods("com.telsaria.bali.events.EventHub", "publish", javaPsiFacade, searchScope))
            //cuba components local events
            publishMethods.addAll(findPublishMethods("com.telsaria.cuba.web.gui.components.WebAbstractComponent", "publish", javaPsiFacade, searchScope))
            //cuba local events for screens, fragments
            publishMethods.addAll(findPublishMethods("com.telsaria.cuba.gui.screen.UiControllerUtils", "fireEvent", javaPsiFacade, searchScope))
            publishMethods.addAll(findPublishMethods("com.telsaria.cuba.gui.screen.Screen", "fireEvent", javaPsiFacade, searchScope))
            publishMethods.addAll(findPublishMethods("com.telsaria.cuba.gui.screen.ScreenFragment", "fireEvent", javaPsiFacade, searchScope))
            //Cuba events
            publishMethods.addAll(findPublishMethods("com.telsaria.cuba.core.global.Events", "publish", javaPsiFacade, searchScope))

            return publishMethods.toTypedArray()
        }

        /**
         * Returns the methods with this name declared in the class itself, without inherited ones
         * since checkBases is false. Returns an empty array when the class doesn't resolve.
         */
        private fun findPublishMethods(eventPublisherClass: String, methodName: String,
                                       javaPsiFacade: JavaPsiFacade, searchScope: GlobalSearchScope): Array<PsiMethod> {
            return javaPsiFacade.findClass(eventPublisherClass, searchScope)?.findMethodsByName(methodName, false)
                    ?: PsiMethod.EMPTY_ARRAY
        }

        /**
         * Click handler for sender markers. It scans the call's arguments in order and searches,
         * with ReceiverFilter, for the first one whose type resolves to an event class. If no
         * argument qualifies, nothing happens.
         */
        private fun showEventReceivers(e: MouseEvent, psiElement: PsiElement) {
            val callExpression = psiElement.findContaining(UCallExpression::class.java) ?: return
            for (valueArgument in callExpression.valueArguments) {
                if (valueArgument.expressionType != null) {
                    // A null from getClass skips only this argument; the scan goes on with the
                    // next one.
                    val eventClass = EventsPsiUtils.getClass(valueArgument.expressionType!!) ?: continue
                    if (EventsPsiUtils.isEventClass(eventClass)) {
                        ShowEventUsagesAction(ReceiverFilter())
                                .startFindUsages(eventClass, RelativePoint(e), PsiUtilBase.findEditor(psiElement), MAX_USAGES)
                        // Only one search starts per click, for the first matching argument.
                        return
                    }
                }
            }
        }
    }

    /**
     * The three checks run in order and the first hit returns, so this method gives an element at
     * most one marker. Each marker is anchored on a name-level element rather than the whole call
     * or declaration.
     */
    override fun doGetLineMarkerInfo(psiElement: PsiElement): LineMarkerInfo<*>? {
        // Only an element that maps directly to a UCallExpression is tested as a publish call.
        val callExpression = psiElement.toUElement(UCallExpression::class.java)
        if (callExpression != null && EventsPsiUtils.isEventsPublish(callExpression)) {
            // The sender marker sits on the called method's name. A call without a name identifier
            // gets no marker and falls through to the checks below.
            val identifier = callExpression.methodIdentifier?.psi
            if (identifier != null) {
                return LineMarkerInfo(identifier,
                        identifier.textRange,
                        CubaIcons.SENDER_ICON,
                        4,
                        Function { "Show event receivers" },
                        GutterIconNavigationHandler(Companion::showEventReceivers),
                        GutterIconRenderer.Alignment.LEFT)
            }
        }

        // getUParentForIdentifier gives the declaration that this identifier names, so only a
        // method's name identifier reaches this check, not its body.
        val uMethod = getUParentForIdentifier(psiElement) as? UMethod
        if (uMethod != null && EventsPsiUtils.isGlobalEventsReceiver(uMethod.javaPsi)) {

            // Without source PSI for the method's anchor no marker is made, and checking goes on
            // to the class case.
            val anchorElement = uMethod.uastAnchor?.sourcePsi

            if (anchorElement != null) {
                return LineMarkerInfo(anchorElement,
                        anchorElement.textRange,
                        CubaIcons.RECEIVER_ICON,
                        4,
                        Function { "Show event senders" },
                        GutterIconNavigationHandler(Companion::showEventSenders),
                        GutterIconRenderer.Alignment.LEFT)
            }
        }

        // The same identifier-to-declaration lookup, this time for classes recognized as events.
        val uClass = getUParentForIdentifier(psiElement) as? UClass

        if (uClass != null && EventsPsiUtils.isEventClass(uClass.javaPsi)) {
            val anchorElement = uClass.uastAnchor?.sourcePsi
            if (anchorElement != null) {
                return LineMarkerInfo(anchorElement,
                        anchorElement.textRange,
                        CubaIcons.EVENT_ICON,
                        4,
                        Function { "Show event usages" },
                        GutterIconNavigationHandler(Companion::showEventUsages),
                        GutterIconRenderer.Alignment.LEFT)
            }
        }

        // Null means the element is not a publish call, a receiver method name or an event class
        // name.
        return null
    }

    override fun doCollectSlowLineMarkers(elements: List<PsiElement>, result: MutableCollection<LineMarkerInfo<*>>) {
        // One searcher serves every method in this batch.
        val searcher = WindowDescriptorElementSearch()

        // distinct() keeps one marker per method even when several elements resolve to the same
        // method.
        elements.asSequence()
                .map { getUParentForIdentifier(it) }
                .filterIsInstance<UMethod>()
                .distinct()
                .forEach { method ->
                    val uAnchor = method.uastAnchor
                    val psiAnchor = uAnchor?.sourcePsi ?: return@forEach
                    method.findAnnotation("com.telsaria.cuba.gui.screen.Subscribe") ?: return@forEach

                    // A strict lookup that skips the method itself and returns the enclosing
                    // class, which is what the descriptor is found from.
                    val uClass = method.getParentOfType<UClass>(UClass::class.java, true)
                        ?: return@forEach
                    val descriptorXml = WindowDescriptorService.getInstance(method.psi.project)
                        .findDescriptor(uClass.javaPsi) ?: return@forEach

                    // The component id and the target kind both come from the method. A null from
                    // either means there is nothing to link.
                    val componentId = EventsPsiUtils.getComponentId(method.javaPsi) ?: return@forEach

                    val subscriptionTarget = EventsPsiUtils.getSubscriptionTarget(method.javaPsi) ?: return@forEach
                    val targetIcon = subscriptionTarget.icon ?: return@forEach

                    // COMPONENT targets try a component first and then an action with the same id,
                    // so a component tag named okBtn wins over an action okBtn. Target kinds other
                    // than these three give null and no marker.
                    val componentTag = when (subscriptionTarget) {
                        Target.COMPONENT -> {
                            searcher.findReferencedElement(componentId, Type.COMPONENT, descriptorXml)
                                    ?: searcher.findReferencedElement(componentId, Type.ACTION, descriptorXml)
                        }
                        Target.DATA_LOADER -> {
                            searcher.findReferencedElement(componentId, Type.DATA_LOADER, descriptorXml)
                        }
                        Target.DATA_CONTAINER -> {
                            searcher.findReferencedElement(componentId, Type.DATA_CONTAINER, descriptorXml)
                        }
                        else -> null
                    }

                    if (componentTag == null)
                        return@forEach

                    // The pattern is entity-escaped. For tag "button" and id "okBtn" the message
                    // is &lt;button id=&quot;okBtn&quot;&gt;, which decodes to <button
                    // id="okBtn">.
                    val messagePattern = "&lt;%s id=&quot;%s&quot;&gt;"
                    // localName is the tag's name without a namespace prefix, such as button.
                    val message = String.format(messagePattern, componentTag.localName, componentId)
                    // The marker sits on the method's anchor and carries the descriptor tag as its
                    // target.
                    val info: LineMarkerInfo<*> = SimpleLineMarker.create(psiAnchor, componentTag, targetIcon, message)
                    result.add(info)
                }
    }

}
