/*
 * Keeps track of the list and grid cells shown for each app component descriptor, and moves
 * descriptors between the installed panel's groups as install, uninstall, update and revert
 * actions happen. Each action removes the descriptor from its current group and adds it to the
 * group for the new state, then refreshes every cell mapped to that descriptor and runs a callback
 * the caller registered. Enabled state is kept per component id, and isEnabled fills it in on
 * first query. addInstalledGroup must register every InstalledGroup key an action uses before that
 * action runs, since addToGroup looks groups up without a null check.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.google.common.collect.ArrayListMultimap;
import com.telsaria.studio.intellij.appcomponents.descriptor.AbstractAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.util.PlatformVersion;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppComponentsModel {

    /**
     * List cells in the order they were added; updateAfterEnableDisable walks this list.
     */
    private final List<AppComponentListCell> myListComponents = new ArrayList<>();
    /**
     * Multimaps because one descriptor can be shown by several cells, and each action refreshes
     * every cell mapped to it.
     */
    private final ArrayListMultimap<AppComponentDescriptor, AppComponentListCell> myListMap = ArrayListMultimap.create();
    private final ArrayListMultimap<AppComponentDescriptor, AppComponentGridCell> myGridMap = ArrayListMultimap.create();
    /**
     * Enabled flag per component id; isEnabled stores true for an id on its first query.
     */
    private final Map<String, Boolean> myEnabled = new HashMap<>();

    private AppComponentsPanel myInstalledPanel;

    private List<AppComponentsGroup> myEnabledGroups = new ArrayList<>();
    /**
     * Needs entries for INSTALLING, UNINSTALLING, UPDATING and INSTALLED_FROM_MARKETPLACE before
     * those actions run, or addToGroup dereferences null.
     */
    private Map<InstalledGroup, AppComponentsGroup> myInstalledComponentsGroups = new HashMap<>();
    private AppComponentsGroup myInstalling;
    private AppComponentsGroup myUpdates;

    AppComponentDetailPanel detailPanel;

    private Runnable onInstallUninstallEvent = () -> {};
    private Runnable onUpdateEvent = () -> {};

    private PlatformVersion selectedPlatformVersion;

    void addInstalledGroup(InstalledGroup group, AppComponentsGroup appComponentsGroup) {
        this.myInstalledComponentsGroups.put(group, appComponentsGroup);
    }

    /**
     * List cells are skipped when their descriptor is in getComponentsToInstall, which returns an
     * empty set, so none is skipped; any other cell is cast to a grid cell.
     */
    void addComponent(@NotNull AppComponentCell component) {
        if (component instanceof AppComponentListCell) {
            AppComponentDescriptor appComponent = component.myAppComponent;
            if (getComponentsToInstall().contains(appComponent)) {
                return;
            }
            myListComponents.add((AppComponentListCell) component);
            myListMap.put(appComponent, (AppComponentListCell) component);
        } else {
            myGridMap.put(component.myAppComponent, (AppComponentGridCell) component);
        }
    }

    void setInstalledPanel(@NotNull AppComponentsPanel panel) {
        myInstalledPanel = panel;
    }

    /**
     * Finds the new cell at the descriptor's index in descriptors, so ui.appComponents must stay
     * in step with descriptors; a non-list cell there throws. Grid cells switch to the apply
     * button even when no panel is set.
     */
    public void install(@NotNull AppComponentDescriptor appComponent) {
        if (myInstalledPanel != null) {
            final AppComponentsGroup installedGroup = addToGroup(InstalledGroup.INSTALLING, appComponent);
            final int i = installedGroup.descriptors.indexOf(appComponent);
            final AppComponentCell appComponentCell = installedGroup.ui.appComponents.get(i);
            if (appComponentCell instanceof AppComponentListCell) {
                AppComponentListCell installedAppComponentListCell = (AppComponentListCell) appComponentCell;
                installedAppComponentListCell.updateCellAfterInstall();
                myInstalledPanel.setSelection(installedAppComponentListCell);
            } else {
                throw new IllegalStateException();
            }
            myInstalledPanel.doLayout();
        }
        myGridMap.get(appComponent).forEach(AppComponentGridCell::changeToApplyButton);
        onInstallUninstallEvent.run();
    }

    /**
     * A group with no ui is not on screen yet: the descriptor is added directly, the whole group
     * is inserted at the top (index 0), its first cell is selected and it is recorded as enabled.
     * A group already shown gets the descriptor through the panel instead. Both paths refresh the
     * count title.
     */
    private AppComponentsGroup addToGroup(InstalledGroup group, AppComponentDescriptor appComponent) {
        AppComponentsGroup installedGroup = myInstalledComponentsGroups.get(group);
        if (installedGroup.ui == null) {
            installedGroup.descriptors.add(appComponent);
            myInstalledPanel.addGroup(installedGroup, 0);
            myInstalledPanel.setSelection(installedGroup.ui.appComponents.get(0));
            myInstalledPanel.doLayout();
            addEnabledGroup(installedGroup);
        } else {
            myInstalledPanel.addToGroup(installedGroup, appComponent);
        }
        installedGroup.titleWithCount();
        return installedGroup;
    }

    /**
     * Does nothing without a panel. Removing first keeps the descriptor in a single group, and it
     * throws if the descriptor is in no group.
     */
    public void uninstall(@NotNull AppComponentDescriptor appComponent) {
        if (myInstalledPanel == null) return;
        removeComponentFromInstalledPanel(myInstalledPanel, appComponent);
        addToGroup(InstalledGroup.UNINSTALLING, appComponent);
        myListMap.get(appComponent).forEach(AppComponentListCell::updateCellAfterUninstall);
        myInstalledPanel.doLayout();
        onInstallUninstallEvent.run();
    }

    /**
     * A group left empty is removed from the panel entirely; otherwise only its count title
     * changes. revalidate, doLayout and repaint make Swing recompute sizes and redraw after the
     * removal.
     */
    private void removeComponentFromInstalledPanel(@NotNull AppComponentsPanel installed, @NotNull AppComponentDescriptor appComponent) {
        final AppComponentsGroup installedGroup = findAppComponentInstalledGroup(appComponent);
        installed.removeFromGroup(installedGroup, appComponent);
        if (installedGroup.descriptors.isEmpty()) {
            installed.removeGroup(installedGroup);
        } else {
            installedGroup.titleWithCount();
        }
        installed.revalidate();
        installed.doLayout();
        installed.repaint();
    }

    /**
     * List cells are refreshed and onUpdateEvent runs even when no panel is set.
     */
    public void update(@NotNull AppComponentDescriptor appComponent) {
        if (myInstalledPanel != null) {
            removeComponentFromInstalledPanel(myInstalledPanel, appComponent);
            addToGroup(InstalledGroup.UPDATING, appComponent);
        }
        myListMap.get(appComponent).forEach(AppComponentListCell::updateCellAfterUpdate);
        if (myInstalledPanel != null)
            myInstalledPanel.doLayout();
        onUpdateEvent.run();
    }

    /**
     * Returns the first group whose descriptors contain the descriptor, in HashMap value order, so
     * which group wins is not defined when several contain it.
     */
    @NotNull
    private AppComponentsGroup findAppComponentInstalledGroup(AppComponentDescriptor appComponent) {
        return myInstalledComponentsGroups.values().stream()
                .filter(group -> group.descriptors.contains(appComponent)).findFirst()
                .orElseThrow(() -> new IllegalStateException("Trying to uninstall app component that is not presented " +
                        "in any of installed groups"));
    }

    /**
     * Needs installedGroup.ui to be non-null; returns the first list cell whose descriptor equals
     * the given one and throws if there is none.
     */
    @NotNull
    private AppComponentListCell findDescriptorCell(AppComponentsGroup installedGroup, AppComponentDescriptor appComponent) {
        return installedGroup.ui.appComponents.stream()
                .filter(appComponentCell -> appComponentCell.myAppComponent.equals(appComponent))
                .filter(appComponentCell -> appComponentCell instanceof AppComponentListCell)
                .map(appComponentCell -> (AppComponentListCell) appComponentCell)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Trying to uninstall app component that is not presented " +
                        "in any of installed groups"));
    }

    /**
     * Unlike uninstall, the callback runs before the change, and a panel must already be set. The
     * descriptor is cast to AbstractAppComponentDescriptor to clear its deleted flag, then moved
     * back to INSTALLED_FROM_MARKETPLACE.
     */
    public void revertUninstall(@NotNull AppComponentDescriptor appComponent) {
        onInstallUninstallEvent.run();

        ((AbstractAppComponentDescriptor) appComponent).setDeleted(false);
        removeComponentFromInstalledPanel(myInstalledPanel, appComponent);
        addToGroup(InstalledGroup.INSTALLED_FROM_MARKETPLACE, appComponent);
        myListMap.get(appComponent).forEach(AppComponentListCell::updateCellAfterRevertUninstall);
    }

    /**
     * Only removes the descriptor from its group without adding it to another one; grid cells then
     * refresh their buttons.
     */
    public void revertInstall(@NotNull AppComponentDescriptor appComponent) {
        onInstallUninstallEvent.run();

        removeComponentFromInstalledPanel(myInstalledPanel, appComponent);
        myGridMap.get(appComponent).forEach(AppComponentGridCell::updateButton);
        myInstalledPanel.doLayout();
    }

    /**
     * Runs onUpdateEvent first, then moves the descriptor back to INSTALLED_FROM_MARKETPLACE. A
     * panel must be set.
     */
    public void revertUpdate(@NotNull AppComponentDescriptor appComponent) {
        onUpdateEvent.run();

        removeComponentFromInstalledPanel(myInstalledPanel, appComponent);
        addToGroup(InstalledGroup.INSTALLED_FROM_MARKETPLACE, appComponent);
        myListMap.get(appComponent).forEach(AppComponentListCell::updateCellAfterRevertUpdate);
    }

    /**
     * Example: an id never queried goes through isEnabled, which stores and returns true;
     * enableAppComponents then finds the entry and stores false.
     */
    public void changeEnableDisable(@NotNull AppComponentDescriptor appComponent) {
        enableAppComponents(new AppComponentDescriptor[]{appComponent}, !isEnabled(appComponent.getId()));
        updateAfterEnableDisable();
    }

    /**
     * Only ids that already have an entry take the requested value; an id with no entry is stored
     * as FALSE whatever enabled is.
     */
    public void enableAppComponents(AppComponentDescriptor[] components, Boolean enabled) {
        for (AppComponentDescriptor appComponent : components) {
            String id = appComponent.getId();
            Boolean e = myEnabled.get(id) == null ? Boolean.FALSE : enabled;
            myEnabled.put(id, e);
        }
    }
    
    /**
     * Passes this model so each group title can query isEnabled for its descriptors.
     */
    private void updateAfterEnableDisable() {
        for (AppComponentListCell appComponentListCell : myListComponents) {
            appComponentListCell.updateEnabledState();
        }
        for (AppComponentsGroup group : myInstalledComponentsGroups.values()) {
            group.titleWithEnabled(this);
        }
    }

    public boolean isEnabled(@NotNull AppComponentDescriptor appComponent) {
        return isEnabled(appComponent.getId());
    }

    /**
     * The putIfAbsent makes an id with no entry count as enabled, so getOrDefault's false default
     * is never reached.
     */
    public boolean isEnabled(String appComponentId) {
        myEnabled.putIfAbsent(appComponentId, true);
        return myEnabled.getOrDefault(appComponentId, false);
    }

    /**
     * Removes only this cell's pair from the multimap; other cells for the same descriptor stay.
     */
    public void removeComponent(@NotNull AppComponentCell component) {
        if (component instanceof AppComponentListCell) {
            myListComponents.remove(component);
            myListMap.remove(component.myAppComponent, component);
        } else {
            myGridMap.remove(component.myAppComponent, component);
        }
    }

    public void setUpdateGroup(@NotNull AppComponentsGroup group) {
        myUpdates = group;
    }

    public void addEnabledGroup(AppComponentsGroup group) {
        myEnabledGroups.add(group);
    }

    /**
     * Always an empty immutable set.
     */
    Set<AppComponentDescriptor> getComponentsToInstall() {
        return Collections.emptySet();
    }

    /**
     * Skips groups whose ui is still null, meaning not yet shown; returns null when no shown group
     * contains the cell.
     */
    @Nullable
    public InstalledGroup getInstallPanelComponentGroup(AppComponentCell component) {
        return myInstalledComponentsGroups.keySet().stream().filter(installedGroup -> {
            final AppComponentsUIGroup appComponentsUIGroup = myInstalledComponentsGroups.get(installedGroup).ui;
            return appComponentsUIGroup != null && appComponentsUIGroup.appComponents.contains(component);
        }).findFirst().orElse(null);
    }

    public void setOnInstallUninstallEvent(Runnable onInstallUninstallEvent) {
        this.onInstallUninstallEvent = onInstallUninstallEvent;
    }

    public void setOnUpdateEvent(Runnable onUpdateEvent) {
        this.onUpdateEvent = onUpdateEvent;
    }

    public PlatformVersion getSelectedPlatformVersion() {
        return selectedPlatformVersion;
    }

    public void setSelectedPlatformVersion(PlatformVersion selectedPlatformVersion) {
        this.selectedPlatformVersion = selectedPlatformVersion;
    }
}
