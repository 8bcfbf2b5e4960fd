package com.telsaria.studio.intellij.ui.sd.designer;

import com.google.common.base.Preconditions;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.sd.designer.dd.FormRowItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdAutoCompleteComboBoxWithActions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinator;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinatorTrigger;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.externalSystem.util.PaintAwarePanel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Base dialog for adding a trigger to a DataLoadCoordinator. The constructor calls init, which
 * builds the panel lazily and fills it through fillUi with a loader combo box. doValidateAll
 * requires that loader field to be filled. On OK, commit asks the subclass for a trigger via
 * createTrigger and adds it to the coordinator before the dialog closes.
 */
public abstract class AbstractTriggerDialog extends CubaDialogWrapper {
    protected DataLoadCoordinator dataLoadCoordinator;

    protected FormRowItem<SdAutoCompleteComboBoxWithActions> loaderRow;
    protected JPanel contentPane;

    protected AbstractTriggerDialog(Project project, DataLoadCoordinator dataLoadCoordinator) {
        super(project);
        this.dataLoadCoordinator = dataLoadCoordinator;
        // init runs inside this constructor, so subclass overrides of fillUi execute before the
        // subclass's own field initializers have run.
        init();
    }

    @Override
    protected JComponent createCenterPanel() {
        // The null check builds the panel and its rows once, even if createCenterPanel is called
        // again.
        if (contentPane == null) {
            contentPane = new PaintAwarePanel(new GridBagLayout());
            // The minimum width is 400 pixels; a height of 0 sets no minimum height.
            contentPane.setMinimumSize(new Dimension(400, 0));
            fillUi();
        }

        return contentPane;
    }

    protected void fillUi() {
        loaderRow = new FormRowItem<SdAutoCompleteComboBoxWithActions>(SdResourceBundle.message("AbstractTriggerDialog.loaderField.caption"), contentPane) {
            @Override
            protected SdAutoCompleteComboBoxWithActions createField() {
                // Suggestions are computed each time the getter is called, from the loaders
                // available under the hierarchy root's component description.
                SdAutoCompleteComboBoxWithActions fld = new SdAutoCompleteComboBoxWithActions(project, new UiWrapper.Getter<List<SdComponentDescription>>() {
                    @Override
                    public List<SdComponentDescription> get() {
                        SdComponentDescription loaderParent = ComponentHierarchy.getInstance(project).getRootNode().getComponentDescription();
                        return SdComponentsUtil.getAvailableLoadersAttrs(loaderParent);
                    }
                });
                return fld;
            }
        };
        loaderRow.attachToGridBagPanel();
    }

    @Override
    protected void doOKAction() {
        // commit runs before super.doOKAction, so if it throws, the exception propagates and the
        // dialog is not closed.
        commit();

        super.doOKAction();
    }

    protected void commit() {
        ComponentHierarchy componentHierarchy = ComponentHierarchy.getInstance(project);
        DesignerComponentProcessor componentProcessor = componentHierarchy.getComponentProcessor();
        // Fails with this message if the hierarchy has no component processor, before any trigger
        // is created.
        Preconditions.checkNotNull(componentProcessor, "DesignerComponentProcessor is null");

        // The trigger is created and added inside runComponent for the coordinator.
        UiWrapper.runComponent(dataLoadCoordinator, () -> {
            DataLoadCoordinatorTrigger trigger = createTrigger();

            componentProcessor.add(trigger, dataLoadCoordinator, -1);
        });
    }

    protected abstract DataLoadCoordinatorTrigger createTrigger();

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> infos = new ArrayList<>();
        // A blank or whitespace-only loader text gives one error attached to the combo's field;
        // the message embeds the field caption.
        if (StringUtils.isBlank(loaderRow.field.getText())) {
            infos.add(new ValidationInfo(SdResourceBundle.message("AbstractTriggerDialog.required", SdResourceBundle.message("AbstractTriggerDialog.loaderField.caption")), loaderRow.field.getField()));
        }
        return infos;
    }
}
