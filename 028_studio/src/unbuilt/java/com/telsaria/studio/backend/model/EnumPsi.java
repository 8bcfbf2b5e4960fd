/*
 * Presents an enum model backed by a Java class in the IDE's PSI tree. Each getter resolves the
 * current class through a smart pointer and reads from it. copyFrom writes a model back into that
 * class under a write action. Instances come from getInstance, which prefers the source class over
 * a compiled class with the same qualified name. The enum values are delegated to an
 * EnumCacheProvider obtained once per instance for the class's project.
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

public class EnumPsi extends com.telsaria.studio.backend.model.Enum {
    /**
     * A smart pointer keeps pointing at the class across reparses of the file. It yields null once
     * the class is gone, which getPsiClass turns into an exception.
     */
    protected SmartPsiElementPointer<PsiClass> psiClassPointer;

    private EnumCacheProvider cacheProvider;

    protected EnumPsi(PsiClass psiClass) {
        psiClassPointer = MetadataUtil.ra(() -> SmartPointerManager.getInstance(psiClass.getProject())
                .createSmartPsiElementPointer(psiClass));

        this.cacheProvider = EnumCacheProvider.getInstance(psiClass.getProject());
    }

    public static @NotNull EnumPsi getInstance(PsiClass psiClass) {
        EnumPsi enumPsi = MetadataUtil.raPsiCached(psiClass, () -> {
            // prefer the source class over a compiled one when it can be found
            if (!(psiClass instanceof PsiClassImpl) && StringUtils.isNotBlank(psiClass.getQualifiedName())) {
                Project project = psiClass.getProject();
                PsiClass foundPsiClass = SearchHelper.getInstance(project)
                        .findSourceClass(psiClass.getQualifiedName(), GlobalSearchScope.allScope(project), false);
                if (foundPsiClass != null) {
                    return new EnumPsi(foundPsiClass);
                }
            }

            // Falls back to the class that was passed in when no source class is found.
            return new EnumPsi(psiClass);
        });

        return enumPsi;
    }

    @Override
    public List<String> getImplements() {
        return MetadataUtil.ra(() -> {
            PsiClass psiClass = getPsiClass();
            EnumParser enumParser = EnumParser.getInstance(psiClass.getProject());
            return enumParser.getImplements(psiClass);
        });
    }

    @Override
    public String getPackageName() {
        return MetadataUtil.ra(() -> ClassUtil.extractPackageName(getPsiClass().getQualifiedName()));
    }

    @Override
    public String getClassName() {
        return MetadataUtil.ra(() -> getPsiClass().getName());
    }

    /**
     * Scans the direct supertypes for EnumClass with exactly one type argument, skipping Enum, and
     * returns the first match. For example, EnumClass<String> gives Type.valueOf("String"). A raw
     * EnumClass, or no EnumClass at all, gives null.
     */
    @Override
    public Type getType() {
        return MetadataUtil.ra(() -> {
            PsiClassType[] superTypes = getPsiClass().getSuperTypes();
            for (PsiClassType superType : superTypes) {
                String name = superType.getName();

                if (!"Enum".equals(name)) {
                    if ("EnumClass".equals(name)) {
                        if (superType.getParameterCount() == 1) {
                            PsiType psiType = superType.getParameters()[0];
                            try {
                                return Type.valueOf(psiType.getPresentableText());
                            } catch (IllegalArgumentException e) {
                                return null;
                            }
                        }
                    }
                }
            }
            return null;
        });
    }

    @Override
    public List<Value> getValues() {
        // Values are read through the project's EnumCacheProvider rather than straight from the
        // class.
        return cacheProvider.getValues(getPsiClass());
    }

    @Override
    public String getFqn() {
        return MetadataUtil.ra(() -> getPsiClass().getQualifiedName());
    }

    @Override
    public com.telsaria.studio.backend.model.Enum copyFrom(com.telsaria.studio.backend.model.Enum clazz) {
        // The model is written into the class inside a write action, which the platform allows
        // only on the event dispatch thread.
        WriteAction.run(() -> {
            PsiClass psiClass = getPsiClass();
            EnumParser enumParser = EnumParser.getInstance(psiClass.getProject());
            enumParser.modelToPsi(psiClass, clazz);
        });
        // Returns this same wrapper, now reflecting the written class, not a new object.
        return this;
    }

    @NotNull
    public PsiClass getPsiClass() {
        // Throws IllegalStateException when the pointer is missing or its class no longer exists.
        // Every getter goes through this method, so all of them fail in that case.
        if (psiClassPointer == null || psiClassPointer.getElement() == null) {
            throw new IllegalStateException();
        }
        return psiClassPointer.getElement();
    }
}
