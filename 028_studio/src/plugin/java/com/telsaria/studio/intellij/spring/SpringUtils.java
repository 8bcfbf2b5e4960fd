/*
 * Static helpers that classify PSI classes, fields and methods by the Spring and injection
 * annotations they carry, and that work out a bean's name and the type that defines it. The three
 * annotation checks all call AnnotationUtil.isAnnotated with the local CHECK_TYPE flag against
 * fixed sets of qualified names. getBeanName prefers a declared @Component value and otherwise
 * reads a static String literal NAME field. getBeanDefinition looks for a String NAME constant
 * first on an interface in the hierarchy, then on the class itself, and then falls back to the
 * first interface unless that interface is excluded. Nothing is shared between calls except the
 * constant sets.
 */
package com.telsaria.studio.intellij.spring;

import com.google.common.collect.Sets;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.InheritanceUtil;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil.getStringAttributeValue;
import static org.apache.commons.lang3.StringUtils.defaultIfBlank;

public class SpringUtils {
    // AnnotationUtil.CHECK_TYPE (annotations on the element's type count), which kotlin-compiler's AnnotationUtil lacks
    private static final int CHECK_TYPE = 0x08;

	public static final String SERVICE_FQN = "org.springframework.stereotype.Service";
    /**
     * Annotations that mark a field as injected, checked only by isInjected.
     */
    private static final Set<String> FIELD_ANNOTATIONS = Sets.newHashSet(Resource.class.getName(), "javax.inject.Inject");
    /**
     * Methods carrying any of these annotations are invoked by the container or framework, so
     * isImplicitlyUsed reports them as used even when no caller is visible.
     */
    private static final Set<String> METHOD_ANNOTATIONS = Sets.newHashSet(Resource.class.getName(), "javax.inject.Inject", PostConstruct.class.getName(),
            "org.springframework.web.bind.annotation.RequestMapping",
            "org.springframework.ws.server.endpoint.annotation.PayloadRoot");
    public static final String SPRING_SCOPE = "org.springframework.context.annotation.Scope";
    public static final String SCOPE_PROTOTYPE = "prototype";

    /**
     * Consulted only in getBeanDefinition's last fallback. Only the first declared interface is
     * compared, so a class implementing Ordered first and a service interface second resolves to
     * the class itself.
     */
    private static final List<String> EXCLUDED_BEAN_INTERFACES = Arrays.asList(
            "org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor",
            "org.springframework.core.Ordered",
            "org.springframework.beans.factory.BeanFactoryAware",
            "com.telsaria.cuba.core.sys.AppContext.Listener",
            "com.telsaria.cuba.core.listener.AfterCompleteTransactionListener",
            "com.telsaria.cuba.core.listener.AfterDeleteEntityListener",
            "com.telsaria.cuba.core.listener.AfterInsertEntityListener",
            "com.telsaria.cuba.core.listener.AfterUpdateEntityListener",
            "com.telsaria.cuba.core.listener.BeforeAttachEntityListener",
            "com.telsaria.cuba.core.listener.BeforeCommitTransactionListener",
            "com.telsaria.cuba.core.listener.BeforeDeleteEntityListener",
            "com.telsaria.cuba.core.listener.BeforeDetachEntityListener",
            "com.telsaria.cuba.core.listener.BeforeInsertEntityListener",
            "com.telsaria.cuba.core.listener.BeforeUpdateEntityListener"
    );

    public static final String TRANSACTIONAL_EVENT_LISTENER_FQN = "org.springframework.transaction.event.TransactionalEventListener";

    /**
     * Name of the constant field that getBeanName reads a bean name from and that
     * getBeanDefinition uses to pick the defining type.
     */
    private static final String NAME_CONSTANT = "NAME";

    public static final String MANAGED_BEAN_FQN = "javax.annotation.ManagedBean";
    public static final String COMPONENT_FQN = "org.springframework.stereotype.Component";
    public static final Set<String> BEAN_ANNOTATIONS = Sets.newHashSet(MANAGED_BEAN_FQN, COMPONENT_FQN, SERVICE_FQN);
    public static final Set<String> CONTROLLER_ANNOTATIONS = Sets.newHashSet(
            "org.springframework.stereotype.Controller",
            COMPONENT_FQN,
            "org.springframework.ws.server.endpoint.annotation.Endpoint");

    public static boolean isAnnotatedAsBean(PsiClass pc) {
        return AnnotationUtil.isAnnotated(pc, BEAN_ANNOTATIONS, CHECK_TYPE) ||
                AnnotationUtil.isAnnotated(pc, CONTROLLER_ANNOTATIONS, CHECK_TYPE);
    }

    public static boolean isInjected(PsiField field) {
        return AnnotationUtil.isAnnotated(field, FIELD_ANNOTATIONS, CHECK_TYPE);
    }

    public static boolean isImplicitlyUsed(PsiMethod method) {
        return AnnotationUtil.isAnnotated(method, METHOD_ANNOTATIONS, CHECK_TYPE);
    }

    public static boolean isPrototypeBean(PsiClass pc) {
        PsiAnnotation annotation = pc.getAnnotation(SPRING_SCOPE);
        if (annotation != null) {
            // value takes precedence and scopeName is used only when value is blank or missing,
            // e.g. @Scope(scopeName = "prototype") yields "prototype"; the comparison is exact and
            // case-sensitive.
            String scopeName = defaultIfBlank(getStringAttributeValue(annotation, "value"),
                    getStringAttributeValue(annotation, "scopeName"));
            return SCOPE_PROTOTYPE.equals(scopeName);
        }
        // A class without @Scope is always reported as not prototype.
        return false;
    }

    @Nullable
    public static String getBeanName(PsiClass pc) {
        // If @Component declares a value attribute, its string result is returned as is, even if
        // null, and the NAME constant is not consulted.
        PsiAnnotation annotation = pc.getAnnotation(COMPONENT_FQN);
        if (annotation != null) {
            PsiAnnotationMemberValue value = annotation.findDeclaredAttributeValue("value");
            if (value != null) {
                return getStringAttributeValue(value);
            }
        }
        // Passing true also searches base classes, so an inherited static NAME is accepted. Only a
        // literal initializer is read; a NAME built by concatenation or from another constant is
        // not a PsiLiteralExpression and gives null.
        PsiField nameField = pc.findFieldByName(NAME_CONSTANT, true);
        // The modifier list is null-checked before hasModifierProperty is called on it.
        if (nameField != null && nameField.getModifierList() != null &&
                nameField.getModifierList().hasModifierProperty("static")) {
            PsiExpression initializer = nameField.getInitializer();
            if (initializer instanceof PsiLiteralExpression) {
                Object value = ((PsiLiteralExpression) initializer).getValue();
                if (value instanceof String) {
                    return (String) value;
                }
            }
        }
        return null;
    }

    /**
     * Every path returns a non-null class, and pc itself is the last resort when no interface or
     * NAME constant qualifies.
     */
    public static PsiClass getBeanDefinition(PsiClass pc) {
        PsiClass beanInterface = getInterfaceWithConstantName(pc);
        if (beanInterface != null) return beanInterface;

        // Unlike getBeanName, this looks only at the class's own fields and checks only that the
        // type is String, not that the field is static or has a literal initializer.
        PsiField nameField = pc.findFieldByName(NAME_CONSTANT, false);
        if (nameField != null && nameField.getType().equalsToText("java.lang.String")) {
            return pc;
        }

        PsiClass[] interfaces = pc.getInterfaces();
        if (interfaces.length != 0) {
            PsiClass intface = interfaces[0];
            if (!EXCLUDED_BEAN_INTERFACES.contains(intface.getQualifiedName()))
                return intface;
        }

        return pc;
    }

    @Nullable
    private static PsiClass getInterfaceWithConstantName(PsiClass pc) {
        // Entries are visited in the set's insertion order, and classes are skipped. The search
        // recurses into an interface before moving to the next entry, so a match deeper under an
        // earlier interface beats a direct match on a later one.
        LinkedHashSet<PsiClass> superClasses = InheritanceUtil.getSuperClasses(pc);
        for (PsiClass superClass : superClasses) {
            if (!superClass.isInterface()) {
                continue;
            }
            PsiField nameField = superClass.findFieldByName(NAME_CONSTANT, false);
            if (nameField != null && nameField.getType().equalsToText("java.lang.String")) {
                return superClass;
            }
            PsiClass interfaceWithConstant = getInterfaceWithConstantName(superClass);
            if (interfaceWithConstant != null) return interfaceWithConstant;
        }
        return null;
    }
}
