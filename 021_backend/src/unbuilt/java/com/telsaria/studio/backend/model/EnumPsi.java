/*
 * Presents an enum class from the IDE's code model as an Enum model object, reading its package,
 * name, implemented interfaces, value type and values from a PsiClass each time they are asked
 * for. The class is held through a smart pointer, so every read first resolves it. getPsiClass
 * throws once the class is gone, which is why the name getters check isValid and return
 * placeholders. getInstance builds instances and prefers a source class over a compiled one.
 * copyFrom writes a model back into the class through the language's EnumParser inside a write
 * action.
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

public class EnumPsi extends Enum {

    /**
     * Matched against the simple name of a super type in getType, so any interface with this
     * simple name counts.
     */
    public static final String CUBA_ENUM_INTERFACE_NAME = "EnumClass";

    /**
     * A smart pointer is kept instead of the PsiClass so the reference can be resolved again after
     * the code model changes; getElement returns null when the class no longer exists.
     */
    protected SmartPsiElementPointer<PsiClass> psiClassPointer;

    private EnumCacheProvider cacheProvider;

    protected EnumPsi(PsiClass psiClass) {
        Computable<SmartPsiElementPointer<PsiClass>> pointerComputable =
                () -> SmartPointerManager.getInstance(psiClass.getProject()).createSmartPsiElementPointer(psiClass);
        this.psiClassPointer =  MetadataUtil.ra(pointerComputable);
        this.cacheProvider = EnumCacheProvider.getInstance(psiClass.getProject());
    }

    @NotNull
    public static EnumPsi getInstance(PsiClass psiClass) {
        EnumPsi ep = MetadataUtil.raPsiCached(psiClass,
                () ->
                {
                    // Always prefer source class than compiled class.
                    if (!(psiClass instanceof PsiClassImpl)
                            && StringUtils.isNotBlank(psiClass.getQualifiedName())) {
                        // A compiled class with a qualified name is looked up again by that name
                        // across all scopes. If no source class is found, the compiled class is
                        // wrapped as it is.
                        Project project = psiClass.getProject();
                        PsiClass sourceClass = SearchHelper.getInstance(project).findSourceClass(psiClass.getQualifiedName(),
                                GlobalSearchScope.allScope(project), false);
                        if (sourceClass != null) {
                            return new EnumPsi(sourceClass);
                        }
                    }
                    return new EnumPsi(psiClass);
                });

        return ep;
    }

    @Override
    public List<String> getImplements() {
        Computable<List<String>> computable = () -> {
            List<String> implementsList = new ArrayList<>();
            PsiClassType[] superTypes = getPsiClass().getSuperTypes();
            for (PsiClassType superType : superTypes) {
                String typeName = superType.getName();
                // The Enum super type is dropped so only declared interfaces remain; for an enum
                // implementing EnumClass<String>, the list holds just EnumClass.
                if (!"Enum".equals(typeName)) {
                    implementsList.add(typeName);
                }
            }
            // The returned list is unmodifiable; adding to it throws
            // UnsupportedOperationException.
            return Collections.unmodifiableList(implementsList);
        };
        return MetadataUtil.ra(computable);
    }

    @Override
    public String getPackageName() {
        if(isValid()) {
            return MetadataUtil.ra(() -> ClassUtil.extractPackageName(getPsiClass().getQualifiedName()));
        }
        // Gives an empty package when the class no longer resolves, instead of the exception
        // getPsiClass would throw.
        return "";
    }

    @Override
    public String getClassName() {
        if(isValid()) {
            return MetadataUtil.ra(() -> getPsiClass().getName());
        }
        return "error.NonExistentClass";
    }

    @Override
    public Enum.Type getType() {
        return MetadataUtil.ra(() -> getType(getPsiClass()::getSuperTypes));
    }

    @Nullable
    private Enum.Type getType(SuperTypesOwner superTypesOwner) {
        // Walks super types depth first, descending into each non-matching type's own super types,
        // and stops at the first EnumClass reference with exactly one type argument.
        for (PsiType superType : superTypesOwner.getSuperTypes()) {
            if (superType instanceof PsiClassType) {
                PsiClassType psiClassType = (PsiClassType) superType;

                String name = psiClassType.getName();
                // These two are skipped so the search does not descend into them.
                if ("Enum".equals(name) || "Object".equals(name)) {
                    continue;
                }

                if (CUBA_ENUM_INTERFACE_NAME.equals(name)) {
                    // An EnumClass reference with a parameter count other than one is neither used
                    // nor descended into; the loop moves on to the next super type.
                    if (psiClassType.getParameterCount() == 1) {
                        PsiType psiTypeParameter = psiClassType.getParameters()[0];
                        try {
                            // The type argument's presentable text must equal an Enum.Type
                            // constant name. If it does not, null is returned at once and no other
                            // super types are tried.
                            return Enum.Type.valueOf(psiTypeParameter.getPresentableText());
                        } catch (IllegalArgumentException iae) {
                            return null;
                        }
                    }

                } else {
                    // Another interface may itself extend EnumClass, so its super types are
                    // searched; a null result lets the loop go on.
                    @Nullable Enum.Type enumType = getType(psiClassType::getSuperTypes);
                    if (enumType != null) {
                        return enumType;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public List<Enum.Value> getValues() {
        // Values come from the project's EnumCacheProvider rather than being read here, and
        // getPsiClass throws if the class is gone.
        return cacheProvider.getValues(getPsiClass());
    }

    @Override
    public String getFqn() {
        if(isValid()) {
            return MetadataUtil.ra(() -> getPsiClass().getQualifiedName());
        }
        return "error.NonExistentClass";
    }

    @Override
    public Enum copyFrom(Enum e) {
        // PSI changes are only allowed in a write action, so the whole model-to-PSI conversion
        // runs inside one.
        WriteAction.run(() ->
        {
            PsiClass psiClass = getPsiClass();
            EnumParser enumParser = LanguageServiceManager.getService(psiClass, EnumParser.class);
            assert enumParser != null;
            enumParser.modelToPsi(psiClass, e);
        });

        // Returns this rather than a new object; the data now lives in the PSI class and is read
        // back through the getters.
        return this;
    }

    @NotNull
    public PsiClass getPsiClass() {

        PsiClass psiClass = MetadataUtil.ra(psiClassPointer::getElement);

        // Thrown when the class has been deleted or can no longer be resolved; callers that may
        // meet this case check isValid first.
        if (psiClass == null) throw new IllegalStateException();

        return psiClass;
    }

    @Override
    public boolean isValid() {
        return MetadataUtil.ra(psiClassPointer::getElement ) != null;
    }
}
