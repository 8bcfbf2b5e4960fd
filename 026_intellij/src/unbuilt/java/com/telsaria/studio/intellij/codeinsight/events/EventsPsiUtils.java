/*
 * Static checks that sort Java PSI and UAST elements by their role in the event system: event
 * classes, methods that register listeners, methods that receive events, and calls that publish
 * them. Most checks compare fully qualified class names, so they need resolved classes and give
 * false when a type does not resolve. Receiver methods are also read through their Subscribe
 * annotation to get the component id, subscription target and required flag. Together these decide
 * whether a receiver counts as global.
 */
package com.telsaria.studio.intellij.codeinsight.events;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.lang.jvm.JvmClassKind;
import com.intellij.lang.jvm.JvmModifier;
import com.intellij.lang.jvm.types.JvmType;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UCallExpression;
import org.jetbrains.uast.UClass;
import org.jetbrains.uast.UElement;
import org.jetbrains.uast.UExpression;
import org.jetbrains.uast.UMethod;
import org.jetbrains.uast.UastContextKt;
import org.jetbrains.uast.UastUtils;

@SuppressWarnings("UnstableApiUsage")
public class EventsPsiUtils {
    /**
     * Subscription targets whose receivers count as global in isGlobalEventsReceiver.
     */
    private static final List<Target> GLOBAL_TARGETS = Arrays.asList(
            Target.CONTROLLER,
            Target.PARENT_CONTROLLER,
            Target.FRAME,
            Target.DATA_CONTEXT
    );

    @Nullable
    public static PsiClass getClass(JvmType jvmType) {
        if (jvmType instanceof PsiClassType) {
            PsiClassType classType = (PsiClassType) jvmType;
            return classType.resolve();
        }
        return null;
    }

    /**
     * Matches a registration method shaped like Subscription m(Consumer<E> listener), where E
     * resolves to an event class. Any other return type, parameter count or parameter type gives
     * false.
     */
    public static boolean isEventListenerSetter(PsiElement element) {
        if (element instanceof PsiMethod) {
            PsiMethod method = (PsiMethod) element;
            PsiClass pc = getClass(method.getReturnType());
            if (pc == null) {
                return false;
            }
            if (!"com.telsaria.bali.events.Subscription".equals(pc.getQualifiedName())) {
                return false;
            }

            PsiType[] registrationParamTypes = method.getSignature(PsiSubstitutor.UNKNOWN).getParameterTypes();
            if (registrationParamTypes.length != 1 || !(registrationParamTypes[0] instanceof PsiClassType)) {
                return false;
            }
            PsiClassType listenerParamType = (PsiClassType) registrationParamTypes[0];
            PsiClass listenerClass = listenerParamType.resolve();
            if (listenerClass == null) {
                return false;
            }

            if (!"java.util.function.Consumer".equals(listenerClass.getQualifiedName())) {
                return false;
            }
            // The Consumer must carry exactly one type argument that is itself a class type; a raw
            // Consumer has none and is rejected.
            if (listenerParamType.getParameterCount() != 1 || !(listenerParamType.getParameters()[0] instanceof PsiClassType)) {
                return false;
            }
            PsiClassType eventParamType = (PsiClassType) listenerParamType.getParameters()[0];

            PsiClass eventClass = eventParamType.resolve();
            return eventClass != null && EventsPsiUtils.isEventClass(eventClass);
        }
        return false;
    }

    public static boolean isEventsReceiverMethod(PsiElement element) {
        return element instanceof PsiMethod && ((PsiMethod) element).getNameIdentifier() != null
                && isEventsReceiver((PsiMethod) element);
    }

    /**
     * A method receives events if it carries EventListener or Subscribe. It also does if it is a
     * one-argument onApplicationEvent in a class that directly implements ApplicationListener;
     * that parameter's type is not checked.
     */
    public static boolean isEventsReceiver(PsiMethod method) {
        PsiModifierList modifiers = method.getModifierList();
        for (PsiAnnotation annotation : modifiers.getAnnotations()) {
            if (Objects.equals(annotation.getQualifiedName(), "org.springframework.context.event.EventListener")
                    || Objects.equals(annotation.getQualifiedName(), "com.telsaria.cuba.gui.screen.Subscribe")) {
                return true;
            }
        }

        if ("onApplicationEvent".equals(method.getName()) && method.getParameterList().getParametersCount() == 1) {
            PsiClass psiClass = method.getContainingClass();
            if (psiClass == null) {
                return false;
            }
            return isSuperClassEventListener(psiClass);
        }
        return false;
    }

    /**
     * Treats a call as publishing an event when it resolves to a method and passes at least one
     * argument of an event type. The declaring class must also fit the method name: publish on
     * Events, on WebAbstractComponent or on a class whose direct supertypes include Events, and
     * fireEvent on Screen, ScreenFragment or UiControllerUtils.
     */
    public static boolean isEventsPublish(UCallExpression callExpression) {
        final UElement resolve = UastContextKt.toUElement(callExpression.resolve());
        if (!(resolve instanceof UMethod)) {
            return false;
        }

        boolean hasEventParam = false;
        for (UExpression parameter : callExpression.getValueArguments()) {
            if (EventsPsiUtils.isEventType(parameter.getExpressionType())) {
                hasEventParam = true;
                break;
            }
        }
        if (!hasEventParam) {
            return false;
        }

        UMethod method = (UMethod) resolve;
        String name = method.getName();

        // This is the class that declares the resolved method, not the class that contains the
        // call.
        UClass containingClass = UastUtils.getContainingUClass(method);

        if (containingClass != null) {
            if (name.equals("publish")) {
                return isEventBusClass(containingClass.getJavaPsi()) ||
                        isUiComponentClass(containingClass.getJavaPsi()) ||
                        isSuperClassEventBus(containingClass.getJavaPsi());

            } else if (name.equals("fireEvent")) {
                return isScreenClass(containingClass.getJavaPsi()) ||
                        isUiControllerUtils(containingClass.getJavaPsi());

            }
        }
        return false;
    }

    private static boolean isUiComponentClass(PsiClass psiClass) {
        return Objects.equals(psiClass.getQualifiedName(), "com.telsaria.cuba.web.gui.components.WebAbstractComponent");
    }

    private static boolean isScreenClass(PsiClass psiClass) {
        return Objects.equals(psiClass.getQualifiedName(), "com.telsaria.cuba.gui.screen.Screen")
                || Objects.equals(psiClass.getQualifiedName(), "com.telsaria.cuba.gui.screen.ScreenFragment");
    }

    private static boolean isUiControllerUtils(PsiClass psiClass) {
        return Objects.equals(psiClass.getQualifiedName(), "com.telsaria.cuba.gui.screen.UiControllerUtils");
    }

    private static boolean isEventBusClass(PsiClass psiClass) {
        return Objects.equals(psiClass.getQualifiedName(), "com.telsaria.cuba.core.global.Events");
    }

    /**
     * Looks only at the interfaces the class lists itself, so a class that gets
     * ApplicationListener through a superclass gives false.
     */
    private static boolean isSuperClassEventListener(PsiClass psiClass) {
        PsiClass[] superTypes = psiClass.getInterfaces();
        if (superTypes.length == 0) {
            return false;
        }

        for (PsiClass superType : superTypes) {
            if (Objects.equals(superType.getQualifiedName(), "org.springframework.context.ApplicationListener")) {
                return true;
            }
        }
        return false;
    }

    /**
     * getSupers covers only the direct superclass and interfaces, so Events must be exactly one
     * level up.
     */
    private static boolean isSuperClassEventBus(PsiClass psiClass) {
        PsiClass[] superTypes = psiClass.getSupers();
        if (superTypes.length == 0) {
            return false;
        }

        for (PsiClass superType : superTypes) {
            if (Objects.equals(superType.getQualifiedName(), "com.telsaria.cuba.core.global.Events")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEventClass(PsiClass psiClass) {
        return isApplicationEventClass(psiClass)
                || isBasicEventClass(psiClass);
    }

    public static boolean isEventType(@Nullable PsiType type) {
        PsiClass cls = getClass(type);
        return cls != null && isEventClass(cls);
    }

    /**
     * Requires a non-abstract class, not an interface or enum, whose qualified name ends with
     * Event, and then checks inheritance from ApplicationEvent. For example, an abstract BaseEvent
     * or a class named OrderEvents gives false before the inheritance check runs.
     */
    public static boolean isApplicationEventClass(PsiClass psiClass) {
        if (psiClass.getQualifiedName() != null
                && psiClass.getClassKind() == JvmClassKind.CLASS
                && !psiClass.hasModifier(JvmModifier.ABSTRACT)
                && psiClass.getQualifiedName().endsWith("Event")) {
            return MetadataUtil.isDeepInheritor(psiClass, "org.springframework.context.ApplicationEvent", true);
        }
        return false;
    }

    /**
     * Same name and kind filters as isApplicationEventClass, but the inheritance check is against
     * EventObject.
     */
    public static boolean isBasicEventClass(PsiClass psiClass) {
        if (psiClass.getQualifiedName() != null
                && psiClass.getClassKind() == JvmClassKind.CLASS
                && !psiClass.hasModifier(JvmModifier.ABSTRACT)
                && psiClass.getQualifiedName().endsWith("Event")) {
            return MetadataUtil.isDeepInheritor(psiClass, "java.util.EventObject", true);
        }
        return false;
    }

    @Nullable
    public static String getComponentId(PsiMethod method) {
        PsiAnnotation subscribe = method.getAnnotation("com.telsaria.cuba.gui.screen.Subscribe");
        if (subscribe == null) {
            return null;
        }
        for (String attrName : Arrays.asList("value", "id")) {
            PsiAnnotationMemberValue idAnnotationValue = subscribe.findAttributeValue(attrName);
            if (idAnnotationValue instanceof PsiLiteralExpression) {
                Object componentId = ((PsiLiteralExpression) idAnnotationValue).getValue();
                if (componentId instanceof String
                        && StringUtils.isNotBlank((String) componentId)) {
                    return (String) componentId;
                }
            }
        }
        return null;
    }

    /**
     * Returns null without a Subscribe annotation. Without a component id the result is
     * CONTROLLER, whatever the annotation's own target is; that target is returned only when an id
     * is present.
     */
    public static Target getSubscriptionTarget(PsiMethod method) {
        PsiAnnotation psiSubscribe = method.getAnnotation("com.telsaria.cuba.gui.screen.Subscribe");
        if (psiSubscribe == null) {
            return null;
        }

        Target target = Target.findFromPsiAnnotation(psiSubscribe);
        if (getComponentId(method) == null) {
            return Target.CONTROLLER;
        }
        return target;
    }


    /**
     * Returns the declared type of a method's single parameter when it resolves to an event class.
     * Zero or several parameters, or a non-event parameter, give null.
     */
    public static PsiClassType getEventType(PsiMethod method) {
        if (method.getParameters().length == 1) {
            JvmType p = method.getParameters()[0].getType();
            if (p instanceof PsiClassType) {
                PsiClassType classType = (PsiClassType) p;
                PsiClass pc = classType.resolve();
                if (pc != null && EventsPsiUtils.isEventClass(pc)) {
                    return (PsiClassType) p;
                }
            }
        }
        return null;
    }

    /**
     * A receiver is global when it has no Subscribe annotation, so the target is null (as for an
     * EventListener method), or when its target is in GLOBAL_TARGETS. For example, Subscribe with
     * no id yields CONTROLLER and so counts as global.
     */
    public static boolean isGlobalEventsReceiver(PsiMethod method) {
        if (EventsPsiUtils.isEventsReceiver(method)) {
            Target target = getSubscriptionTarget(method);
            return target == null
                    || GLOBAL_TARGETS.contains(target);
        }
        return false;
    }

    /**
     * True only when the required attribute reads as TRUE; false or a null result gives false.
     */
    public static boolean isSubscribeTargetComponentIsRequired(PsiMethod method) {
        PsiAnnotation psiAnnotation = method.getAnnotation("com.telsaria.cuba.gui.screen.Subscribe");
        return psiAnnotation != null
                && AnnotationUtil.getBooleanAttributeValue(psiAnnotation, "required") == Boolean.TRUE;
    }
}
