/*
 * Presents an IDE PSI class as the Enum model. It keeps a smart pointer to the class and reads the
 * package, name, implemented interfaces and underlying value Type from the live PSI through
 * MetadataUtil.ra. Enum values come from the project's EnumCacheProvider. copyFrom writes a model
 * back into the PSI through the EnumParser language service, inside a write action. Each accessor
 * resolves the pointer again, so an instance can outlive edits to the class. isValid reports
 * whether the class still exists: getPsiClass throws when it does not, while the name accessors
 * return placeholder strings instead.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.enumd.EnumParser;
import com.telsaria.studio.backend.multilanguage.LanguageServiceManager;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiType;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.impl.source.PsiClassImpl;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.ClassUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("squid:MaximumInheritanceDepth")
public class EnumPsi extends Enum {

    public static final String CUBA_ENUM_INTERFACE_NAME = "EnumClass";

    /**
     * A smart pointer rather than a direct reference, so the element can be re-resolved after the
     * PSI tree is rebuilt.
     */
    protected SmartPsiElementPointer<PsiClass> psiClassPointer;
    private EnumCacheProvider cacheProvider;

    protected EnumPsi(PsiClass psiClass) {
        psiClassPointer = MetadataUtil.ra((Computable<SmartPsiElementPointer<PsiClass>>) () -> SmartPointerManager.getInstance(psiClass.getProject()).createSmartPsiElementPointer(psiClass));
        cacheProvider = EnumCacheProvider.getInstance(psiClass.getProject());
    }

    /**
     * Factory used instead of the protected constructor. Instances are produced through
     * MetadataUtil.raPsiCached with a factory that prefers the source PsiClass implementation.
     * When a non-source class has a qualified name and SearchHelper finds a matching source class
     * in the project's all-scope, the wrapper points at that source class; otherwise it wraps the
     * given class.
     */
    @NotNull
    public static EnumPsi getInstance(PsiClass psiClass) {
        EnumPsi entityPsi = MetadataUtil.raPsiCached(psiClass, () -> {
            //Replace a non-source PsiClass implementation with the source class, if one is found
            if (!(psiClass instanceof PsiClassImpl) && StringUtils.isNotBlank(psiClass.getQualifiedName())) {
                Project project = psiClass.getProject();
                SearchHelper instance = SearchHelper.getInstance(project);

                PsiClass realPsiClass = instance.findSourceClass(psiClass.getQualifiedName(),
                        GlobalSearchScope.allScope(project), false);
                if (realPsiClass != null) {
                    return new EnumPsi(realPsiClass);
                }
            }
            return new EnumPsi(psiClass);
        });
        assert entityPsi != null;
        return entityPsi;
    }

    /**
     * Collects the simple names of the direct super types, skipping "Enum". The list is returned
     * unmodifiable.
     */
    @Override
    public List<String> getImplements() {
        return MetadataUtil.ra((Computable<List<String>>) () -> {
            List<String> list = new ArrayList<>();
            for (PsiClassType type : getPsiClass().getSuperTypes()) {
                String typeName = type.getName();
                if (!"Enum".equals(typeName)) {
                    list.add(typeName);
                }
            }
            return Collections.unmodifiableList(list);
        });
    }

    /**
     * Returns "" rather than throwing once the class has disappeared, because getPsiClass would
     * throw in that case.
     */
    @Override
    public String getPackageName() {
        return isValid() ? MetadataUtil.ra((Computable<String>) () -> ClassUtil.extractPackageName(getPsiClass().getQualifiedName())) : "";
    }

    @Override
    public String getClassName() {
        return isValid() ? MetadataUtil.ra((Computable<String>) () -> getPsiClass().getName()) : "error.NonExistentClass";
    }

    @Override
    public Type getType() {
        return MetadataUtil.ra((Computable<Type>) () -> getType(getPsiClass()::getSuperTypes));
    }

    /**
     * Walks super types depth-first, ignoring Enum and Object. When it meets EnumClass with
     * exactly one type argument, it resolves that argument's presentable text with Type.valueOf,
     * so the text must match a constant name exactly or the result is null. An EnumClass with any
     * other argument count is skipped without recursion. Every other class type is searched
     * recursively, and the first non-null result wins. Null means no mapping was found.
     */
    @Nullable
    private Type getType(SuperTypesOwner superTypesOwner) {
        for (PsiType superType : superTypesOwner.getSuperTypes()) {
            if (superType instanceof PsiClassType) {
                PsiClassType psiClassType = (PsiClassType) superType;
                String typeName = psiClassType.getName();
                if ("Enum".equals(typeName) || "Object".equals(typeName)) {
                    continue;
                }

                if (CUBA_ENUM_INTERFACE_NAME.equals(typeName)) {
                    if (psiClassType.getParameterCount() == 1) {
                        PsiType psiType = psiClassType.getParameters()[0];
                        try {
                            return Type.valueOf(psiType.getPresentableText());
                        } catch (IllegalArgumentException e) {
                            return null;
                        }
                    }
                } else {
                    Type innerType = getType(psiClassType::getSuperTypes);
                    if (innerType != null) {
                        return innerType;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Values are read from the project-level cache provider rather than parsed here.
     */
    @Override
    public List<Value> getValues() {
        return cacheProvider.getValues(getPsiClass());
    }

    @Override
    public String getFqn() {
        return isValid() ? MetadataUtil.ra((Computable<String>) () -> getPsiClass().getQualifiedName()) : "error.NonExistentClass";
    }

    /**
     * Overwrites the PSI class from sourceModel and returns this wrapper, not a new object. The
     * assertion requires an EnumParser service for the class's language.
     */
    @Override
    public Enum copyFrom(Enum sourceModel) {
        WriteAction.run(() -> {
            PsiClass psiClass = getPsiClass();
            EnumParser emService = LanguageServiceManager.getService(psiClass, EnumParser.class);
            assert emService != null;
            emService.modelToPsi(psiClass, sourceModel);
        });
        return this;
    }

    /**
     * Throws IllegalStateException when the pointed-to class no longer exists. Callers that can
     * tolerate that should check isValid first.
     */
    @NotNull
    public PsiClass getPsiClass() {
        PsiClass psiClass = MetadataUtil.ra((Computable<PsiClass>) psiClassPointer::getElement);
        if (psiClass == null) {
            throw new IllegalStateException();
        }
        return psiClass;
    }

    @Override
    public boolean isValid() {
        return MetadataUtil.ra((Computable<PsiClass>) psiClassPointer::getElement) != null;
    }
}
