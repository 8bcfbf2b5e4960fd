/*
 * Describes a point where a functional-interface delegate can be installed: a subject, a target,
 * an optional component id and the delegate's class type. The type's generic substitutor is
 * computed once in the constructor. getReturnType and substitute use it to turn the abstract
 * method's declared types into the type's actual arguments. getDelegateShortClassName produces a
 * display name from the type with wildcard bounds removed.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstallPoint {

    private final String componentId;
    private final Target target;
    private final String subject;
    private final PsiClassType type;
    private final PsiSubstitutor substitutor;
    private final boolean implicitSubject;
    private final boolean repeatable;

    public InstallPoint(String subject,
                        PsiClassType type,
                        Target target,
                        boolean implicitSubject,
                        boolean repeatable,
                        @Nullable String componentId) {
        // componentId may be null, as its annotation allows.
        this.componentId = componentId;
        this.target = target;
        this.subject = subject;
        this.type = type;
        // Resolving generics here fixes the mapping from the interface's type parameters to this
        // type's arguments. With type Function<Foo, Bar>, a declared return type R later
        // substitutes to Bar.
        this.substitutor = type.resolveGenerics().getSubstitutor();
        this.implicitSubject = implicitSubject;
        this.repeatable = repeatable;
    }

    public String getComponentId() {
        return componentId;
    }

    public Target getTarget() {
        return target;
    }

    public PsiClassType getType() {
        return type;
    }

    public String getSubject() {
        return subject;
    }

    public String getDelegateShortClassName() {
        String typeName = type.getPresentableText();
        // Only the wildcard keywords are removed and the bounds are kept, so "Consumer<? super
        // Event>" becomes "Consumer<Event>".
        typeName = typeName.replaceAll("\\? extends ","").replaceAll("\\? super ","");
        return typeName;
    }

    public PsiType getReturnType() {
        // The abstract method's declared return type is mapped through the stored substitutor, so
        // generic returns come back as concrete argument types.
        return substitute(getMethod().getReturnType());
    }

    @NotNull
    public PsiMethod getMethod() {
        // The type must resolve to a class. The first abstract method, declared so explicitly or
        // implicitly, inherited ones included, is used. If there is none, IllegalStateException is
        // thrown.
        PsiClass psiClass = type.resolve();
        // Java assertions are checked only when enabled at runtime. Without them, an unresolved
        // type fails on the next call instead.
        assert psiClass != null;
        return StreamEx.of(psiClass.getAllMethods())
                .filter(method -> method.hasModifierProperty(PsiModifier.ABSTRACT))
                .findFirst().orElseThrow(() -> new IllegalStateException("InstallPoint type must be a interface with single abstract method"));
    }

    public PsiType substitute(PsiType type) {
        return substitutor.substitute(type);
    }

    public boolean isImplicitSubject() {
        return implicitSubject;
    }

    public boolean isRepeatable() {
        return repeatable;
    }
}
