/*
 * Adds event-related gutter markers to Java code and links screen event handlers to the descriptor
 * XML. The fast pass marks event publish calls, global event receivers and event class names. Each
 * of those markers has a click handler that opens a usages popup, capped at MAX_USAGES and
 * filtered to receivers, senders or all usages. The slow pass links each Subscribe-annotated
 * handler to the XML tag of the component, action, data loader or data container it subscribes to.
 * The sender search depends on collectPublishMethods to gather the publish and fireEvent methods
 * of known framework classes.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.java;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker;
import com.telsaria.studio.intellij.codeinsight.events.EventClassFilter;
import com.telsaria.studio.intellij.codeinsight.events.EventsPsiUtils;
import com.telsaria.studio.intellij.codeinsight.events.ReceiverFilter;
import com.telsaria.studio.intellij.codeinsight.events.SenderFilter;
import com.telsaria.studio.intellij.codeinsight.events.ShowEventUsagesAction;
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.lang.jvm.JvmClass;
import com.intellij.lang.jvm.annotation.JvmAnnotationAttribute;
import com.intellij.lang.jvm.annotation.JvmAnnotationAttributeValue;
import com.intellij.lang.jvm.annotation.JvmAnnotationClassValue;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilBase;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.Function;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaEventsLineMarkerProvider extends CubaLineMarkerProvider {

    /**
     * This is the upper bound on results passed to every find-usages popup the click handlers
     * open.
     */
    private static final int MAX_USAGES = 100;

    @Nullable
    @Override
    protected LineMarkerInfo doGetLineMarkerInfo(@NotNull PsiElement psiElement) {
        // The checks run in order and return on the first match, so an element matching several
        // kinds gets only one marker (sender before receiver before event class).
        if (EventsPsiUtils.isEventsPublish(psiElement)) {
            return new LineMarkerInfo(psiElement, psiElement.getTextRange(), CubaIcons.SENDER_ICON, 4,
                    (Function<PsiElement, String>) psiElement1 -> "Show event receivers",
                    CubaEventsLineMarkerProvider::showEventReceivers, GutterIconRenderer.Alignment.LEFT);
        }
        if (EventsPsiUtils.isGlobalEventsReceiver(psiElement)) {
            return new LineMarkerInfo(psiElement, psiElement.getTextRange(), CubaIcons.RECEIVER_ICON, 4,
                    (Function<PsiElement, String>) psiElement1 -> "Show event senders",
                    CubaEventsLineMarkerProvider::showEventSenders, GutterIconRenderer.Alignment.LEFT);
        }
        if (EventsPsiUtils.isEventClassIdentifier(psiElement)) {
            return new LineMarkerInfo(psiElement, psiElement.getTextRange(), CubaIcons.EVENT_ICON, 4,
                    (Function<PsiElement, String>) psiElement1 -> "Show event usages",
                    CubaEventsLineMarkerProvider::showEventUsages, GutterIconRenderer.Alignment.LEFT);
        }
        return null;
    }

    @Override
    public void doCollectSlowLineMarkers(@NotNull List<? extends PsiElement> list, @NotNull Collection<? super LineMarkerInfo<PsiElement>> result) {
        // One search helper is created per batch and reused for every method in it.
        WindowDescriptorElementSearch windowDescriptorElementSearch = new WindowDescriptorElementSearch();
        for (PsiElement psiElement : list) {
            if (!(psiElement instanceof PsiIdentifier)) {
                continue;
            }
            PsiElement element = psiElement.getParent();
            if (!(element instanceof PsiMethod)) {
                continue;
            }
            PsiMethod method = (PsiMethod) element;
            // The annotation is matched by fully qualified name, so methods without Subscribe
            // never reach the descriptor lookup.
            if (method.getAnnotation("com.telsaria.cuba.gui.screen.Subscribe") == null) {
                continue;
            }
            PsiClass controllerClass = PsiTreeUtil.getParentOfType(psiElement, PsiClass.class);
            if (controllerClass == null) {
                continue;
            }

            // Without a descriptor there is no XML tag to point at, so the method is skipped.
            XmlFile xmlDescriptor = WindowDescriptorService.getInstance(controllerClass.getProject()).findDescriptor(controllerClass);
            if (xmlDescriptor == null) {
                continue;
            }

            // The component id and the subscription target are both derived from the method by
            // EventsPsiUtils. A null for either means the method cannot be tied to a descriptor
            // element.
            String componentId = EventsPsiUtils.getComponentId(method);
            if (componentId == null) {
                continue;
            }

            Target target = EventsPsiUtils.getSubscriptionTarget(method);
            if (target == null) {
                continue;
            }

            // A target with no icon produces no marker even if the XML element exists.
            Icon gutterIcon = target.getIcon();
            if (gutterIcon == null) {
                continue;
            }

            XmlTag referencedElement = null;
            // COMPONENT first searches components and then falls back to actions with the same id,
            // so a handler subscribed to an action id still resolves. Data loaders and containers
            // are searched only under their own type. Any other Target value leaves
            // referencedElement null, and the method is skipped.
            switch (target) {
                case COMPONENT:
                    referencedElement = windowDescriptorElementSearch.findReferencedElement(componentId, InjectableObject.Type.COMPONENT, xmlDescriptor);
                    if (referencedElement == null) {
                        referencedElement = windowDescriptorElementSearch.findReferencedElement(componentId, InjectableObject.Type.ACTION, xmlDescriptor);
                    }
                    break;
                case DATA_LOADER:
                    referencedElement = windowDescriptorElementSearch.findReferencedElement(componentId, InjectableObject.Type.DATA_LOADER, xmlDescriptor);
                    break;
                case DATA_CONTAINER:
                    referencedElement = windowDescriptorElementSearch.findReferencedElement(componentId, InjectableObject.Type.DATA_CONTAINER, xmlDescriptor);
                    break;
            }
            if (referencedElement == null) {
                continue;
            }
            // The text is HTML-escaped. For local name "button" and id "okBtn" it gives &lt;button
            // id=&quot;okBtn&quot;&gt;, which shows as <button id="okBtn">.
            String tooltip = String.format("&lt;%s id=&quot;%s&quot;&gt;", referencedElement.getLocalName(), componentId);
            // The marker sits on the method name, or on the whole method if it has none, and
            // clicking it navigates to the referenced XML tag.
            LineMarkerInfo<PsiElement> lineMarker = SimpleLineMarker.create(method.getNameIdentifier() != null ? method.getNameIdentifier() : method,
                    referencedElement, gutterIcon, tooltip);
            result.add(lineMarker);
        }
    }

    /**
     * This is the click handler for event class markers, where the element is the class name
     * identifier. It returns silently when the Events class cannot be found across the project and
     * its libraries. Otherwise it searches usages of the event class with EventClassFilter.
     */
    private static void showEventUsages(MouseEvent e, PsiElement psiElement) {
        if (psiElement instanceof PsiIdentifier && psiElement.getParent() instanceof PsiClass) {
            Project project = psiElement.getParent().getProject();
            JavaPsiFacade facade = JavaPsiFacade.getInstance(project);
            PsiClass eventsClass = facade.findClass("com.telsaria.cuba.core.global.Events", GlobalSearchScope.allScope(project));
            if (eventsClass == null) {
                return;
            }
            PsiElement element = psiElement.getParent();
            new ShowEventUsagesAction(new EventClassFilter())
                    .startFindUsages(element, new RelativePoint(e), PsiUtilBase.findEditor(element), MAX_USAGES);
        }
    }

    /**
     * This is the click handler for receiver markers. It finds the event class from the first
     * parameter's type, or, for a parameterless method, from the EventListener annotation. It then
     * shows usages of that class narrowed to calls of the collected publish methods.
     */
    private static void showEventSenders(MouseEvent e, PsiElement psiElement) {
        if (psiElement instanceof PsiIdentifier && psiElement.getParent() instanceof PsiMethod) {
            PsiMethod[] publishMethods = collectPublishMethods(psiElement.getParent().getProject());
            // With no known publish methods in scope the sender filter would have nothing to
            // match, so the search is skipped.
            if (publishMethods.length == 0) {
                return;
            }
            PsiMethod method = (PsiMethod) psiElement.getParent();
            PsiClass targetEventClass;
            if (!method.getParameterList().isEmpty()) {
                PsiParameter eventParameter = method.getParameterList().getParameters()[0];
                PsiTypeElement typeElement = eventParameter.getTypeElement();
                if (typeElement == null) {
                    return;
                }
                PsiClassType eventParameterType = (PsiClassType) typeElement.getType();
                // resolve() yields null when the parameter's class cannot be resolved, and that
                // case is caught by the null check after the branch.
                targetEventClass = eventParameterType.resolve();
            } else {
                PsiAnnotation eventListenerAnnotation = method.getAnnotation("org.springframework.context.event.EventListener");
                if (eventListenerAnnotation == null) {
                    return;
                }
                // The first attribute named value or classes is used. Only a single class literal
                // is handled, because an array such as {A.class, B.class} is not a
                // JvmAnnotationClassValue and returns at the instanceof check.
                JvmAnnotationAttribute classesAttribute = eventListenerAnnotation.getAttributes().stream()
                        .filter(jvmAnnotationAttribute -> "value".equals(jvmAnnotationAttribute.getAttributeName()) || "classes".equals(jvmAnnotationAttribute.getAttributeName()))
                        .findFirst()
                        .orElse(null);
                if (classesAttribute == null) {
                    return;
                }
                JvmAnnotationAttributeValue attributeValue = classesAttribute.getAttributeValue();
                if (!(attributeValue instanceof JvmAnnotationClassValue)) {
                    return;
                }
                JvmClass byClassValue = ((JvmAnnotationClassValue) attributeValue).getClazz();
                if (!(byClassValue instanceof PsiClass)) {
                    return;
                }
                targetEventClass = (PsiClass) byClassValue;
            }
            if (targetEventClass == null) {
                return;
            }

            new ShowEventUsagesAction(new SenderFilter(publishMethods))
                    .startFindUsages(targetEventClass, new RelativePoint(e), PsiUtilBase.findEditor(psiElement.getParent()), MAX_USAGES);
        }
    }

    /**
     * This is the click handler for publish-call markers. It scans the call's argument types left
     * to right, and the first one that resolves to an event class opens a receivers popup. The
     * break stops it after one search. A call with no arguments opens nothing.
     */
    private static void showEventReceivers(MouseEvent e, PsiElement psiElement) {
        if (!(psiElement instanceof PsiMethodCallExpression)) {
            return;
        }
        PsiMethodCallExpression methodCallExpression = (PsiMethodCallExpression) psiElement;
        PsiType[] types = methodCallExpression.getArgumentList().getExpressionTypes();
        if (types.length > 0) {
            for (PsiType type : types) {
                PsiClass eventClass = EventsPsiUtils.getClass(type);
                if (eventClass == null) {
                    continue;
                }
                if (!EventsPsiUtils.isEventClass(eventClass)) {
                    continue;
                }
                new ShowEventUsagesAction(new ReceiverFilter())
                        .startFindUsages(eventClass, new RelativePoint(e), PsiUtilBase.findEditor(psiElement), MAX_USAGES);
                break;
            }
        }
    }

    /**
     * Gathers the publish and fireEvent methods declared on a fixed list of framework classes. A
     * class absent from the project and its libraries contributes nothing, so the array may be
     * empty.
     */
    private static PsiMethod[] collectPublishMethods(Project project) {
        List<PsiMethod> methods = new ArrayList<>();
        JavaPsiFacade facade = JavaPsiFacade.getInstance(project);
        GlobalSearchScope scope = GlobalSearchScope.allScope(project);
        Collections.addAll(methods, findPublishMethods("com.telsaria.cuba.core.global.Events", "publish", facade, scope));
        Collections.addAll(methods, findPublishMethods("com.telsaria.bali.events.EventHub", "publish", facade, scope));
        Collections.addAll(methods, findPublishMethods("com.telsaria.cuba.web.gui.components.WebAbstractComponent", "publish", facade, scope));
        Collections.addAll(methods, findPublishMethods("com.telsaria.cuba.gui.screen.UiControllerUtils", "fireEvent", facade, scope));
        Collections.addAll(methods, findPublishMethods("com.telsaria.cuba.gui.screen.Screen", "fireEvent", facade, scope));
        Collections.addAll(methods, findPublishMethods("com.telsaria.cuba.gui.screen.ScreenFragment", "fireEvent", facade, scope));

        Collections.addAll(methods, findPublishMethods("com.telsaria.cuba.core.global.Events", "publish", facade, scope));
        return methods.toArray(PsiMethod.EMPTY_ARRAY);
    }

    private static PsiMethod[] findPublishMethods(String classFqn, String methodName, JavaPsiFacade facade, GlobalSearchScope scope) {
        PsiClass clazz = facade.findClass(classFqn, scope);
        if (clazz != null) {
            // Passing false limits the lookup to methods declared in this class, excluding
            // inherited ones. All overloads with that name are returned.
            return clazz.findMethodsByName(methodName, false);
        }
        return PsiMethod.EMPTY_ARRAY;
    }
}
