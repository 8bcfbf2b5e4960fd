// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.LineMarkerInfo (not in kotlin-compiler): a gutter marker: its element, range, icon, tooltip and navigation handler, as the code made it.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.awt.event.MouseEvent;
import java.util.function.Supplier;

public class LineMarkerInfo<T extends PsiElement> {
    public static final LineMarkerInfo[] EMPTY_ARRAY = new LineMarkerInfo[0];

    private final T element;
    private final TextRange range;
    private final Icon icon;
    private final Function<? super T, String> tooltipProvider;
    private final GutterIconNavigationHandler<T> navigationHandler;
    private final GutterIconRenderer.Alignment alignment;
    private final Supplier<String> accessibleNameProvider;
    public final int updatePass;

    public LineMarkerInfo(@NotNull T element, @NotNull TextRange range, Icon icon,
                          @Nullable Function<? super T, String> tooltipProvider,
                          @Nullable GutterIconNavigationHandler<T> navHandler,
                          @NotNull GutterIconRenderer.Alignment alignment,
                          @NotNull Supplier<String> accessibleNameProvider) {
        this(element, range, icon, 11, tooltipProvider, navHandler, alignment, accessibleNameProvider);
    }

    public LineMarkerInfo(@NotNull T element, @NotNull TextRange range, Icon icon,
                          @Nullable Function<? super T, String> tooltipProvider,
                          @Nullable GutterIconNavigationHandler<T> navHandler,
                          @NotNull GutterIconRenderer.Alignment alignment) {
        this(element, range, icon, 11, tooltipProvider, navHandler, alignment);
    }

    public LineMarkerInfo(@NotNull T element, @NotNull TextRange range, Icon icon, int updatePass,
                          @Nullable Function<? super T, String> tooltipProvider,
                          @Nullable GutterIconNavigationHandler<T> navHandler,
                          @NotNull GutterIconRenderer.Alignment alignment) {
        this(element, range, icon, updatePass, tooltipProvider, navHandler, alignment, () -> "");
    }

    private LineMarkerInfo(T element, TextRange range, Icon icon, int updatePass,
                           Function<? super T, String> tooltipProvider, GutterIconNavigationHandler<T> navHandler,
                           GutterIconRenderer.Alignment alignment, Supplier<String> accessibleNameProvider) {
        this.element = element;
        this.range = range;
        this.icon = icon;
        this.updatePass = updatePass;
        this.tooltipProvider = tooltipProvider;
        this.navigationHandler = navHandler;
        this.alignment = alignment;
        this.accessibleNameProvider = accessibleNameProvider;
    }

    /**
     * This stub holds the element directly, so this never returns null, unlike IntelliJ, which
     * keeps a smart pointer and gives null once the element is gone.
     */
    @Nullable
    public T getElement() {
        return element;
    }

    @NotNull
    public TextRange getRange() {
        return range;
    }

    public Icon getIcon() {
        return icon;
    }

    @Nullable
    public String getLineMarkerTooltip() {
        return tooltipProvider == null || element == null ? null : tooltipProvider.fun(element);
    }

    @Nullable
    public GutterIconNavigationHandler<T> getNavigationHandler() {
        return navigationHandler;
    }

    /** What the host calls when the icon is clicked: the code's own navigation handler. */
    public void navigate(MouseEvent e) {
        if (navigationHandler != null && element != null) {
            navigationHandler.navigate(e, element);
        }
    }

    @NotNull
    public GutterIconRenderer.Alignment getAlignment() {
        return alignment;
    }

    @NotNull
    public String getAccessibleName() {
        String name = accessibleNameProvider.get();
        return name == null ? "" : name;
    }

    @Override
    public String toString() {
        return "LineMarkerInfo(" + element + ", " + range + ", " + getLineMarkerTooltip() + ")";
    }
}
