/*
 * Finds classes annotated with ActionType and reports their type names, optionally only those
 * whose methods accept a given component type. It can also hand a caller the classes for one type
 * name. Every public query goes through walkActionClasses, which runs the search built by
 * getActionClassesQuery and passes each distinct class to a processor once. An index that is not
 * ready ends a walk quietly, so callers may get partial or empty results.
 */
package com.telsaria.studio.backend.screen.indexing;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.QueryUtil;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.AnnotatedElementsSearch;
import com.intellij.psi.util.InheritanceUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.EmptyQuery;
import com.intellij.util.Processor;
import com.intellij.util.Query;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class ActionTypeSearch extends UserDataHolderBase {

    private static final Logger LOGGER = Logger.getInstance(ActionTypeSearch.class);

    private Project project;
    private JavaPsiFacade javaPsiFacade;

    public ActionTypeSearch(Project project, JavaPsiFacade javaPsiFacade) {
        this.project = project;
        this.javaPsiFacade = javaPsiFacade;
    }

    /**
     * Returns the instance registered as a project service with the platform's service manager.
     */
    public static ActionTypeSearch getInstance(Project project) {
        return ServiceManager.getService(project, ActionTypeSearch.class);
    }

    public void walkActionClasses(GlobalSearchScope searchScope, Processor<PsiClass> processor) {
        try {
            // Guards against the search yielding the same class object twice. A repeat returns
            // true, so the walk keeps going without reaching the processor. A new class goes to
            // the processor, and a false return from it stops the walk.
            Set<PsiClass> seen = new HashSet<>();
            MetadataUtil.ra((Computable<Boolean>) () -> getActionClassesQuery(searchScope)
                    .forEach((Processor<PsiClass>) pc -> !seen.add(pc) || processor.process(pc)));
        } catch (IndexNotReadyException e) {
            LOGGER.debug("IndexNotReadyException on walkActionClasses", e);
        }
    }

    public Collection<String> getAllActionTypes(GlobalSearchScope scope) {
        // The linked set drops repeated type names and keeps first-seen order. Blank names and
        // classes without the annotation are passed over.
        final Set<String> actionTypes = new LinkedHashSet<>();

        walkActionClasses(scope, pc -> {
            PsiAnnotation annotation = pc.getAnnotation("com.telsaria.cuba.gui.components.ActionType");
            if (annotation == null) {
                return true;
            }

            String typeName = CubaAnnotationUtil.getStringAttributeValue(annotation, "value");
            if (StringUtils.isNotBlank(typeName)) {
                actionTypes.add(typeName);
            }
            return true;
        });

        return actionTypes;
    }

    /**
     * Action types whose class works on the given component: some method of the class (its own or
     * inherited) takes a parameter of that component type or of a subtype. A null componentFqn
     * gives every action type. Each type name appears once, in first-seen order.
     */
    public Collection<ActionTypeInfo> getAllActionTypes(GlobalSearchScope scope, @Nullable String componentFqn) {
        final Map<String, ActionTypeInfo> actionTypes = new LinkedHashMap<>();

        walkActionClasses(scope, pc -> {
            PsiAnnotation annotation = pc.getAnnotation("com.telsaria.cuba.gui.components.ActionType");
            if (annotation == null) {
                return true;
            }

            String typeName = CubaAnnotationUtil.getStringAttributeValue(annotation, "value");
            // With a component name given, a class is kept only when isForComponent accepts it.
            // putIfAbsent keeps the first entry for a name, so a later class with the same type
            // name adds nothing.
            if (StringUtils.isNotBlank(typeName) && (componentFqn == null || isForComponent(pc, componentFqn))) {
                actionTypes.putIfAbsent(typeName, new ActionTypeInfo(typeName));
            }
            return true;
        });

        return actionTypes.values();
    }

    /**
     * Checks only parameters of class type, so primitive and array parameters never match.
     * Example: a method taking a parameter whose class is, extends or implements the type named by
     * componentFqn gives true at the first such parameter. A class whose methods take only ints
     * and strings gives false.
     */
    private static boolean isForComponent(PsiClass actionClass, String componentFqn) {
        for (PsiMethod method : actionClass.getAllMethods()) {
            for (PsiParameter parameter : method.getParameterList().getParameters()) {
                if (parameter.getType() instanceof PsiClassType) {
                    PsiClass parameterClass = ((PsiClassType) parameter.getType()).resolve();
                    // Not strict: the component type itself counts.
                    if (InheritanceUtil.isInheritor(parameterClass, false, componentFqn)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Passes every action class whose annotation value equals actionType to the consumer. The
     * consumer's return value is ignored, so the walk always covers all classes.
     */
    public void findActionClassByType(GlobalSearchScope scope, String actionType,
                                      Processor<PsiClass> consumer) {
        walkActionClasses(scope, pc -> {
            PsiAnnotation annotation = pc.getAnnotation("com.telsaria.cuba.gui.components.ActionType");
            if (annotation != null) {
                String type = CubaAnnotationUtil.getStringAttributeValue(annotation, "value");
                if (Objects.equals(actionType, type)) {
                    consumer.process(pc);
                }
            }
            return true;
        });
    }

    private Query<PsiClass> getActionClassesQuery(GlobalSearchScope searchScope) {
        // Looked up in the whole project, not in searchScope, so the annotation is found even when
        // the narrower scope leaves out its library. When it is absent, the result is an empty
        // query.
        PsiClass actionTypeAnnotation = getActionTypeAnnotation();

        if (actionTypeAnnotation == null) {
            return new EmptyQuery<>();
        }

        Query<PsiClass> query = AnnotatedElementsSearch.searchElements(actionTypeAnnotation,
                searchScope, PsiClass.class);

        return QueryUtil.uniqueByFqn(query);
    }

    @Nullable
    private PsiClass getActionTypeAnnotation() {
        GlobalSearchScope allScope = GlobalSearchScope.allScope(project);
        return javaPsiFacade.findClass("com.telsaria.cuba.gui.components.ActionType", allScope);
    }

    /**
     * An action type found in the project: the value of its ActionType annotation.
     */
    public static class ActionTypeInfo {

        /**
         * Built by getAllActionTypes only from non-blank type names.
         */
        private final String id;

        public ActionTypeInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
