// Stand-in for IntelliJ's com.intellij.codeInsight.navigation.NavigationGutterIconBuilder (not in kotlin-compiler): builds a line marker whose click goes to the targets the code set.
package com.intellij.codeInsight.navigation;

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo;
import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Collects targets and builds a line marker whose click opens them through
 * PsiElementListNavigator. Targets are converted again on each call, and converter results that
 * are not PsiElement are dropped. Unlike IntelliJ's builder, this stub has no setter for the popup
 * title, so the title is always the tooltip, or empty when no tooltip was set.
 */
public class NavigationGutterIconBuilder<T> {
    private final Icon icon;
    private final Function<? super T, ? extends Collection<?>> converter;
    private final List<T> targets = new ArrayList<>();
    private String tooltipText;
    private String popupTitle;
    private GutterIconRenderer.Alignment alignment = GutterIconRenderer.Alignment.CENTER;

    protected NavigationGutterIconBuilder(@NotNull Icon icon, @NotNull Function<? super T, ? extends Collection<?>> converter) {
        this.icon = icon;
        this.converter = converter;
    }

    @NotNull
    public static NavigationGutterIconBuilder<PsiElement> create(@NotNull Icon icon) {
        return create(icon, Collections::singletonList);
    }

    @NotNull
    public static <T> NavigationGutterIconBuilder<T> create(@NotNull Icon icon,
                                                            @NotNull Function<? super T, ? extends Collection<?>> converter) {
        return new NavigationGutterIconBuilder<>(icon, converter);
    }

    @NotNull
    public NavigationGutterIconBuilder<T> setTarget(@Nullable T target) {
        targets.clear();
        if (target != null) {
            targets.add(target);
        }
        return this;
    }

    @NotNull
    public NavigationGutterIconBuilder<T> setTargets(@NotNull Collection<? extends T> targets) {
        this.targets.clear();
        this.targets.addAll(targets);
        return this;
    }

    @NotNull
    public NavigationGutterIconBuilder<T> setTooltipText(@NotNull String tooltipText) {
        this.tooltipText = tooltipText;
        return this;
    }

    @NotNull
    public NavigationGutterIconBuilder<T> setAlignment(@NotNull GutterIconRenderer.Alignment alignment) {
        this.alignment = alignment;
        return this;
    }

    private List<PsiElement> targetElements() {
        List<PsiElement> result = new ArrayList<>();
        for (T target : targets) {
            Collection<?> converted = converter.fun(target);
            if (converted != null) {
                for (Object o : converted) {
                    if (o instanceof PsiElement) {
                        result.add((PsiElement) o);
                    }
                }
            }
        }
        return result;
    }

    @NotNull
    public RelatedItemLineMarkerInfo<PsiElement> createLineMarkerInfo(@NotNull PsiElement element) {
        String tooltip = tooltipText;
        String title = popupTitle == null ? (tooltip == null ? "" : tooltip) : popupTitle;
        GutterIconNavigationHandler<PsiElement> handler = (e, elt) -> {
            List<NavigatablePsiElement> navigatable = new ArrayList<>();
            for (PsiElement target : targetElements()) {
                if (target instanceof NavigatablePsiElement) {
                    navigatable.add((NavigatablePsiElement) target);
                }
            }
            PsiElementListNavigator.openTargets(e, navigatable.toArray(new NavigatablePsiElement[0]), title, null, null);
        };
        return new RelatedItemLineMarkerInfo<>(element, element.getTextRange(), icon, 11,
                tooltip == null ? null : e -> tooltip, handler, alignment, this::targetElements);
    }
}
