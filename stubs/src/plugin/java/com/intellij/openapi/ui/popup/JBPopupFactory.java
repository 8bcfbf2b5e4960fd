// Stand-in for IntelliJ's com.intellij.openapi.ui.popup.JBPopupFactory (not in kotlin-compiler): creates
// the popup and balloon builders; their popups are Swing popup menus holding the caller's component.
package com.intellij.openapi.ui.popup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Computable;
import com.intellij.ui.awt.RelativePoint;

import org.jetbrains.annotations.Nullable;

public class JBPopupFactory {
    /**
     * One instance is made when the class loads, whereas IntelliJ obtains the factory as an
     * application service.
     */
    private static final JBPopupFactory INSTANCE = new JBPopupFactory();

    public static JBPopupFactory getInstance() {
        return INSTANCE;
    }

    public <T> PopupChooserBuilder<T> createPopupChooserBuilder(List<? extends T> items) {
        return new PopupChooserBuilder<>(items);
    }

    public ComponentPopupBuilder createComponentPopupBuilder(JComponent content, @Nullable JComponent preferableFocusComponent) {
        return new ComponentPopupBuilder(content, preferableFocusComponent);
    }

    /**
     * The hyperlink listener is dropped here, so links in the balloon text do nothing, unlike
     * IntelliJ, where the listener receives clicks on those links.
     */
    public BalloonBuilder createHtmlTextBalloonBuilder(String htmlContent, MessageType messageType,
                                                      @Nullable HyperlinkListener listener) {
        return new BalloonBuilder(htmlContent, messageType);
    }

    /**
     * The JBPopup that the builders create: a Swing JPopupMenu holding the content (a click outside
     * closes it). Closing runs the cancel callback, except after a choice (closeOk).
     */
    static class SwingPopup implements JBPopup {
        private static final Logger LOG = Logger.getInstance(SwingPopup.class);

        private final JComponent content;
        private final JComponent preferredFocus;
        private final String title;
        private final Dimension minSize;
        private final Computable<Boolean> cancelCallback;
        private JPopupMenu menu;
        private boolean closingOk;

        SwingPopup(JComponent content, @Nullable JComponent preferredFocus, @Nullable String title,
                   @Nullable Dimension minSize, @Nullable Computable<Boolean> cancelCallback) {
            this.content = content;
            this.preferredFocus = preferredFocus;
            this.title = title;
            this.minSize = minSize;
            this.cancelCallback = cancelCallback;
        }

        private void showAt(@Nullable Component invoker, Point point) {
            if (GraphicsEnvironment.isHeadless()) {
                LOG.info("Popup \"" + title + "\" not shown (no display)");
                return;
            }
            JPanel panel = new JPanel(new BorderLayout());
            if (title != null) {
                JLabel titleLabel = new JLabel(title);
                titleLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
                panel.add(titleLabel, BorderLayout.NORTH);
            }
            panel.add(content, BorderLayout.CENTER);
            menu = new JPopupMenu();
            menu.setLayout(new BorderLayout());
            menu.add(panel, BorderLayout.CENTER);
            if (minSize != null) {
                Dimension pref = menu.getPreferredSize();
                menu.setPreferredSize(new Dimension(Math.max(pref.width, minSize.width), Math.max(pref.height, minSize.height)));
            }
            menu.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    if (!closingOk && cancelCallback != null) {
                        cancelCallback.compute();
                    }
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                }
            });
            if (invoker != null && invoker.isShowing()) {
                menu.show(invoker, point.x, point.y);
            } else {
                menu.setLocation(point);
                menu.setInvoker(null);
                menu.setVisible(true);
            }
            if (preferredFocus != null) {
                SwingUtilities.invokeLater(preferredFocus::requestFocusInWindow);
            }
        }

        private static Point mouse() {
            PointerInfo info = GraphicsEnvironment.isHeadless() ? null : MouseInfo.getPointerInfo();
            return info != null ? info.getLocation() : new Point(100, 100);
        }

        @Override
        public void show(RelativePoint point) {
            Component component = point.getComponent();
            if (component != null && component.isShowing()) {
                showAt(component, point.getPoint());
            } else {
                showAt(null, point.getScreenPoint());
            }
        }

        @Override
        public void showUnderneathOf(Component component) {
            showAt(component, new Point(0, component.getHeight()));
        }

        @Override
        public void showInCenterOf(Component component) {
            Dimension size = content.getPreferredSize();
            showAt(component, new Point((component.getWidth() - size.width) / 2, (component.getHeight() - size.height) / 2));
        }

        /** Under the data context's component when it names one, else at the mouse pointer. */
        @Override
        public void showInBestPositionFor(DataContext dataContext) {
            Object component = dataContext.getData("contextComponent");
            if (component instanceof Component && ((Component) component).isShowing()) {
                showUnderneathOf((Component) component);
            } else {
                showAt(null, mouse());
            }
        }

        /** At the mouse pointer (the editor stand-in does not give its component). */
        @Override
        public void showInBestPositionFor(Editor editor) {
            // IntelliJ places this popup at the best position near the editor's caret, while this
            // stub always uses the mouse pointer or its fixed fallback point.
            showAt(null, mouse());
        }

        @Override
        public JComponent getContent() {
            return content;
        }

        @Override
        public void cancel() {
            if (menu != null && menu.isVisible()) {
                menu.setVisible(false);
            }
        }

        /** Closes the popup after a choice: the cancel callback does not run. */
        void closeOk() {
            closingOk = true;
            cancel();
        }

        @Override
        public void dispose() {
            cancel();
        }
    }
}
