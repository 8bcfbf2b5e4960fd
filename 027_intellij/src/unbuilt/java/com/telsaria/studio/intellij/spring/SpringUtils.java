/*
 * Answers Spring and CUBA questions about PSI elements by matching fully qualified annotation
 * names and a String constant named NAME. The annotation sets below feed the checks for bean
 * classes, injected fields and implicitly used methods. The scope, name and definition lookups
 * read annotation attributes and the NAME field directly. Every method is static and keeps no
 * state, so results depend only on the PSI passed in and the fixed name lists.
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
import com.intellij.psi.PsiModifier;
import com.intellij.psi.util.InheritanceUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class SpringUtils {

    public static final String SERVICE_FQN = "org.springframework.stereotype.Service";

    /**
     * Annotations that mark a field as filled by the container; isInjected matches a field
     * carrying any one of them.
     */
    private static final Set<String> FIELD_ANNOTATIONS = Sets.newHashSet(Resource.class.getName(),
            "javax.inject.Inject",
            "org.springframework.beans.factory.annotation.Autowired",
            "javax.inject.Named");

    public static final String MANAGED_BEAN_FQN = "javax.annotation.ManagedBean";
    public static final String COMPONENT_FQN = "org.springframework.stereotype.Component";

    /**
     * A class matching either this set or CONTROLLER_ANNOTATIONS counts as a bean in
     * isAnnotatedAsBean, so Component appearing in both sets does not change the result.
     */
    public static final Set<String> BEAN_ANNOTATIONS = Sets.newHashSet(MANAGED_BEAN_FQN, COMPONENT_FQN, SERVICE_FQN);
    public static final Set<String> CONTROLLER_ANNOTATIONS = Sets.newHashSet("org.springframework.stereotype.Controller", COMPONENT_FQN, "org.springframework.ws.server.endpoint.annotation.Endpoint");
    /**
     * A method carrying any of these is reported by isImplicitlyUsed even when no caller is
     * visible.
     */
    private static final Set<String> METHOD_ANNOTATIONS = Sets.newHashSet(Resource.class.getName(), "javax.inject.Inject", PostConstruct.class.getName(), "org.springframework.web.bind.annotation.RequestMapping", "org.springframework.ws.server.endpoint.annotation.PayloadRoot");

    public static final String SPRING_SCOPE = "org.springframework.context.annotation.Scope";
    public static final String SCOPE_PROTOTYPE = "prototype";
    private static final String NAME_CONSTANT = "NAME";
    /**
     * getBeanDefinition never returns one of these as a bean's first interface. Nested types are
     * written with a dot, which matches the form getQualifiedName produces.
     */
    private static final List<String> EXCLUDED_BEAN_INTERFACES = Arrays.asList(
            "org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor",
            "org.springframework.core.Ordered",
            "org.springframework.beans.factory.BeanFactoryAware",
            // CUBA specific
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

    public static boolean isAnnotatedAsBean(PsiClass psiClass)
    {
        return com.intellij.codeInsight.AnnotationUtil.isAnnotated(psiClass, BEAN_ANNOTATIONS, 8)
            || com.intellij.codeInsight.AnnotationUtil.isAnnotated(psiClass, CONTROLLER_ANNOTATIONS, 8);
    }

    public static boolean isInjected(PsiField psiField) {
        return com.intellij.codeInsight.AnnotationUtil.isAnnotated(psiField, FIELD_ANNOTATIONS, 8);
    }

    public static boolean isImplicitlyUsed(PsiMethod psiMethod) {
        return com.intellij.codeInsight.AnnotationUtil.isAnnotated(psiMethod, METHOD_ANNOTATIONS, 8);
    }

    public static boolean isPrototypeBean(PsiClass psiClass) {
        PsiAnnotation scopeAnnotation = psiClass.getAnnotation(SPRING_SCOPE);
        if (scopeAnnotation != null) {
            // The value attribute wins unless it is blank; otherwise scopeName is used. For
            // example, @Scope(scopeName = "prototype") leaves value absent, falls back to
            // "prototype" and returns true.
            return SCOPE_PROTOTYPE.equals(StringUtils.defaultIfBlank(AnnotationUtil.getStringAttributeValue(scopeAnnotation, "value"),
                    AnnotationUtil.getStringAttributeValue(scopeAnnotation, "scopeName")));
        }
        return false;
    }

    @Nullable
    public static String getBeanName(PsiClass component) {
        PsiAnnotation componentAnnotation = component.getAnnotation(COMPONENT_FQN);
        if (componentAnnotation != null) {
            // findDeclaredAttributeValue only sees an explicitly written value, so a bare
            // @Component falls through to the NAME lookup. A written value is returned as is, and
            // the NAME field is then not consulted.
            PsiAnnotationMemberValue value = componentAnnotation.findDeclaredAttributeValue("value");
            if (value != null) {
                return AnnotationUtil.getStringAttributeValue(value);
            }
        }

        // Passing true also searches superclasses and interfaces, so an inherited static NAME
        // counts.
        PsiField field = component.findFieldByName(NAME_CONSTANT, true);
        if (field != null && field.getModifierList() != null && field.getModifierList().hasModifierProperty(PsiModifier.STATIC)) {
            PsiExpression initializer = field.getInitializer();
            // Only a plain literal initializer is read, so a concatenation or a reference to
            // another constant gives null.
            if (initializer instanceof PsiLiteralExpression) {
                Object value = ((PsiLiteralExpression) initializer).getValue();
                if (value instanceof String) {
                    return ((String) value);
                }
            }
        }

        return null;
    }

    /**
     * Returns the class that defines the bean: a super-interface declaring a String NAME constant,
     * the class itself if it declares a String NAME field, otherwise its first interface
     * unless that interface is one of the excluded ones.
     */
    public static PsiClass getBeanDefinition(PsiClass javaClass) {
        PsiClass interfaceWithConstantName = getInterfaceWithConstantName(javaClass);
        if (interfaceWithConstantName != null) {
            return interfaceWithConstantName;
        }

        // Passing false limits the lookup to fields declared in this class itself, unlike
        // getBeanName.
        PsiField field = javaClass.findFieldByName(NAME_CONSTANT, false);
        if (field != null && field.getType().equalsToText(String.class.getName())) {
            return javaClass;
        }

        // Only the first implemented interface is considered, and later ones are never checked.
        PsiClass[] interfaces = javaClass.getInterfaces();
        if (interfaces.length != 0 && !EXCLUDED_BEAN_INTERFACES.contains(interfaces[0].getQualifiedName())) {
            return interfaces[0];
        }

        // Also reached when the first interface is on the excluded list.
        return javaClass;
    }

    @Nullable
    private static PsiClass getInterfaceWithConstantName(PsiClass javaClass) {
        // Each interface among these supertypes is checked for its own String NAME field. It is
        // then searched recursively through its own supertypes before the next one is tried, so
        // the first hit in iteration order wins.
        Set<PsiClass> superClasses = InheritanceUtil.getSuperClasses(javaClass);
        for (PsiClass superClass : superClasses) {
            if (superClass.isInterface()) {
                PsiField field = superClass.findFieldByName(NAME_CONSTANT, false);
                if (field != null && field.getType().equalsToText(String.class.getName())) {
                    return superClass;
                }
                PsiClass result = getInterfaceWithConstantName(superClass);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
