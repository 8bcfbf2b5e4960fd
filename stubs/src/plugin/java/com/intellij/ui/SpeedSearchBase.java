// Stand-in for IntelliJ's com.intellij.ui.SpeedSearchBase (not in kotlin-compiler): listens for the keys
// typed in a component, builds a pattern from them (a pause of a second starts a new one, Escape clears
// it) and selects the first element whose text the comparator matches (the pattern is dropped on no match
// when the code asks so).
package com.intellij.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public abstract class SpeedSearchBase<Comp extends JComponent> {
    protected final Comp myComponent;
    private SpeedSearchComparator comparator = new SpeedSearchComparator(false);
    private String pattern = "";
    private long lastTyped;
    private boolean clearOnNoMatch;

    public SpeedSearchBase(@NotNull Comp component) {
        myComponent = component;
        component.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char ch = e.getKeyChar();
                if (ch == KeyEvent.VK_ESCAPE) {
                    pattern = "";
                    return;
                }
                if (Character.isISOControl(ch) || e.isControlDown() || e.isAltDown() || e.isMetaDown()) {
                    return;
                }
                long now = System.currentTimeMillis();
                pattern = (now - lastTyped > 1000 ? "" : pattern) + ch;
                lastTyped = now;
                findAndSelect();
            }
        });
    }

    public void setComparator(SpeedSearchComparator comparator) {
        this.comparator = comparator;
    }

    public void setClearSearchOnNavigateNoMatch(boolean clearSearchOnNavigateNoMatch) {
        this.clearOnNoMatch = clearSearchOnNavigateNoMatch;
    }

    public SpeedSearchComparator getComparator() {
        return comparator;
    }

    public String getEnteredPrefix() {
        return pattern;
    }

    /** Ends the current search: the typed pattern is dropped (this stand-in shows no popup). */
    public void hidePopup() {
        pattern = "";
    }

    protected abstract Object @NotNull [] getAllElements();

    protected abstract String getElementText(Object element);

    protected abstract void selectElement(Object element, String selectedText);

    protected boolean isMatchingElement(Object element, String pattern) {
        String text = getElementText(element);
        return text != null && compare(text, pattern);
    }

    protected boolean compare(@NotNull String text, String pattern) {
        return pattern != null && comparator.matchingFragments(pattern, text) != null;
    }

    private void findAndSelect() {
        for (Object element : getAllElements()) {
            if (isMatchingElement(element, pattern)) {
                selectElement(element, pattern);
                return;
            }
        }
        if (clearOnNoMatch) {
            pattern = "";
        }
    }
}
