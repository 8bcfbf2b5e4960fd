package com.telsaria.studio.intellij.generator.ui;

import com.intellij.icons.AllIcons;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UAnnotation;

/**
 * What a controller's @Subscribe or @Install method is bound to: the values of the framework's
 * Target enum (com.telsaria.cuba.gui.screen.Target), which the annotations' "target" attribute
 * names. The icon is the gutter icon of a handler bound to a descriptor element (the same as
 * InjectableObject.Type's for components and data objects); targets without an element have none.
 */
public enum Target {
    COMPONENT(AllIcons.Nodes.Tag),
    CONTROLLER(null),
    PARENT_CONTROLLER(null),
    FRAME(null),
    DATA_CONTEXT(PlatformIcons.VARIABLE_RW_ACCESS),
    DATA_LOADER(PlatformIcons.VARIABLE_RW_ACCESS),
    DATA_CONTAINER(PlatformIcons.VARIABLE_RW_ACCESS);

    private final Icon icon;

    Target(Icon icon) {
        this.icon = icon;
    }

    @Nullable
    public Icon getIcon() {
        return icon;
    }

    /** Whether an annotation must name the target: every target but COMPONENT, the attribute's default. */
    public boolean isExplicit() {
        return this != COMPONENT;
    }

    /** The framework's constant of the target, as written in an annotation's "target" attribute. */
    public String getFqn() {
        return "com.telsaria.cuba.gui.screen.Target." + name();
    }

    /**
     * The annotation's "target" attribute (e.g. Target.DATA_LOADER); COMPONENT, the attribute's
     * default, when it is not given; null when it names no known target.
     */
    @Nullable
    public static Target findFromPsiAnnotation(@NotNull PsiAnnotation annotation) {
        PsiAnnotationMemberValue value = annotation.findDeclaredAttributeValue("target");
        if (value == null) {
            return COMPONENT;
        }
        String text = value.getText();
        String name = text.substring(text.lastIndexOf('.') + 1).trim();
        for (Target target : values()) {
            if (target.name().equals(name)) {
                return target;
            }
        }
        return null;
    }

    /** As findFromPsiAnnotation, over the annotation's Java view; null when it has none. */
    @Nullable
    public static Target findFromUAnnotation(@NotNull UAnnotation annotation) {
        PsiAnnotation psiAnnotation = annotation.getJavaPsi();
        return psiAnnotation != null ? findFromPsiAnnotation(psiAnnotation) : null;
    }

    /**
     * Whether a descriptor element of the given kind can be what this target names: a component
     * (or a component's action or a facet) for COMPONENT, a loader for DATA_LOADER, a container
     * for DATA_CONTAINER; the other targets name no descriptor element.
     */
    public boolean isCorrespondsToInjectableType(InjectableObject.Type type) {
        switch (this) {
            case COMPONENT:
                return type == InjectableObject.Type.COMPONENT || type == InjectableObject.Type.ACTION
                        || type == InjectableObject.Type.FACET;
            case DATA_LOADER:
                return type == InjectableObject.Type.DATA_LOADER;
            case DATA_CONTAINER:
                return type == InjectableObject.Type.DATA_CONTAINER;
            default:
                return false;
        }
    }

    /** Whether the target names an element of the screen's descriptor (see isCorrespondsToInjectableType). */
    public boolean isDescriptorBased() {
        return this == COMPONENT || this == DATA_LOADER || this == DATA_CONTAINER;
    }
}
