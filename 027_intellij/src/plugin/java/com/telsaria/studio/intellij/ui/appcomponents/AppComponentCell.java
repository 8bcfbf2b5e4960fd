/*
 * Subclasses build the cell by calling addIconComponent, addNameComponent and
 * addDescriptionComponent on their own panels, and addNameComponent has to come first because
 * setListeners and the hover listener both use myName. Selection flows from setSelection to
 * updateColors(type), which maps the type to a background and calls the two-argument updateColors
 * that subclasses can extend. The popup and key hooks do nothing here. Registration with the model
 * happens in the base constructor, before any subclass constructor body runs.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.telsaria.studio.intellij.appcomponents.AddonsDialogController;
import com.telsaria.studio.intellij.appcomponents.AppComponentIcons;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.ui.components.labels.LinkListener;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A cell of the add-ons dialog showing one add-on: its icon, name (a link to the add-on's
 * details) and short description. It registers with the dialog's model when created and leaves
 * it in close().
 */
public abstract class AppComponentCell extends JPanel {
    private static final int SHORT_DESCRIPTION_LENGTH = 150;
    /**
     * JBColor takes the light-theme value first and the dark-theme value second.
     */
    private static final Color SELECTION_COLOR = new JBColor(0xE9EEF5, 0x464A4D);
    private static final Color HOVER_COLOR = new JBColor(0xF5F9FF, 0x3B3E40);

    /**
     * Passed as the link data to the name listener, so a click delivers this add-on's descriptor.
     */
    final AppComponentDescriptor myAppComponent;
    final AddonsDialogController myComponentsManager;
    private final Runnable myApplyButtonAction;

    /**
     * Stays null until addNameComponent runs.
     */
    protected LinkLabel<AppComponentDescriptor> myName;
    protected JLabel myIconLabel;
    /**
     * Stays null when the description is null, empty or blank, so every use checks it.
     */
    @Nullable
    protected JLabel myDescription;
    /**
     * Starts as NONE and holds the last type given to setSelection.
     */
    @NotNull
    EventHandler.SelectionType mySelection = EventHandler.SelectionType.NONE;

    /**
     * Underlines the name while the mouse is over a part of the cell that opens the details.
     */
    protected final MouseListener myHoverNameListener = new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent e) {
            myName.setPaintUnderline(true);
            myName.repaint();
        }

        @Override
        public void mouseExited(MouseEvent e) {
            myName.setPaintUnderline(false);
            myName.repaint();
        }
    };

    protected AppComponentCell(@NotNull AppComponentDescriptor descriptor,
                               @NotNull AddonsDialogController componentsManager,
                               @NotNull Runnable applyButtonAction) {
        myAppComponent = descriptor;
        myComponentsManager = componentsManager;
        myApplyButtonAction = applyButtonAction;
        // The model gets the cell before its components exist.
        componentsManager.appComponentsModel.addComponent(this);
    }

    protected void addNameComponent(@NotNull JPanel panel) {
        // The label has no icon; its listener and link data are attached later by setListeners.
        myName = new LinkLabel<>(myAppComponent.getName(), null);
        myName.setFont(myName.getFont().deriveFont(Font.BOLD));
        panel.add(myName);
    }

    protected void addIconComponent(@NotNull Container parent, @Nullable Object constraints) {
        myIconLabel = new JLabel();
        myIconLabel.setOpaque(false);
        parent.add(myIconLabel, constraints);
    }

    protected void addDescriptionComponent(@NotNull JPanel parent, @Nullable String description, int maxLines) {
        if (StringUtil.isEmptyOrSpaces(description)) {
            return;
        }
        // For more than one line the text is escaped and wrapped in html so the label can wrap it,
        // and markup in the description shows literally: "a<b" becomes "a&lt;b". maxLines only
        // chooses between these two forms and counts no lines.
        myDescription = new JLabel(maxLines > 1 ? "<html>" + StringUtil.escapeXmlEntities(description) + "</html>" : description);
        myDescription.setOpaque(false);
        parent.add(myDescription);
    }

    /**
     * The add-on's plain description, cut to its first 150 characters.
     */
    @Nullable
    protected static String getShortDescription(@NotNull AppComponentDescriptor descriptor) {
        String description = descriptor.getDescription();
        if (description == null) {
            return null;
        }
        // Tags are stripped and whitespace runs collapsed before the cut, so "<p>Fast\n\n
        // tool</p>" becomes "Fast tool" and markup never counts toward the 150 characters.
        description = description.replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim();
        return StringUtil.shortenTextWithEllipsis(description, SHORT_DESCRIPTION_LENGTH, 0);
    }

    protected void updateIcon(boolean error) {
        if (myIconLabel != null) {
            // The icon comes from the descriptor and the error flag; the two other flags are
            // always false here.
            myIconLabel.setIcon(AppComponentIcons.getIcon(myAppComponent, false, false, error));
        }
    }

    protected void fullRepaint() {
        // revalidate recomputes the layout after a size change, and repaint redraws what did not
        // resize.
        revalidate();
        repaint();
    }

    /**
     * The button that applies the dialog's changes and closes it, shown once the add-on is pending.
     */
    @NotNull
    protected JButton createApplyAndCloseButton() {
        JButton button = new JButton("Apply");
        // Not focusable, so clicking it leaves keyboard focus where it was.
        button.setFocusable(false);
        button.addActionListener(e -> myApplyButtonAction.run());
        return button;
    }

    /**
     * With scrollAndFocus false only the colors change, and the scroll position and focus stay as
     * they were.
     */
    void setSelection(@NotNull EventHandler.SelectionType type, boolean scrollAndFocus) {
        mySelection = type;
        updateColors(type);
        if (scrollAndFocus) {
            scrollRectToVisible(getBounds());
            requestFocusInWindow();
        }
    }

    void updateColors(@NotNull EventHandler.SelectionType type) {
        Color background = type == EventHandler.SelectionType.SELECTION ? SELECTION_COLOR
                : type == EventHandler.SelectionType.HOVER ? HOVER_COLOR
                : AppComponentsUiManager.MAIN_BG_COLOR;
        // The description is always grayed here, whatever the selection; subclasses override the
        // two-argument form to recolor more.
        updateColors(AppComponentsUiManager.GRAY_COLOR, background);
    }

    protected void updateColors(@NotNull Color grayedFg, @NotNull Color background) {
        setBackground(background);
        if (myDescription != null) {
            myDescription.setForeground(grayedFg);
        }
    }

    public void setListeners(@NotNull LinkListener<AppComponentDescriptor> nameListener,
                             @NotNull LinkListener<String> searchListener,
                             @NotNull EventHandler eventHandler) {
        // The base cell wires only the name link; the search listener and event handler are left
        // to overriding subclasses.
        myName.setListener(nameListener, myAppComponent);
    }

    /**
     * The base cell adds no menu actions.
     */
    public void createPopupMenu(@NotNull DefaultActionGroup group, @NotNull List<AppComponentCell> selection) {
    }

    /**
     * The base cell ignores keys.
     */
    public void handleKeyAction(int code, @NotNull List<AppComponentCell> selection) {
    }

    public abstract void close();
}
