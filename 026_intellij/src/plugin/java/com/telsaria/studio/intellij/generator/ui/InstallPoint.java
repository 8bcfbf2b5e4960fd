/*
 * Describes one handler install point: a single-abstract-method class type bound to a subject and
 * an install site, with its owner type. The constructor resolves the type's generics once into a
 * substitutor. getMethod later finds the abstract method on the resolved class. getReturnType and
 * substitute pass types through that substitutor, so a type parameter of the interface becomes the
 * concrete argument of this type.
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

public class InstallPoint extends HandlerInfo {

    private final String subject;

    private final String installSiteName;

    private final PsiClassType ownerType;

    private final PsiClassType type;
    /**
     * Built from the resolved generics of type, so for a type like Supplier<String> substituting
     * the method's return type T yields String.
     */
    private final PsiSubstitutor substitutor;

    private final boolean implicitSubject;

    private final boolean repeatable;

    /**
     * The only mutable field; while null, getReturnType falls back to the abstract method's own
     * return type.
     */
    private PsiClassType customReturnType;

    public InstallPoint(String installSiteName, String subject, PsiClassType ownerType, PsiClassType type,
                        Target target, boolean implicitSubject, boolean repeatable, @Nullable String description) {
        super(description, target);
        this.installSiteName = installSiteName;
        this.ownerType = ownerType;
        this.subject = subject;
        this.type = type;
        this.substitutor = type.resolveGenerics().getSubstitutor();
        this.implicitSubject = implicitSubject;
        this.repeatable = repeatable;
    }

    public PsiClassType getType() {
        return type;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Drops wildcard bounds from the readable type text, so "Consumer<? extends Foo>" becomes
     * "Consumer<Foo>"; the "?" is escaped because replaceAll takes a regex.
     */
    public String getDelegateShortClassName() {
        return this.type.getPresentableText()
                .replaceAll("\\? extends ", "")
                .replaceAll("\\? super ", "");
    }

    public void setCustomReturnType(PsiClassType customReturnType) {
        this.customReturnType = customReturnType;
    }

    public PsiType getReturnType() {
        // A custom return type is substituted as well, so it may refer to the interface's type
        // parameters.
        final PsiType returnType = (this.customReturnType != null) ? this.customReturnType : getMethod().getReturnType();
        return substitute(returnType);
    }

    @NotNull
    public PsiMethod getMethod() {
        // The type must resolve to a class; the assert only checks this when assertions are
        // enabled.
        final PsiClass pc = type.resolve();
        assert pc != null;
        // Takes the first method, inherited ones included, that is abstract, whether declared
        // so explicitly or implicitly. It throws IllegalStateException when there is none.
        return StreamEx.of(pc.getAllMethods())
                .filter(mm -> mm.hasModifierProperty(PsiModifier.ABSTRACT))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("InstallPoint type must be a interface with single abstract method"));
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

    public PsiClassType getOwnerType() {
        return ownerType;
    }

    public String getInstallSiteName() {
        return installSiteName;
    }

}
