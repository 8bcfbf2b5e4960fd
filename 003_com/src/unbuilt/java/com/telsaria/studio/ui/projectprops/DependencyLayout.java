/*
 * Builds one editable dependency row: a combo for the configuration next to a picker that shows
 * the group:artifact:version, with actions to open an editor dialog and to remove the row from the
 * grid. The current dependency is replaced, not changed in place, whenever the combo value changes
 * or the dialog returns a result. setDependency is the single place that stores the new value and
 * pushes it into both widgets.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.DependencyEditor;
import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.common.model.Dependency;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

class DependencyLayout extends HorizontalLayout {
    private final PickerField picker;
    private final ComboBox versionCombo;
    private Dependency dependency;
    final AdvancedProjectPropertiesPanel owner;

    public DependencyLayout(AdvancedProjectPropertiesPanel owner, GridLayout layout, Dependency dependency, Module module) {
        this.owner = owner;
        setSpacing(true);
        setWidth("100%");

        versionCombo = new ComboBox();
        versionCombo.setWidth(120, Unit.PIXELS);
        versionCombo.setImmediate(true);
        versionCombo.setNullSelectionAllowed(false);
        // The combo offers every scope, and only a module named "web" also gets the web resource
        // folders as options.
        AdvancedProjectPropertiesPanel.SCOPES.forEach(versionCombo::addItem);
        if ("web".equals(module.getName())) {
            AdvancedProjectPropertiesPanel.WEB_RESOURCE_FOLDERS.forEach(versionCombo::addItem);
        }

        // keep a custom configuration selectable
        String initialConfiguration = dependency.getConfiguration();
        // A configuration such as "myConf" that is in neither list is added as an extra item, so
        // the setValue call below can show it.
        if (!(AdvancedProjectPropertiesPanel.SCOPES.contains(initialConfiguration))
                && !AdvancedProjectPropertiesPanel.WEB_RESOURCE_FOLDERS.contains(initialConfiguration)) {
            versionCombo.addItem(initialConfiguration);
        }

        versionCombo.setValue(initialConfiguration);
        // A change of configuration builds a new Dependency with the same group:artifact:version
        // and closure block, so only the configuration differs from the old one.
        versionCombo.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
                    String configuration = (String) e.getProperty().getValue();
                    Dependency newDependency = new Dependency(configuration, getDependency().getGroupArtifactVersion());
                    newDependency.setClosureBlock(getDependency().getClosureBlock());
                    setDependency(newDependency);
                }
        );
        addComponent(versionCombo);

        // The picker must exist before the setDependency call below, because that call writes to
        // the picker as well as the combo.
        picker = new PickerField();
        picker.addStyleName("group-artifact-version-field");
        picker.setWidth(100, Unit.PERCENTAGE);
        picker.setImmediate(true);
        picker.setEnabledTextField(false);

        // The ellipsis action opens the editor dialog, and the minus action removes this layout's
        // grid row.
        AbstractPickerField.Action openEditorAction = new OpenEditorAction(this, "openEditor", owner);
        openEditorAction.setIcon(FontAwesome.ELLIPSIS_H);
        picker.addAction(openEditorAction);

        AbstractPickerField.Action removeAction = new RemoveDependencyAction(this, "removeDependency", owner, layout);
        removeAction.setIcon(FontAwesome.MINUS);
        picker.addAction(removeAction);

        setDependency(new Dependency(dependency));

        addComponent(picker);
        setExpandRatio(picker, 1);
    }

    /**
     * Seeds the editor with the dependency's text form. On close, a null result such as a cancel
     * leaves the row as it was, and any other result replaces the dependency and refreshes both
     * widgets.
     */
    final void openDependencyDialog() {
        DependencyEditor dlg = new DependencyEditor(owner.app);
        dlg.setText(dependency.toString());
        dlg.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
                    Dependency newDependency = dlg.getResult();
                    if (newDependency != null) {
                        setDependency(newDependency);
                    }
                }
        );
        owner.app.showWindow(dlg);
    }

    public Dependency getDependency() {
        return dependency;
    }

    /**
     * Keeps the field, the combo and the picker in step, which is why every change above goes
     * through this method.
     */
    public void setDependency(Dependency dependency) {
        this.dependency = dependency;
        versionCombo.setValue(dependency.getConfiguration());
        picker.setValue(dependency.getGroupArtifactVersion());
    }

    /**
     * Focus goes to the picker, which is the main field of the row.
     */
    @Override
    public void focus() {
        this.picker.focus();
    }
}
