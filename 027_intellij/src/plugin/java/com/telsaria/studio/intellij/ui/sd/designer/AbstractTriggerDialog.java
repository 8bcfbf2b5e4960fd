/*
 * Base dialog that adds a trigger to a DataLoadCoordinator in the screen designer. The constructor
 * stores the coordinator, then init() builds the center panel, where fillUi adds a loader combo
 * box filled with the coordinator's loader options. doValidateAll reports a blank loader on that
 * field. On OK, commit asks the subclass for a trigger and adds it under the coordinator through
 * the project's component processor.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.google.common.base.Preconditions;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.sd.designer.dd.FormRowItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdAutoCompleteComboBoxWithActions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinator;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinatorTrigger;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.externalSystem.util.PaintAwarePanel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import one.util.streamex.StreamEx;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractTriggerDialog extends CubaDialogWrapper {

    protected DataLoadCoordinator dataLoadCoordinator;
    protected FormRowItem<SdAutoCompleteComboBoxWithActions> loaderRow;
    protected JPanel contentPane;

    /**
     * The coordinator must be assigned before init(), because building the panel calls fillUi,
     * which reads it for the completion items.
     */
    protected AbstractTriggerDialog(Project project, DataLoadCoordinator dataLoadCoordinator) {
        super(project);
        this.dataLoadCoordinator = dataLoadCoordinator;
        init();
    }

    @Override
    protected JComponent createCenterPanel() {
        // The null check builds the panel only once, even if this method is called again.
        if (contentPane == null) {
            contentPane = new PaintAwarePanel(new GridBagLayout());
            // The minimum width is 400; a height of 0 leaves the height to the layout.
            contentPane.setMinimumSize(new Dimension(400, 0));
            fillUi();
        }
        return contentPane;
    }

    protected void fillUi() {
        loaderRow = new FormRowItem<SdAutoCompleteComboBoxWithActions>(SdResourceBundle.message("AbstractTriggerDialog.loaderField.caption"), contentPane) {
            @Override
            public SdAutoCompleteComboBoxWithActions createField() {
                SdAutoCompleteComboBoxWithActions field = new SdAutoCompleteComboBoxWithActions(project, "Select loader") {
                    @Override
                    protected void popupItemChosenCallback(String selection) {
                        // loaderRow is read only when an item is chosen, after the row has been
                        // assigned, so the selection lands in the row's own field.
                        loaderRow.field.setText(selection);
                    }
                };
                // select(String.class) keeps only the String options; options of any other type
                // are dropped.
                field.setAutoCompletionItems(StreamEx
                        .of(ComponentPropertyHelper.getDataLoaderPropertyOptions(dataLoadCoordinator))
                        .select(String.class).collect(Collectors.toList()));

                return field;
            }
        };
        loaderRow.attachToGridBagPanel();
    }

    @Override
    protected void doOKAction() {
        // commit runs before super.doOKAction, so the trigger is added before the dialog closes.
        commit();
        super.doOKAction();
    }

    protected void commit() {
        DesignerComponentProcessor componentProcessor = ComponentHierarchy.getInstance(project).getComponentProcessor();
        // With no processor this fails before anything is added to the coordinator.
        Preconditions.checkNotNull(componentProcessor, "DesignerComponentProcessor is null");
        UiWrapper.runComponent(dataLoadCoordinator, () ->
                componentProcessor.add(createTrigger(), dataLoadCoordinator, -1));
    }

    /**
     * Called once per commit to build the trigger that is added.
     */
    protected abstract DataLoadCoordinatorTrigger createTrigger();

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> vis = new ArrayList<>();
        // isBlank counts null, empty and whitespace-only text as missing. An empty list means the
        // input is valid.
        if (StringUtils.isBlank(loaderRow.field.getText())) {
            vis.add(new ValidationInfo(SdResourceBundle.message("AbstractTriggerDialog.required", SdResourceBundle.message("AbstractTriggerDialog.loaderField.caption")), loaderRow.field.getField()));
        }
        return vis;
    }

}
