/*
 * Base dialog for placing a data-aware component: it puts a data container combo above the
 * inherited container rows and a component id row below them, and writes both values into the
 * component on OK. DataContainerListener and ClassChangeListener read and change this editor's
 * fields directly. Subclasses supply the new container, id generation, existing ids and extra
 * rows.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentSelecterImpl;
import com.telsaria.studio.ui.sd.layout.LocCaptionProvider;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.components.JBTextField;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DataAwareEditor<C extends DataAware> extends DataContainerInitEditor {

    /**
     * Sentinel combo entry; choosing it makes DataContainerListener build a fresh container
     * instead of looking one up.
     */
    public static final String CREATE_NEW_DATA_CONTAINER = "Create new data container";

    protected FormRowItem<ComboBox<String>> dataContainerRow;
    protected FormRowItem<JBTextField> dataAwareIdRow;

    protected final LocCaptionProvider locCaptionProvider;

    protected List<AbstractDataDatasource> dataContainers = new ArrayList<>();
    /**
     * Must be set before OK, because doOKAction writes into it.
     */
    protected C dataAwareComponent;

    public DataAwareEditor(Project project, @NotNull Screen screen, String title) {
        super(project, screen);
        isCtrlEnterCommitShortcut = true;
        locCaptionProvider = new LocCaptionProvider(screen, new ComponentSelecterImpl(project));
        setTitle(title);
        init();
    }

    /**
     * Rows appear in call order: container combo, inherited rows, then the id row; the class row
     * listener is added only after super.fillUi has run.
     */
    protected void fillUi() {
        dataContainerRow =
                new FormRowItem<ComboBox<String>>("Data container", contentPane) {
                    @Override
                    public ComboBox<String> createField() {
                        return new ComboBox<>();
                    }
                };

        dataContainerRow.field.addActionListener(new DataContainerListener(this));
        dataContainerRow.attachToGridBagPanel();

        super.fillUi();

        classRow.field.addActionListener(new ClassChangeListener(this));

        dataAwareIdRow =
                new FormRowItem<JBTextField>(getDataAwareIdCaption(), contentPane) {
                    @Override
                    public JBTextField createField() {
                        return new JBTextField();
                    }
                };
        dataAwareIdRow.attachToGridBagPanel();
        postFillUi();
    }

    protected abstract void postFillUi();

    protected abstract String getDataAwareIdCaption();

    /**
     * Combo items are null at index 0, then each container id in list order, then the sentinel.
     * Index 1 selects the first container, or the sentinel when the list is empty, and the combo's
     * listener reacts to that selection. Needs fillUi to have run.
     */
    protected void initDataContainer(List<AbstractDataDatasource> dataContainers) {
        this.dataContainers = dataContainers;
        dataContainerRow.field.addItem(null);
        for (AbstractDataDatasource ds : dataContainers) {
            dataContainerRow.field.addItem(ds.getComponentId());
        }
        dataContainerRow.field.addItem(CREATE_NEW_DATA_CONTAINER);
        dataContainerRow.field.setSelectedIndex(1);
    }

    @Nullable
    public AbstractDataDatasource findDataContainer(@NotNull String dcId) {
        return StreamEx.of(dataContainers)
                .findFirst(ds -> Objects.equals(dcId, ds.getComponentId()))
                .orElse(null);
    }

    @NotNull
    public AbstractDataDatasource findDataContainerNN(@NotNull String dcId) {
        AbstractDataDatasource ds = findDataContainer(dcId);
        if (ds == null) {
            throw new IllegalStateException("Data Container with id '" + dcId + "' notFound");
        }
        return ds;
    }

    @Override
    protected void doOKAction() {
        if (!getOKAction().isEnabled()) {
            return;
        }

        String selectedValue = (String) dataContainerRow.field.getSelectedItem();
        // Container fields are committed only for a new container with an editable class row; an
        // existing container is referenced by the id in the combo.
        if (classRow.isEnabled() && CREATE_NEW_DATA_CONTAINER.equals(selectedValue)) {
            super.commit();
        }
        // The active container's id wins; if there is none or it is empty, the combo text is used,
        // which is null when the blank entry is chosen.
        String dataContainerId = dataContainer == null ? null : dataContainer.getComponentId();
        if (StringUtil.isEmpty(dataContainerId)) {
            dataContainerId = selectedValue;
        }

        dataAwareComponent.setDataContainer(dataContainerId);

        String id = dataAwareIdRow.field.getText();
        // An empty id field clears the component id rather than storing an empty string.
        dataAwareComponent.setComponentId(StringUtil.isEmpty(id) ? null : id);

        commitBeforeClose();
        close(OK_EXIT_CODE);
    }

    public String getDataContainerValue() {
        return (String) dataContainerRow.field.getSelectedItem();
    }

    protected abstract AbstractDataDatasource createNewDataContainer();

    protected abstract String createDataAwareId(String commonPrefix);

    protected abstract List<String> getExistDataAwareIds();

    public abstract void applyProperties(ComponentHierarchy hierarchy, @Nullable XmlTag formTag);

    /**
     * Hook for subclasses, run after the component is updated and before the dialog closes; does
     * nothing by default.
     */
    protected void commitBeforeClose() {
    }
}
