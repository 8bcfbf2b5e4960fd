/*
 * Shows a titled group of three mutually exclusive DDL-generation choices for a relational data
 * store, with a help line below that follows the selection. init loads a store's current type,
 * records it as the initial value, then applies the database-type rule, which may force "no
 * generation" and disable the buttons. Each user click on a button notifies the single registered
 * value listener and then refreshes the help text. isModified compares the current selection with
 * the store passed to init.
 */
package com.telsaria.studio.intellij.ui.pm.datastore;

import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.HsqlInMemoryType;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.util.Consumer;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenerateDdlPanel extends JPanel {

    private final JBRadioButton noGenerateButton;
    private final JBRadioButton generateOnlyUpdateButton;
    private final JBRadioButton generateCreateAndUpdateButton;

    private final JBLabel descriptionLabel;
    private final JBPanel radioButtonGroupPanel;

    @Nullable
    private RdbmsStore dataStore;
    private Consumer<RdbmsStore.GenerateDdlType> listener;
    private RdbmsStore.GenerateDdlType initGenerateDdlType;

    public GenerateDdlPanel() {
        // Zero insets and one component per row, so the inner panel sits directly under the titled
        // border.
        super(new StudioMigLayout(new LC().insets("0px").wrapAfter(1).fill()));
        setBorder(IdeBorderFactory.createTitledBorder(
                PmResourceBundle.message("GenerateDdlPanel.title"), false, JBUI.insetsTop(JBUI.scale(4))));

        JPanel panel = new StudioMigPanel(new LC().insets("0px").wrapAfter(1).fill());
        add(panel, new CC().gapLeft("20px").gapTop("10px"));

        noGenerateButton = new JBRadioButton(PmResourceBundle.message("GenerateDdlPanel.noGenerate"));
        generateOnlyUpdateButton = new JBRadioButton(PmResourceBundle.message("GenerateDdlPanel.generateOnlyUpdate"));
        generateCreateAndUpdateButton = new JBRadioButton(PmResourceBundle.message("GenerateDdlPanel.generateCreateAndUpdate"));

        // The group keeps at most one button selected, but none is selected until setDdlType or
        // updateDbType runs, and in that state getGenerateDdlType falls back to NO.
        ButtonGroup group = new ButtonGroup();
        group.add(noGenerateButton);
        group.add(generateOnlyUpdateButton);
        group.add(generateCreateAndUpdateButton);

        radioButtonGroupPanel = new JBPanel(new StudioMigLayout(new LC().insets("3px").fill()));
        radioButtonGroupPanel.add(noGenerateButton);
        radioButtonGroupPanel.add(generateOnlyUpdateButton);
        radioButtonGroupPanel.add(generateCreateAndUpdateButton);
        panel.add(radioButtonGroupPanel);

        descriptionLabel = new JBLabel();
        descriptionLabel.setCopyable(true);
        descriptionLabel.setAllowAutoWrapping(true);
        descriptionLabel.setForeground(UIUtil.getContextHelpForeground());
        // On macOS the help text is drawn two points smaller than the label's default font, e.g.
        // 13 becomes 11.
        if (SystemInfo.isMac) {
            Font font = descriptionLabel.getFont();
            font = font.deriveFont(font.getSize2D() - 2.0f);
            descriptionLabel.setFont(font);
        }
        panel.add(descriptionLabel, new CC().gapLeft("10px"));

        // One handler for all three buttons: the listener is told the new type first, then the
        // help text is refreshed to match.
        ActionListener actionListener = e -> {
            if (listener != null) {
                listener.consume(getGenerateDdlType());
            }
            updateDescriptionText();
        };
        noGenerateButton.addActionListener(actionListener);
        generateOnlyUpdateButton.addActionListener(actionListener);
        generateCreateAndUpdateButton.addActionListener(actionListener);
    }

    /**
     * The initial type is recorded before the database-type rule runs, so it keeps the store's
     * value even when an in-memory database then forces NO. Selecting buttons through setSelected
     * raises no action event, so the value listener is not called during init.
     */
    public void init(RdbmsStore mainDataStore) {
        this.dataStore = mainDataStore;
        RdbmsStore.GenerateDdlType generateDdlType = mainDataStore.getGenerateDdlType();
        initGenerateDdlType = generateDdlType;
        setDdlType(generateDdlType);
        updateDescriptionText();
        updateDbType(mainDataStore.getDbProperties().getType());
    }

    /**
     * Only UPDATE_ONLY and CREATE_AND_UPDATE map to their own buttons; NO, null or any other value
     * selects "no generation". The help text is not refreshed here.
     */
    public void setDdlType(RdbmsStore.GenerateDdlType generateDdlType) {
        if (generateDdlType == RdbmsStore.GenerateDdlType.UPDATE_ONLY)
            generateOnlyUpdateButton.setSelected(true);
        else if (generateDdlType == RdbmsStore.GenerateDdlType.CREATE_AND_UPDATE)
            generateCreateAndUpdateButton.setSelected(true);
        else
            noGenerateButton.setSelected(true);
    }

    public RdbmsStore.GenerateDdlType getInitGenerateDdlType() {
        return initGenerateDdlType;
    }

    @NotNull
    public RdbmsStore.GenerateDdlType getGenerateDdlType() {
        // A null return is impossible: when neither of the first two buttons is selected,
        // including when none is, the result is NO.
        if (generateOnlyUpdateButton.isSelected())
            return RdbmsStore.GenerateDdlType.UPDATE_ONLY;
        else if (generateCreateAndUpdateButton.isSelected())
            return RdbmsStore.GenerateDdlType.CREATE_AND_UPDATE;
        else
            return RdbmsStore.GenerateDdlType.NO;
    }

    private void updateDescriptionText() {
        if (generateOnlyUpdateButton.isSelected())
            descriptionLabel.setText(PmResourceBundle.message("GenerateDdlPanel.generateOnlyUpdate.descr"));
        else if (generateCreateAndUpdateButton.isSelected())
            descriptionLabel.setText(PmResourceBundle.message("GenerateDdlPanel.generateCreateAndUpdate.descr"));
        else
            descriptionLabel.setText(PmResourceBundle.message("GenerateDdlPanel.noGenerate.descr"));
    }

    public boolean isModified() {
        // Always false before init stores a data store; after init, a type forced to NO by an
        // in-memory database counts as a change if the store held another value.
        return dataStore != null && dataStore.getGenerateDdlType() != getGenerateDdlType();
    }

    /**
     * Only one listener is held; a second call replaces the first.
     */
    public void addValueListener(Consumer<RdbmsStore.GenerateDdlType> listener) {
        this.listener = listener;
    }

    // An in-memory HSQL database forces "no generation" and locks the choice
    public void updateDbType(DbType dbType) {
        if (dbType instanceof HsqlInMemoryType) {
            // setSelected raises no action event, so the help text must be refreshed here
            // explicitly and the value listener is not told of the forced choice.
            noGenerateButton.setSelected(true);
            updateDescriptionText();
            updateEnabledState(false);
        } else {
            // Any other database type re-enables all three buttons and keeps whatever selection is
            // current.
            updateEnabledState(true);
        }
    }

    private void updateEnabledState(boolean enabled) {
        noGenerateButton.setEnabled(enabled);
        generateCreateAndUpdateButton.setEnabled(enabled);
        generateOnlyUpdateButton.setEnabled(enabled);
    }
}
