/*
 * Decides whether a PSI class can be injected, by checking it against a hardcoded list of project
 * beans, the bean definitions that the bean index finds in the context element's resolve scope,
 * and the middleware services found from that context. Each walk-based check shares a one-element
 * boolean array with its callback, because a lambda can only capture effectively final locals. The
 * callback sets the flag on the first match and returns false so the walk can stop early.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.indexing.bean.BeanSearch;
import com.telsaria.studio.intellij.metadata.HardcodedProjectBeans;
import com.telsaria.studio.intellij.spring.MiddlewareServiceSearch;
import com.telsaria.studio.intellij.spring.MiddlewareServiceSearch.ServiceRegistrationInfo;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.jgoodies.common.base.Objects;

import org.apache.commons.lang3.StringUtils;

public class InjectableTypeUtil {

    /**
     * Checks the hardcoded list first, then the bean definitions visible from context. A class
     * matches by equal name, as a subclass of a bean class or as a supertype of one. Definitions
     * whose names end in "MBean" are ignored.
     */
    public static boolean isProjectBean(Project project, PsiElement context, PsiClass clazz) {
        // The hardcoded list is keyed by qualified name, so a class with no qualified name (for
        // example, an anonymous class) cannot match it.
        if (HardcodedProjectBeans.get().contains(clazz.getQualifiedName())) {
            return true;
        }

        // Holder that the lambda below writes to; a plain boolean local could not be assigned from
        // inside the callback.
        boolean[] result = {false};
        BeanSearch instance = BeanSearch.getInstance(project);
        // The walk is limited to the resolve scope of the context element rather than of the class
        // being tested.
        instance.walkBeanDefinitionClasses(context.getResolveScope(), it -> {
            PsiClass beanClass = (PsiClass) it;
            String qualifiedName = beanClass.getQualifiedName();
            if (StringUtils.isNotBlank(qualifiedName) && !qualifiedName.endsWith("MBean")) {
                // Inheritance is checked in both directions with deep search on. A concrete bean
                // class therefore accepts an interface it implements, and a bean typed by an
                // interface accepts any implementation of it.
                if (Objects.equals(qualifiedName, clazz.getQualifiedName()) || clazz.isInheritor(beanClass, true)
                        || beanClass.isInheritor(clazz, true)) {
                    result[0] = true;
                    // Returning false tells the walker that a match was found and no further
                    // definitions need to be visited.
                    return false;
                }
            }
            // Returning true keeps the walk going for blank names, names ending in "MBean" and
            // definitions that do not match.
            return true;
        });
        if (result[0]) {
            return true;
        }

        return false;
    }

    /**
     * Returns true only if a registered service class has exactly the same qualified name; unlike
     * isProjectBean, subclasses and supertypes are not accepted.
     */
    public static boolean isService(Project project, PsiElement context, PsiClass clazz) {
        boolean[] result = {false};
        // The walk is driven by the context element, and each visited item is treated as a
        // ServiceRegistrationInfo.
        MiddlewareServiceSearch.getInstance(project).walk(context, o -> {
            ServiceRegistrationInfo info = (ServiceRegistrationInfo) o;
            if (Objects.equals(info.serviceClass.getQualifiedName(), clazz.getQualifiedName())) {
                result[0] = true;
                return false;
            }
            return true;
        });
        if (result[0]) {
            return true;
        }
        return false;
    }

    public static boolean isCubaInterfaceConfig(PsiClass clazz) {
        // Delegates the deep inheritance test against the named Config type to MetadataUtil,
        // passing true as its last argument.
        return MetadataUtil.isDeepInheritor(clazz, "com.telsaria.cuba.core.config.Config", true);
    }

}
