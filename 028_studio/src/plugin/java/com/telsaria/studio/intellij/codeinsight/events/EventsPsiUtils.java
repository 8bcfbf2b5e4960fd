/*
 * Static PSI and UAST checks that the event code-insight features use to recognise event classes,
 * receiver methods, listener setters and event-publishing calls. An event class is a concrete
 * class whose qualified name ends in Event and that deeply inherits either Spring's
 * ApplicationEvent or java.util.EventObject; most other checks build on that test. A receiver
 * carries the Spring EventListener annotation or the Subscribe annotation, or is an
 * onApplicationEvent method in a class that implements ApplicationListener. The Subscribe
 * annotation's attributes also give the subscription target and the component id.
 */
package com.telsaria.studio.intellij.codeinsight.events;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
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
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UCallExpression;
import org.jetbrains.uast.UClass;
import org.jetbrains.uast.UElement;
import org.jetbrains.uast.UExpression;
import org.jetbrains.uast.UMethod;
import org.jetbrains.uast.UastContextKt;
import org.jetbrains.uast.UastUtils;

public class EventsPsiUtils {

    /**
     * Targets whose subscriptions count as global rather than bound to one component, as used by
     * isGlobalEventsReceiver.
     */
    private static final List<Target> GLOBAL_TARGETS = Arrays.asList(
            Target.CONTROLLER,
            Target.PARENT_CONTROLLER,
            Target.FRAME,
            Target.DATA_CONTEXT
    );

    /**
     * Resolves only class types; primitives, arrays and null give null, and so does a class type
     * that cannot be resolved.
     */
    public static PsiClass getClass(JvmType type) {
        if (type instanceof PsiClassType) {
            return ((PsiClassType) type).resolve();
        } else
            return null;
    }

    /**
     * Accepts a method that returns the Subscription class and whose only parameter is a Consumer
     * of an event class. An example is Subscription addCloseListener(Consumer<CloseEvent>) when
     * CloseEvent passes isEventClass.
     */
    public static boolean isEventListenerSetter(PsiElement element) {
        if (element instanceof PsiMethod) {
            PsiMethod method = (PsiMethod) element;

            PsiClass returnClass = getClass(method.getReturnType());
            if (returnClass == null
                    || !"com.telsaria.bali.events.Subscription".equals(returnClass.getQualifiedName())) {
                return false;
            }
            // Parameter types are read with an unknown substitutor, so they are taken as declared
            // rather than substituted.
            PsiType[] psiParams = method.getSignature(PsiSubstitutor.UNKNOWN).getParameterTypes();
            if (psiParams.length == 1
                    && psiParams[0] instanceof PsiClassType) {

                PsiClassType paramClass = (PsiClassType) psiParams[0];
                PsiClass paramPsiClass = paramClass.resolve();
                if (paramPsiClass == null) {
                    return false;
                }

                if ("java.util.function.Consumer".equals(paramPsiClass.getQualifiedName())) {
                    // A raw Consumer has no type argument and is rejected, and so is a Consumer of
                    // a wildcard or an array type.
                    if (paramClass.getParameterCount() == 1 && paramClass.getParameters()[0] instanceof PsiClassType) {
                        PsiClassType listenerParameter = (PsiClassType) paramClass.getParameters()[0];
                        PsiClass eventClass = listenerParameter.resolve();
                        if (eventClass != null && isEventClass(eventClass)) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isEventsReceiverMethod(PsiElement element) {
        if (element instanceof PsiMethod
                && ((PsiMethod) element).getNameIdentifier() != null) {
            PsiMethod method = (PsiMethod) element;
            return isEventsReceiver(method);
        }
        return false;
    }

    public static boolean isEventsReceiver(PsiMethod method) {
        // An annotation match returns before the name check, so an annotated method of any name or
        // arity counts as a receiver.
        for (PsiAnnotation annotation : method.getModifierList().getAnnotations()) {
            if (Objects.equals(annotation.getQualifiedName(), "org.springframework.context.event.EventListener")
                    || Objects.equals(annotation.getQualifiedName(), "com.telsaria.cuba.gui.screen.Subscribe")) {
                return true;
            }
        }
        // Without either annotation, only onApplicationEvent with exactly one parameter qualifies,
        // and only when its own class lists ApplicationListener.
        if ("onApplicationEvent".equals(method.getName())
                && method.getParameterList().getParametersCount() == 1) {
            PsiClass containingClass = method.getContainingClass();
            if (containingClass == null) {
                return false;
            }
            return isSuperClassEventListener(containingClass);
        } else {
            return false;
        }
    }

    /**
     * Three conditions must hold: the call resolves to a method that has a UAST form, some
     * argument's type is an event class, and the method's name and class match one of two
     * patterns. publish counts on the Events bus class, on the web base component class, or on a
     * class with Events among its direct supers. fireEvent counts on Screen, ScreenFragment or
     * UiControllerUtils. A call with no event-typed argument is rejected before any name is
     * compared.
     */
    public static boolean isEventsPublish(UCallExpression uCallExpression) {
        PsiElement resolvedMethod = uCallExpression.resolve();
        UElement resolvedMethodUElement = UastContextKt.toUElement(resolvedMethod);
        if (!(resolvedMethodUElement instanceof UMethod)) {
            return false;
        }

        UMethod resolvedPublishMethod = (UMethod) resolvedMethodUElement;

        boolean eventInParameters = false;
        for (UExpression uExpression : uCallExpression.getValueArguments()) {
            if (isEventType(uExpression.getExpressionType())) {
                eventInParameters = true;
                break;
            }
        }

        if (!eventInParameters) {
            return false;
        }
        String methodName = resolvedPublishMethod.getName();

        UClass uClass = UastUtils.getContainingUClass(resolvedPublishMethod);
        if (uClass != null) {
            if (methodName.equals("publish")) {
                // event bus publish
                return isEventBusClass(uClass.getJavaPsi())
                        || isUiComponentClass(uClass.getJavaPsi())
                        || isSuperClassEventBus(uClass.getJavaPsi());
            } else if (methodName.equals("fireEvent")) {
                // screen fire event
                return isScreenClass(uClass.getJavaPsi())
                        || isUiControllerUtils(uClass.getJavaPsi());
            }
        }

        return false;
    }

    private static boolean isUiComponentClass(PsiClass uiComponent) {
        return Objects.equals(uiComponent.getQualifiedName(), "com.telsaria.cuba.web.gui.components.WebAbstractComponent");
    }

    private static boolean isScreenClass(PsiClass screenClass) {
        return Objects.equals(screenClass.getQualifiedName(), "com.telsaria.cuba.gui.screen.Screen")
                || Objects.equals(screenClass.getQualifiedName(), "com.telsaria.cuba.gui.screen.ScreenFragment");
    }

    private static boolean isUiControllerUtils(PsiClass screenClass) {
        return Objects.equals(screenClass.getQualifiedName(), "com.telsaria.cuba.gui.screen.UiControllerUtils");
    }

    private static boolean isEventBusClass(PsiClass eventsClass) {
        return Objects.equals(eventsClass.getQualifiedName(), "com.telsaria.cuba.core.global.Events");
    }

    /**
     * Looks only at the interfaces the class itself lists, not those inherited through
     * superclasses; the empty-array check just returns early.
     */
    private static boolean isSuperClassEventListener(PsiClass superClass) {
        // check implemented interfaces
        PsiClass[] interfaces = superClass.getInterfaces();
        if (interfaces.length == 0) {
            return false;
        }
        for (PsiClass i : interfaces) {
            if (Objects.equals(i.getQualifiedName(), "org.springframework.context.ApplicationListener")) {
                return true;
            }
        }

        return false;
    }

    /**
     * getSupers covers only the direct superclass and the directly listed interfaces, so only an
     * immediate Events parent is detected.
     */
    private static boolean isSuperClassEventBus(PsiClass superClass) {
        PsiClass[] supers = superClass.getSupers();
        if (supers.length == 0) {
            return false;
        }

        for (PsiClass i : supers) {
            if (Objects.equals(i.getQualifiedName(), "com.telsaria.cuba.core.global.Events")) {
                return true;
            }
        }

        return false;
    }

    public static boolean isEventClass(PsiClass psiClass) {
        return isApplicationEventClass(psiClass) || isBasicEventClass(psiClass);
    }

    public static boolean isEventType(PsiType type) {
        PsiClass eventPsiClass = EventsPsiUtils.getClass(type);
        return (eventPsiClass != null && EventsPsiUtils.isEventClass(eventPsiClass));
    }

    /**
     * Requires a qualified name, so anonymous and local classes never qualify. Interfaces, enums
     * and abstract classes are rejected before the inheritance walk.
     */
    public static boolean isApplicationEventClass(PsiClass psiClass) {
        if (psiClass.getQualifiedName() != null
                && psiClass.getClassKind() == JvmClassKind.CLASS
                && !psiClass.hasModifier(JvmModifier.ABSTRACT)
                && psiClass.getQualifiedName().endsWith("Event")) {
            // check event class is ApplicationEvent inheritor
            return MetadataUtil.isDeepInheritor(psiClass, "org.springframework.context.ApplicationEvent", true);
        }
        return false;
    }

    /**
     * Uses the same filter as isApplicationEventClass but tests for java.util.EventObject as the
     * base type.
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
        PsiAnnotation annotation = method.getAnnotation("com.telsaria.cuba.gui.screen.Subscribe");
        if (annotation == null) {
            return null;
        }
        for (String attrName : Arrays.asList("value", "id")) {
            PsiAnnotationMemberValue value = annotation.findAttributeValue(attrName);
            if (value instanceof PsiLiteralExpression) {
                Object attrValue = ((PsiLiteralExpression) value).getValue();
                if (attrValue instanceof String && StringUtils.isNotBlank((String) attrValue)) {
                    return (String) attrValue;
                }
            }
        }
        return null;
    }


    /**
     * Null only when the Subscribe annotation is missing. Without a component id the target parsed
     * from the annotation is ignored and CONTROLLER is returned, so only subscriptions that name a
     * component keep their parsed target.
     */
    public static Target getSubscriptionTarget(PsiMethod method) {
        PsiAnnotation subscribe = method.getAnnotation("com.telsaria.cuba.gui.screen.Subscribe");
        if (subscribe == null) {
            return null;
        }
        Target target = Target.findFromPsiAnnotation(subscribe);
        if (getComponentId(method) == null) {
            return Target.CONTROLLER;
        } else {
            return target;
        }
    }

    /**
     * Returns the declared class type of a single parameter, generics intact, when it resolves to
     * an event class; the setter usage provider erases it itself. Zero or several parameters, or a
     * non-event parameter, give null.
     */
    public static PsiClassType getEventType(PsiMethod method) {
        if (method.getParameters().length == 1) {
            JvmType paramType = method.getParameterList().getParameters()[0].getType();
            if (paramType instanceof PsiClassType) {
                PsiClass eventParam = ((PsiClassType) paramType).resolve();
                if (eventParam != null && isEventClass(eventParam)) {
                    return (PsiClassType) paramType;
                }
            }
        }
        return null;
    }

    /**
     * A receiver is global when its target is null, which includes receivers without the Subscribe
     * annotation such as Spring EventListener methods, or when the target is one of
     * GLOBAL_TARGETS.
     */
    public static boolean isGlobalEventsReceiver(PsiMethod method) {
        if (isEventsReceiver(method)) {
            Target subscriptionTarget = getSubscriptionTarget(method);
            return (subscriptionTarget == null ||
                    GLOBAL_TARGETS.contains(subscriptionTarget));
        }
        return false;
    }

    public static boolean isSubscribeTargetComponentIsRequired(PsiMethod method) {
        // True only when the Subscribe annotation is present and its required attribute reads as
        // true.
        PsiAnnotation subscribe = method.getAnnotation("com.telsaria.cuba.gui.screen.Subscribe");
        return (subscribe != null
                && CubaAnnotationUtil.getBooleanAttributeValue(subscribe, "required") == Boolean.TRUE);
    }
}
