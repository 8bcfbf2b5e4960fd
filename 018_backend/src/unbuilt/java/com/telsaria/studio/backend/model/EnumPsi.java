/*
 * Presents an IntelliJ PSI class as an Enum, held through a smart pointer and resolved on every
 * call. getInstance caches one instance per class through MetadataUtil.raPsiCached, and swaps in
 * the matching source class when one is found. Values come from the project's EnumCacheProvider,
 * and implements and write-back go through EnumParser. copyFrom writes another Enum's content into
 * this class inside a write action.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.enumd.EnumParser;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiType;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.impl.source.PsiClassImpl;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.ClassUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class EnumPsi extends Enum {

    protected SmartPsiElementPointer<PsiClass> psiClassPointer;

    private EnumCacheProvider cacheProvider;

    protected EnumPsi(PsiClass psiClass) {
        psiClassPointer = MetadataUtil.ra(() -> SmartPointerManager.getInstance(psiClass.getProject()).createSmartPsiElementPointer(psiClass));
        cacheProvider = EnumCacheProvider.getInstance(psiClass.getProject());
    }

    @NotNull
    public synchronized static EnumPsi getInstance(PsiClass psiClass) {
        // Synchronized on the class and cached per psiClass, so repeated calls return the instance
        // built on the first call.
        EnumPsi instance = MetadataUtil.raPsiCached(psiClass, () -> {
            EnumPsi model;
            // Any class other than PsiClassImpl that has a non-blank qualified name is searched
            // for by that name as a source class in all scopes. The source class is wrapped if
            // found; otherwise the given class is.
            if (!(psiClass instanceof PsiClassImpl) && StringUtils.isNotBlank(psiClass.getQualifiedName())) {
                Project project = psiClass.getProject();
                PsiClass cls = SearchHelper.getInstance(project)
                        .findSourceClass(psiClass.getQualifiedName(), GlobalSearchScope.allScope(project), false);
                model = cls != null ? new EnumPsi(cls) : new EnumPsi(psiClass);
            } else {
                model = new EnumPsi(psiClass);
            }

            return model;
        });
        return instance;
    }

    @Override
    public List<String> getImplements() {
        return MetadataUtil.ra(() -> {
            return EnumParser.getInstance(getPsiClass().getProject()).getImplements(getPsiClass());
        });
    }

    @Override
    public String getPackageName() {
        return MetadataUtil.ra(() -> {
            return ClassUtil.extractPackageName(getPsiClass().getQualifiedName());
        });
    }

    @Override
    public String getClassName() {
        return MetadataUtil.ra(() -> {
            return getPsiClass().getName();
        });
    }

    @Override
    public Type getType() {
        return MetadataUtil.ra(() -> {
            // Only a supertype named "EnumClass" with exactly one type parameter decides the type.
            // All others, including "Enum", are skipped and the loop goes on.
            PsiClassType[] superTypes = getPsiClass().getSuperTypes();
            for (PsiClassType superType : superTypes) {
                String superTypeClassName = superType.getName();
                if ("Enum".equals(superTypeClassName) || !"EnumClass".equals(superTypeClassName))
                    continue;
                PsiType[] parameters = superType.getParameters();
                if (parameters.length == 1) {
                    PsiType parameter = parameters[0];
                    // The parameter's presentable text must equal a Type constant name, for
                    // example EnumClass<String> gives Type.valueOf("String"). An unknown name
                    // gives null instead of an exception.
                    String typeValue = parameter.getPresentableText();
                    try {
                        return Type.valueOf(typeValue);
                    } catch (IllegalArgumentException ex) {
                        return null;
                    }
                }
            }
            // Null when no supertype qualifies.
            return null;
        });

    }

    @Override
    public List<Enum.Value> getValues() {
        // Values are read from the cache provider rather than parsed here.
        return cacheProvider.getValues(getPsiClass());
    }

    @Override
    public String getFqn() {
        return MetadataUtil.ra(() -> {
            return getPsiClass().getQualifiedName();
        });
    }

    @Override
    public Enum copyFrom(Enum entity) {
        // EnumParser.modelToPsi runs inside WriteAction.run on the resolved class. The method
        // returns this, so later getters read the rewritten class.
        WriteAction.run(() -> {
            PsiClass psiClass = getPsiClass();
            EnumParser.getInstance(psiClass.getProject()).modelToPsi(psiClass, entity);
        });
        return this;
    }

    @NotNull
    public PsiClass getPsiClass() {
        // Fails with IllegalStateException when the pointer is unset or no longer resolves, and
        // the element is then fetched again.
        if (psiClassPointer == null || psiClassPointer.getElement() == null) throw new IllegalStateException();
        PsiClass psiClass = psiClassPointer.getElement();
        if (psiClass == null) throw new IllegalStateException();
        return psiClass;
    }
}
