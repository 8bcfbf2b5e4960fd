/*
 * Bean-reference property whose options are Spring bean names found in the project. For each
 * interface FQN in the configured options, getOptions resolves the class in the project's full
 * scope. It then walks the bean definition classes through BeanSearch and collects the bean name
 * of every class that implements, extends or equals that interface. Results from all interfaces
 * are merged into one ordered set.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.intellij.indexing.bean.BeanSearch;
import com.telsaria.studio.intellij.spring.SpringUtils;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class StudioBeanRefComponentProperty extends StudioComponentProperty {
    private List<String> options;

    public StudioBeanRefComponentProperty(StudioPropertyInfo studioPropertyInfo, List<String> options) {
        super(studioPropertyInfo, StudioPropertyType.BEAN_REF, ComponentProperty.Type.STRING);
        this.options = options;
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<?> getOptions(Component component, Screen screen) {
        Set<String> res = new LinkedHashSet<>();
        // A property that is not required gets an empty entry first, standing for no bean.
        if (!isRequired()) {
            res.add("");
        }
        for (String option : this.options) {
            // The LinkedHashSet drops a bean name found again under a later interface and keeps it
            // at its first position.
            res.addAll(findBeansByInterface(option, screen.getProject()));
        }
        return res;
    }

    private List<String> findBeansByInterface(String interfaceName, Project project) {
        JavaPsiFacade instance = JavaPsiFacade.getInstance(project);
        BeanSearch beanSearchInstance = BeanSearch.getInstance(project);
        List<String> beancodes = new ArrayList<>();

        // An interface name that does not resolve contributes nothing, and the bean walk is
        // skipped for it.
        PsiClass interfaceClass = instance.findClass(interfaceName, GlobalSearchScope.allScope(project));
        if (interfaceClass != null) {
            beanSearchInstance.walkBeanDefinitionClasses(GlobalSearchScope.allScope(project), psiClass -> {
                // isInheritor with deep set to true also matches indirect implementors.
                // isEquivalentTo covers a bean class that is the interface class itself.
                if (psiClass.isInheritor(interfaceClass, true) ||
                        psiClass.isEquivalentTo(interfaceClass)) {
                    String beanName = SpringUtils.getBeanName(psiClass);
                    // Matching classes without a bean name are left out of the options.
                    if (beanName != null) {
                        beancodes.add(beanName);
                    }
                }

                return true;
            });
        }

        return beancodes;
    }

}
