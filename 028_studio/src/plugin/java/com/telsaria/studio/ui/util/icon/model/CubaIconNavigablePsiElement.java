/*
 * Resolves an icon path string to a navigable PSI element and wraps it in a smart pointer, which
 * keeps pointing at the element across PSI changes. findPsiElement asks a fixed sequence of
 * resolvers taken from the project's IconsLoaderHelper and returns the first element found. The
 * order is the module's icon-set resolver, the Font Awesome resolver, the Cuba icon resolver, then
 * the relative-path resolver. If one of the first three accepts the path but finds nothing, the
 * lookup falls through to the next resolver. Whatever the relative-path resolver returns, null
 * included, is final. Subclasses can override findPsiElement to change the lookup.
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

public class CubaIconNavigablePsiElement {

    private final IconsLoaderHelper iconsLoaderHelper;
    private final String iconPath;

    private final Module module;

    private final Project project;

    public CubaIconNavigablePsiElement(String iconPath, Project project, @Nullable Module module) {
        this.iconPath = iconPath;
        this.module = module;
        this.project = project;

        // The helper is fetched once per instance as a project service, and every resolver used by
        // findPsiElement comes from it.
        this.iconsLoaderHelper = IconsLoaderHelper.getInstance(project);
    }

    public String getIconPath() {
        return iconPath;
    }

    public Module getModule() {
        return module;
    }

    /**
     * Returns the project passed to the constructor; find() reaches this through the pointer
     * manager.
     */
    public Project getProject() {
        return project;
    }

    /**
     * Returns null when no resolver finds an element. Otherwise it returns a pointer created
     * through the SmartPointerManager of the constructor's project.
     */
    @Nullable
    public SmartPsiElementPointer<NavigatablePsiElement> find() {
        return Optional.ofNullable(findPsiElement())
                .map(navigatablePsiElement ->
                        SmartPointerManager.getInstance(getProject()).createSmartPsiElementPointer(navigatablePsiElement))
                .orElse(null);
    }

    @Nullable
    protected NavigatablePsiElement findPsiElement() {
        // The icon-set resolver is looked up per module, so the same path can resolve differently
        // in different modules.
        CubaIconsSetPathResolver cubaIconsSetPathResolver = iconsLoaderHelper.getIconsSetPathResolver(module);

        // check icon from icons sets by path
        if (cubaIconsSetPathResolver.isApplicable(iconPath)) {
            NavigatablePsiElement iconElement = cubaIconsSetPathResolver.findIconElement(iconPath);

            if (iconElement != null) {
                return iconElement;
            }
        }

        IconPathResolver fontAwesomeIconPathResolver = iconsLoaderHelper.getFontAwesomePathResolver();

        // find font awesome
        if (fontAwesomeIconPathResolver.isApplicable(iconPath)) {
            NavigatablePsiElement iconElement = fontAwesomeIconPathResolver.findIconElement(iconPath);

            if (iconElement != null) {
                return iconElement;
            }
        }

        // check cuba icon by path
        IconPathResolver cubaIconsPathResolver = iconsLoaderHelper.getCubaIconPathResolver();
        if (cubaIconsPathResolver.isApplicable(iconPath)) {
            NavigatablePsiElement iconElement = cubaIconsPathResolver.findIconElement(iconPath);

            if (iconElement != null) {
                return iconElement;
            }
        }

        // check icon by relative path
        IconPathResolver icoRelativePathResolvers = iconsLoaderHelper.getIconRelativePathResolver();
        // Last resort: once this resolver accepts the path, its result is returned directly even
        // if it is null, and the final null is reached only when it rejects the path.
        if (icoRelativePathResolvers.isApplicable(iconPath)) {
            return icoRelativePathResolvers.findIconElement(iconPath);
        }

        return null;
    }
}
