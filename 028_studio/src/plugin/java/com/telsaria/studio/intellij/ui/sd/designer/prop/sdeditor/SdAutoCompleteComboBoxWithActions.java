/*
 * Combines an auto-completing text field with a row of action buttons; the first button opens a
 * popup list of the current completion variants. setAutoCompletionItems gives the same items both
 * to the field's completion and to the list the popup shows. Choosing a popup item calls
 * popupItemChosenCallback, which by default ends the owning SdTextFieldEditor's edit with that
 * item. Text reads and writes go straight to the inner field.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions.FieldAction;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.ui.TextAccessor;
import com.intellij.ui.TextFieldWithAutoCompletion;
import com.intellij.util.ui.JBDimension;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

import net.miginfocom.layout.CC;

import org.jetbrains.annotations.NotNull;

public class SdAutoCompleteComboBoxWithActions extends SFieldWithActions<TextFieldWithAutoCompletion<String>>
        implements TextAccessor {
    /**
     * Kept beside the field's own variants because ComboAction builds its popup from this list.
     */
    List<String> variants = new ArrayList<>();
    /**
     * Null when built with the standalone constructor; ComboAction then places its popup under
     * this combo instead.
     */
    SdTextFieldEditor owner;

    public SdAutoCompleteComboBoxWithActions(Project project,
                                             SdTextFieldEditor<SdAutoCompleteComboBoxWithActions> owner,
                                             String tooltip,
                                             SFieldWithActions.FieldAction... actions) {
        // The field starts with an empty variant list; items come later through
        // setAutoCompletionItems.
        super(TextFieldWithAutoCompletion.create(project, Collections.emptyList(), false, null));
        this.owner = owner;
        // The combo button is added before any actions the caller passes in.
        addAction(new ComboAction(this, tooltip));
        for (FieldAction a:actions) {
            addAction(a);
        }
        // The 3px gap goes after the last button: the last caller action, or the combo button when
        // none were passed. The casts assume the layout is a StudioMigLayout that holds a CC
        // constraint for that button.
        String idToGap = (actions.length > 0) ? actions[actions.length - 1].getId() : ComboAction.ID;
        ((CC) ((StudioMigLayout) getLayout()).getComponentConstraints()
                .get(getActionButton(idToGap)))
                .gapAfter("3px");
    }

    /**
     * A combo of its own, outside a property editor; a chosen item goes to popupItemChosenCallback.
     */
    public SdAutoCompleteComboBoxWithActions(Project project, String tooltip, SFieldWithActions.FieldAction... actions) {
        this(project, null, tooltip, actions);
    }

    /**
     * The default ends the owner's edit with the picked string, so it needs a non-null owner.
     */
    protected void popupItemChosenCallback(String selection) {
        owner.stopEditing(selection);
    }

    /**
     * The list is cleared and refilled in place rather than replaced, so a list obtained earlier
     * from getVariants sees the new items; an empty collection leaves both the field and the popup
     * with no variants.
     */
    public void setAutoCompletionItems(Collection<String> items) {
        getField().setVariants(items);
        variants.clear();
        variants.addAll(items);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getVariants() {
        return variants;
    }

    @Override
    public void setText(String s) {
        getField().setText(s);
    }

    @Override
    public String getText() {
        return getField().getText();
    }

    /**
     * Buttons are at least 16 by 16, and JBDimension scales that to the current UI scale.
     */
    @Override
    protected Dimension getButtonMinimumSize() {
        return new JBDimension(16,16);
    }

    static class ComboAction extends FieldAction {
        /**
         * Also names the button that gets the trailing gap when the caller passes no other
         * actions.
         */
        public final static String ID = "comboAction";
        final SdAutoCompleteComboBoxWithActions combo;

        ComboAction(SdAutoCompleteComboBoxWithActions combo, String tooltip) {
            super(ID, tooltip, AllIcons.General.ArrowDown);
            this.combo = combo;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            JComponent anchor = combo.owner != null ? combo.owner.editorComponent : combo;
            // A picked item goes to popupItemChosenCallback (in an editor: ends editing with it). The
            // minimum width matches the editor component (or the combo) so the popup lines up
            // beneath it.
            JBPopupFactory.getInstance()
                    .createPopupChooserBuilder(combo.variants)
                    .setRenderer(new PopupListCellRenderer())
                    .setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
                    .setItemChosenCallback(combo::popupItemChosenCallback)
                    .setMinSize(new Dimension(anchor.getWidth(), -1))
                    .createPopup()
                    .showUnderneathOf(anchor);
        }
    }

    /**
     * Renders popup entries the way DefaultListCellRenderer does, except that an empty string
     * becomes a single space.
     */
    static class PopupListCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList<?> list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            // The superclass sets the text from value and applies selection colours; only the
            // empty-string case is changed afterwards.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (Objects.equals("", getText())) {
                setText(" ");//empty items are shown as a blank
            }
            return this;
        }
    }
}
