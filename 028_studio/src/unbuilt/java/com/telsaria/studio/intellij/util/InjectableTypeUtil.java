/*
 * Classifies the type of an injected field as a project bean, a middleware service or a config
 * interface. The first two checks walk search results through callbacks that return false to stop
 * at the first match. A one-element array carries the result out of each lambda.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.indexing.bean.BeanSearch;
import com.telsaria.studio.intellij.metadata.HardcodedProjectBeans;
import com.telsaria.studio.intellij.spring.MiddlewareServiceSearch;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.jgoodies.common.base.Objects;

import org.apache.commons.lang.StringUtils;

public class InjectableTypeUtil {
    public static boolean isProjectBean(Project project, PsiElement field, PsiClass injectableType) {
        // A one-element array is used because a lambda cannot assign a local variable.
        boolean[] isBean = {false};
        // Types on the hardcoded bean list return true without any search.
        if (HardcodedProjectBeans.get().contains(injectableType.getQualifiedName())) {
            return true;
        }
        BeanSearch beanSearch = BeanSearch.getInstance(project);
        // The search uses the field's resolve scope, so only bean classes visible from the field's
        // location are considered.
        beanSearch.walkBeanDefinitionClasses(field.getResolveScope(), targetClass -> {
            String beanQualifiedName = targetClass.getQualifiedName();
            // Class names ending in MBean are skipped. A bean matches when its class equals
            // injectableType, is a subtype of it or is a supertype of it. The callback returns
            // false once a match is found.
            if (StringUtils.isNotBlank(beanQualifiedName)
                    && !beanQualifiedName.endsWith("MBean") // ignore MBeans
                    && (Objects.equals(beanQualifiedName, injectableType.getQualifiedName())
                    || targetClass.isInheritor(injectableType, true)
                    || injectableType.isInheritor(targetClass, true))) {
                isBean[0] = true;
                return false;
            }
            return true;
        });
        return isBean[0];
    }

    public static boolean isService(Project project, PsiElement field, PsiClass injectableType) {
        boolean[] isService = {false};
        MiddlewareServiceSearch middlewareServiceSearch = MiddlewareServiceSearch.getInstance(project);
        middlewareServiceSearch.walk(field, serviceInfo -> {
            // Services match only on an exact qualified name, unlike beans, which also accept
            // subtypes and supertypes.
            if (Objects.equals(serviceInfo.serviceClass.getQualifiedName(), injectableType.getQualifiedName())) {
                isService[0] = true;
                return false;
            }
            return true;
        });
        return isService[0];
    }

    public static boolean isCubaInterfaceConfig(PsiClass injectableType) {
        // True when the type inherits, directly or deeply, from the Config interface named here.
        return MetadataUtil.isDeepInheritor(injectableType, "com.telsaria.cuba.core.config.Config", true);
    }
}
