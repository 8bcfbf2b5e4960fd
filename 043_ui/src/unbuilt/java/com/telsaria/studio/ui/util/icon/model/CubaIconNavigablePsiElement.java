/*
 * Holds an icon path with its project and module and turns the path into a navigable PSI element
 * by asking a chain of resolvers taken from the project's IconsLoaderHelper service.
 * findPsiElement tries the resolvers in a fixed order and stops at the first one that yields an
 * element. find wraps that element in a smart pointer so callers can keep it across edits.
 * Subclasses can override findPsiElement to change or disable the lookup.
 */
package com.telsaria.studio.ui.util.icon.model;

import com.telsaria.studio.ui.util.icon.IconPathResolver;
import com.telsaria.studio.ui.util.icon.resolver.CubaIconsSetPathResolver;
import com.telsaria.studio.ui.util.icon.util.IconsLoaderHelper;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Pairs an icon path with a module and resolves it to the PSI element that defines the icon.
 * Module may be null here, but find() needs it.
 */
public class CubaIconNavigablePsiElement {

    private final IconsLoaderHelper iconsLoaderHelper;
    private final String iconPath;
    private final Module module;
    private final Project project;

    public CubaIconNavigablePsiElement(String iconPath, Project project, @Nullable Module module) {
        this.iconPath = iconPath;
        this.module = module;
        this.project = project;

        // The helper is a project service fetched once here, so every lookup on this object uses
        // the same shared resolver instances.
        iconsLoaderHelper = IconsLoaderHelper.getInstance(project);
    }

    public String getIconPath() {
        return iconPath;
    }

    public Module getModule() {
        return module;
    }

    /**
     * Returns the project given to the constructor.
     */
    public Project getProject() {
        return project;
    }

    @Nullable
    public SmartPsiElementPointer<NavigatablePsiElement> find() {
        NavigatablePsiElement psiElement = findPsiElement();
        // Null when findPsiElement finds nothing; otherwise a pointer made by the project's
        // SmartPointerManager, which can be kept and dereferenced later instead of the raw
        // element.
        return Optional.ofNullable(psiElement)
                .map(element -> {
                    SmartPointerManager smartPointerManager = SmartPointerManager.getInstance(getProject());
                    return smartPointerManager.createSmartPsiElementPointer(psiElement);
                })
                .orElse(null);
    }

    /**
     * Resolvers run in this order: the module's icon-set resolver, then Font Awesome, then the
     * CUBA icon resolver, and the relative-path resolver last. A resolver that applies but returns
     * null lets the next one try.
     */
    @Nullable
    protected NavigatablePsiElement findPsiElement() {
        // The module is passed on unchecked; the helper returns one cached resolver per module.
        CubaIconsSetPathResolver iconsSetPathResolver = iconsLoaderHelper.getIconsSetPathResolver(module);
        if (iconsSetPathResolver.isApplicable(iconPath)) {
            NavigatablePsiElement navigatablePsiElement = iconsSetPathResolver.findIconElement(iconPath);
            if (navigatablePsiElement != null) {
                return navigatablePsiElement;
            }
        }

        IconPathResolver fontAwesomePathResolver = iconsLoaderHelper.getFontAwesomePathResolver();
        if (fontAwesomePathResolver.isApplicable(iconPath)) {
            NavigatablePsiElement navigatablePsiElement = fontAwesomePathResolver.findIconElement(iconPath);
            if (navigatablePsiElement != null) {
                return navigatablePsiElement;
            }
        }

        IconPathResolver cubaIconPathResolver = iconsLoaderHelper.getCubaIconPathResolver();
        if (cubaIconPathResolver.isApplicable(iconPath)) {
            NavigatablePsiElement navigatablePsiElement = cubaIconPathResolver.findIconElement(iconPath);
            if (navigatablePsiElement != null) {
                return navigatablePsiElement;
            }
        }

        IconPathResolver iconRelativePathResolver = iconsLoaderHelper.getIconRelativePathResolver();
        if (iconRelativePathResolver.isApplicable(iconPath)) {
            // The last resolver's result is returned as is, so a null from it means no element was
            // found.
            return iconRelativePathResolver.findIconElement(iconPath);
        }

        return null;
    }

}
