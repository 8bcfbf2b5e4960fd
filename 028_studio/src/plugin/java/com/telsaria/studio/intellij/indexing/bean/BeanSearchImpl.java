/*
 * Finds Spring-style bean classes by resolving the Component, Service and ManagedBean annotation
 * classes, merging an annotated-elements search for each into one query, and filtering every hit
 * through SpringUtils before passing the resulting bean definition to the caller's processor.
 * walkBeanClassesWithName reuses that walk and adds a bean name check, so both share the same
 * filtering and stop rules. A processor returning false ends the walk early.
 */
package com.telsaria.studio.intellij.indexing.bean;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.QueryUtil;
import com.telsaria.studio.intellij.spring.SpringUtils;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.AnnotatedElementsSearch;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.EmptyQuery;
import com.intellij.util.MergeQuery;
import com.intellij.util.Processor;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

/**
 * Simple facility for beans indexing which utilizes IntelliJ IDEA advanced features
 */
public class BeanSearchImpl extends BeanSearch {

    /**
     * Fully qualified names resolved by getBeanAnnotations; a name that does not resolve in the
     * project is skipped, not reported as an error.
     */
    private static final List<String> ANNOTATION_NAMES = Arrays.asList(
            "org.springframework.stereotype.Component",
            "org.springframework.stereotype.Service",
            "javax.annotation.ManagedBean"
    );

    private static final Logger LOGGER = Logger.getInstance(BeanSearchImpl.class);

    private final Project project;
    private final JavaPsiFacade javaPsiFacade;

    /**
     * project supplies the all-scope used to look up the annotation classes, and javaPsiFacade
     * does that lookup.
     */
    public BeanSearchImpl(Project project, JavaPsiFacade javaPsiFacade) {
        this.project = project;
        this.javaPsiFacade = javaPsiFacade;
    }

    @Override
    public void walkBeanDefinitionClasses(GlobalSearchScope scope, Processor<PsiClass> processor) {
        MetadataUtil.ra(() -> {
            try {
                getBeansQuery(scope)
                        .forEach(pc -> {

                            // Annotation and enum types are excluded even when annotated, and
                            // classes SpringUtils marks as prototype beans are left out.
                            if (!pc.isAnnotationType()
                                    && !pc.isEnum()
                                    && SpringUtils.isAnnotatedAsBean(pc)
                                    && !SpringUtils.isPrototypeBean(pc)) {
                                PsiClass beanDefinition = SpringUtils.getBeanDefinition(pc);
                                if (beanDefinition != null) {
                                    // The definition may be a different class from the annotated
                                    // one, so it is checked against the scope again; returning the
                                    // processor's result lets a false stop forEach.
                                    if (scope.accept(PsiUtilCore.getVirtualFile(beanDefinition))) {
                                        return processor.process(beanDefinition);
                                    }
                                }
                            }
                            // Returning true keeps the search going past rejected candidates.
                            return true;
                        });
            } catch (IndexNotReadyException e) {
                LOGGER.warn("IndexNotReadyException on BeanSearchImpl.walkBeanDefinitionClasses", e);
            }
        });
    }

    @Override
    public void walkBeanClassesWithName(GlobalSearchScope scope, String beanName, Processor<PsiClass> processor) {
        walkBeanDefinitionClasses(scope, pc -> {
            // beanName must be non-null, and the name is taken from the bean definition class, not
            // from the annotated class.
            if (beanName.equals(SpringUtils.getBeanName(pc))) {
                return processor.process(pc);
            } else {
                return true;
            }
        });
    }

    /**
     * With three annotation classes a, b and c found, the reduce builds MergeQuery(MergeQuery(a,
     * b), c); with none it falls back to an empty query, so callers get no results rather than an
     * error.
     */
    private Query<PsiClass> getBeansQuery(GlobalSearchScope scope) {
        final Collection<PsiClass> annotations = getBeanAnnotations();

        //noinspection Convert2MethodRef
        return QueryUtil.uniqueByFqn(StreamEx.of(annotations)
                .map(pc -> AnnotatedElementsSearch.searchElements(pc, scope, PsiClass.class))
                .<Query>reduce(MergeQuery::new)
                .orElse(EmptyQuery.getEmptyQuery()));
    }

    private Collection<PsiClass> getBeanAnnotations() {
        final List<PsiClass> list = new ArrayList<>();
        for (String name : ANNOTATION_NAMES) {
            // allScope lets the annotation classes be found in libraries as well as in project
            // sources.
            final PsiClass pc = javaPsiFacade.findClass(name, GlobalSearchScope.allScope(project));
            if (pc != null) {
                list.add(pc);
            }
        }
        if (list.isEmpty()) {
            LOGGER.debug("No spring components annotation found");
        }
        return list;
    }
}
