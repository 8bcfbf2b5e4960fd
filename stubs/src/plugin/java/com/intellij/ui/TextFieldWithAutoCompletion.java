// Stand-in for IntelliJ's com.intellij.ui.TextFieldWithAutoCompletion (not in kotlin-compiler): a one-line
// text field that, as the code's text is typed (or on Ctrl+Space), offers in a popup the provider's items
// for the text typed so far; choosing one puts its lookup string in the field.
package com.intellij.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lists the provider's items that match the typed text in a plain Swing popup menu of at most 20
 * entries, with no icons, and ignores showCompletionHint; IntelliJ's class instead runs its
 * code-completion lookup in an editor text field and uses that flag for its completion hint.
 */
public class TextFieldWithAutoCompletion<T> extends LanguageTextField {
    public static class StringsCompletionProvider extends TextFieldWithAutoCompletionListProvider<String> {
        private final Icon icon;

        public StringsCompletionProvider(@Nullable Collection<String> variants, @Nullable Icon icon) {
            super(variants);
            this.icon = icon;
        }

        @NotNull
        @Override
        protected String getLookupString(@NotNull String item) {
            return item;
        }

        @Nullable
        public Icon getIcon(@NotNull String item) {
            return icon;
        }
    }

    private final TextFieldWithAutoCompletionListProvider<T> provider;
    private final JPopupMenu popup = new JPopupMenu();
    private boolean choosing;

    public TextFieldWithAutoCompletion(Project project, @NotNull TextFieldWithAutoCompletionListProvider<T> provider,
                                       boolean showCompletionHint, @Nullable String text) {
        super(PlainTextLanguage.INSTANCE, project, text == null ? "" : text, true);
        this.provider = provider;
        popup.setFocusable(false);
        getComponent().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_SPACE && e.isControlDown()) {
                    showVariants();
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    popup.setVisible(false);
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
                if (!Character.isISOControl(e.getKeyChar())) {
                    SwingUtilities.invokeLater(() -> showVariants());
                }
            }
        });
    }

    @NotNull
    public static TextFieldWithAutoCompletion<String> create(Project project, @NotNull Collection<String> items,
                                                             boolean hasCompletionHint, @Nullable String text) {
        return new TextFieldWithAutoCompletion<>(project, new StringsCompletionProvider(items, null),
                hasCompletionHint, text);
    }

    public void setVariants(@NotNull Collection<T> variants) {
        provider.setItems(variants);
    }

    private void showVariants() {
        popup.setVisible(false);
        popup.removeAll();
        if (choosing || !getComponent().isShowing()) {
            return;
        }
        List<T> items = new ArrayList<>(provider.getItems(getText(), true, null));
        for (T item : items.subList(0, Math.min(items.size(), 20))) {
            String lookup = provider.getLookupString(item);
            JMenuItem menuItem = new JMenuItem(lookup);
            menuItem.addActionListener(e -> {
                choosing = true;
                try {
                    setText(lookup);
                } finally {
                    choosing = false;
                }
            });
            popup.add(menuItem);
        }
        if (!items.isEmpty()) {
            popup.show(getComponent(), 0, getComponent().getHeight());
        }
    }
}
