/*
 * Describes one screen of an application module. It holds the screen's id, the XML file that
 * defines it (reference), its controller class and language, messages pack, caption, datasources,
 * actions, timers, dialog options, component ids and inheritance map, plus an optional ancestor
 * screen. copyFrom overwrites one descriptor with another's values. Path helpers resolve the XML
 * and controller files through the owning AppModule. Ordering uses the id and device agent, and
 * equality uses those two plus reference and module.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;
import com.telsaria.studio.common.TypeName;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ScreenDescriptor implements InheritanceMapHolder, Referenceable, Comparable {

    public static final String ID_ATTR = "id";
    public static final String CLASS_ATTR = "class";
    public static final String REFERENCE_ATTR = "reference";
    public static final String MODULE_ATTR = "module";
    public static final String MESSAGES_PACK_ATTR = "messagesPack";
    public static final String CAPTION_ATTR = "caption";
    public static final String XML_ATTR = "xml";
    public static final String CONTROLLER_NAME_ATTR = "controllerName";
    public static final String CONTROLLER_ATTR = "controller";
    public static final String DATASOURCE_ATTR = "datasource";
    public static final String DATASOURCES_ATTR = "datasources";
    public static final String ACTIONS_ATTR = "actions";
    public static final String FOCUS_COMPONENT_ATTR = "focusComponent";
    public static final String LOOKUP_COMPONENT_ATTR = "lookupComponent";
    public static final String AGENT_ATTR = "agent";
    public static final String ANCESTOR_REF_ATTR = "ancestorRef";
    public static final String MAIN_WINDOW_ATTR = "mainWindow";
    public static final String LOGIN_WINDOW_ATTR = "loginWindow";
    public static final String CONTROLLER_LANG_ATTR = "controllerLang";
    public static final String MULTIPLE_OPEN_ATTR = "multipleOpen";

    private String id;
    protected String reference;
    private AppModule module;
    private String messagesPack;
    private String caption;
    private String focusComponent;
    private String datasource;
    private String lookupComponent;
    private Boolean multipleOpen;

    private String xml;
    /**
     * Compared with xml by isBrokenAncestor; matching values there together with a non-blank
     * ancestorRef mark a broken ancestor.
     */
    private String processedXml;
    private ScreenDescriptor ancestorScreen;
    protected String controllerName;
    private String ancestorRef;

    private String controller;
    /**
     * Guards setController: while this is false, setController throws. It starts as true.
     */
    private boolean controllerEditable = true;
    private boolean basedOnTemplate = true;
    private List<DatasourceElement> datasources = new ArrayList<>();
    private List<MenuAction> actions = new ArrayList<>();
    private List<TimerDescriptor> timers = new ArrayList<>();

    private DialogProperties dialogOptions = new DialogProperties();

    /**
     * A HashSet, so component ids keep no order and duplicates collapse into one.
     */
    private Collection<String> componentIds = new HashSet<>();

    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private boolean hidden;

    private SourceLanguage controllerLang;

    private DeviceType agent;

    @Nonnull
    public SourceLanguage getControllerLang() {
        // An unset language reads as JAVA, so callers never see null here.
        return controllerLang == null ? SourceLanguage.JAVA : controllerLang;
    }

    public void setControllerLang(SourceLanguage controllerLang) {
        this.controllerLang = controllerLang;
    }

    @Nullable
    public DeviceType getAgent() {
        return agent;
    }

    public void setAgent(DeviceType agent) {
        this.agent = agent;
    }

    /**
     * Single fields are copied by reference, while the collections are refilled in place, so this
     * instance keeps owning its lists but shares their elements with source. basedOnTemplate is
     * not copied and keeps this instance's value.
     */
    public ScreenDescriptor copyFrom(ScreenDescriptor source) {
        setId(source.id);
        setAncestorRef(source.ancestorRef);
        setAncestorScreen(source.getAncestorScreen());
        setProcessedXml(source.getProcessedXml());

        setReference(source.reference);
        setModule(source.module);
        setMessagesPack(source.messagesPack);
        setCaption(source.caption);
        setFocusComponent(source.focusComponent);
        setDatasource(source.datasource);
        setLookupComponent(source.lookupComponent);
        setMultipleOpen(source.multipleOpen);
        setXml(source.xml);

        // Unlocks the controller first, so setController below cannot throw when this instance was
        // locked; the source's flag is applied afterwards.
        setControllerEditable(true);
        setControllerName(source.controllerName);
        // Copies the raw field, so an unset source language stays unset here rather than turning
        // into JAVA.
        setControllerLang(source.controllerLang);
        setAgent(source.agent);
        setController(source.controller);
        setControllerEditable(source.controllerEditable);
        // The DialogProperties object itself is shared with source, not copied.
        setDialogOptions(source.dialogOptions);

        getInheritanceMap().clear();
        getInheritanceMap().putAll(source.inheritanceMap);

        // Cleared and refilled rather than reassigned, so the list stays the same object and any
        // reference obtained earlier from getDatasources sees the new contents.
        datasources.clear();
        datasources.addAll(source.getDatasources());

        actions.clear();
        actions.addAll(source.getActions());

        timers.clear();
        timers.addAll(source.getTimers());

        componentIds.clear();
        componentIds.addAll(source.getComponentIds());

        return this;
    }

    public List<TimerDescriptor> getTimers() {
        return timers;
    }

    public void setTimers(List<TimerDescriptor> timers) {
        this.timers = timers;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public AppModule getModule() {
        return module;
    }

    public void setModule(AppModule module) {
        this.module = module;
    }

    public String getMessagesPack() {
        return messagesPack;
    }

    public void setMessagesPack(String messagesPack) {
        // Null is stored as "", so getMessagesPack returns null only before the setter is first
        // called.
        this.messagesPack = messagesPack == null ? "" : messagesPack;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getFocusComponent() {
        return focusComponent;
    }

    public void setFocusComponent(String focusComponent) {
        this.focusComponent = focusComponent;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public String getLookupComponent() {
        return lookupComponent;
    }

    public void setLookupComponent(String lookupComponent) {
        this.lookupComponent = lookupComponent;
    }

    public Boolean getMultipleOpen() {
        return multipleOpen;
    }

    public void setMultipleOpen(Boolean multipleOpen) {
        this.multipleOpen = multipleOpen;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getProcessedXml() {
        return processedXml;
    }

    public void setProcessedXml(String processedXml) {
        this.processedXml = processedXml;
    }

    public ScreenDescriptor getAncestorScreen() {
        return ancestorScreen;
    }

    public void setAncestorScreen(ScreenDescriptor ancestorScreen) {
        this.ancestorScreen = ancestorScreen;
    }

    public String getControllerName() {
        return controllerName;
    }

    public void setControllerName(String controllerName) {
        // Null becomes "", which getSourceFiles treats like null and so skips the controller file.
        this.controllerName = controllerName == null ? "" : controllerName;
    }

    public String getAncestorRef() {
        return ancestorRef;
    }

    public void setAncestorRef(String ancestorRef) {
        this.ancestorRef = ancestorRef;
    }

    public String getController() {
        return controller;
    }

    public void setController(String controller) {
        // Throws while controllerEditable is false; to change a locked controller, set the flag
        // first, as copyFrom does.
        if (!isControllerEditable()) {
            throw new RuntimeException("Unable to modify controller");
        }

        this.controller = controller;
    }

    public boolean isControllerEditable() {
        return controllerEditable;
    }

    public void setControllerEditable(boolean controllerEditable) {
        this.controllerEditable = controllerEditable;
    }

    public boolean isBasedOnTemplate() {
        return basedOnTemplate;
    }

    public void setBasedOnTemplate(boolean basedOnTemplate) {
        this.basedOnTemplate = basedOnTemplate;
    }

    public List<DatasourceElement> getDatasources() {
        return datasources;
    }

    public List<DatasourceElement> getAllDatasources() {
        // Flattens the whole datasource tree and then sorts it by the elements' natural order, so
        // the result keeps no tree structure. For example, root A with children B and C is
        // collected as A, B, C before sorting.
        List<DatasourceElement> collected = new ArrayList<>();
        collectDatasources(collected, datasources);
        Collections.sort(collected);
        return collected;
    }

    public DialogProperties getDialogOptions() {
        return dialogOptions;
    }

    public void setDialogOptions(DialogProperties dialogOptions) {
        // A null argument is replaced by a fresh DialogProperties, so getDialogOptions never
        // returns null.
        if (dialogOptions == null)
            dialogOptions = new DialogProperties();
        this.dialogOptions = dialogOptions;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    /**
     * Walks depth-first, adding each parent before its children; recursion depth grows with how
     * deeply the datasources nest.
     */
    private void collectDatasources(List<DatasourceElement> collected, Collection<DatasourceElement> datasources) {
        for (DatasourceElement datasource : datasources) {
            collected.add(datasource);
            collectDatasources(collected, datasource.getChildren());
        }
    }

    public List<MenuAction> getActions() {
        return actions;
    }

    public Collection<String> getComponentIds() {
        return componentIds;
    }

    public List<Path> getSourceFiles() {
        List<Path> sources = new ArrayList<>();
        // The XML file always comes first; the controller file is added second only when
        // controllerName is non-empty.
        sources.add(module.resolveSrcPath(reference));
        if (!Strings.isNullOrEmpty(controllerName)) {
            // Derives the controller path from its class name through TypeName, using the
            // extension from getControllerLang.
            String controllerFileName = TypeName.parse(controllerName).toRelativePath(getControllerLang().getExt());
            sources.add(module.resolveSrcPath(controllerFileName));
        }
        return sources;
    }

    public Entity getProjectFile(String path) {
        return module.getProject().findEntity(path);
    }

    public Path getReferencePath() {
        return module.resolveSrcPath(reference);
    }

    public Path getControllerPath() {
        // Expects a non-null controllerName; its dots become folders under the module's src
        // directory.
        return module.resolvePath(controllerName, getControllerLang().getExt());
    }

    public boolean isBrokenAncestor() {
        // True when ancestorRef is non-blank and xml equals processedXml, including when both are
        // null; a blank or null ancestorRef always gives false.
        return StringUtils.isNotBlank(ancestorRef) && Objects.equals(xml, processedXml);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScreenDescriptor)) return false;
        ScreenDescriptor that = (ScreenDescriptor) o;
        // Equality uses only id, reference, module and agent, and ignores caption, controller and
        // the other fields; agent is an enum, so == is enough.
        return Objects.equals(id, that.id) &&
                Objects.equals(reference, that.reference) &&
                Objects.equals(module, that.getModule()) &&
                (agent == (that.agent));
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal descriptors hash alike.
        return Objects.hash(id, reference, module, agent);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (reference != null) {
            // Shows only the file name of reference: "a/b/screen.xml" with id "main" and agent
            // PHONE gives "screen.xml : main (PHONE)".
            builder.append(Paths.get(reference).getFileName());
        }
        if (id != null) {
            builder.append(" : ").append(id);
        }
        if (agent != null) {
            builder.append(" (").append(agent).append(")");
        }
        return builder.toString();
    }

    public int compareWith(ScreenDescriptor other) {
        // A null id sorts before any non-null id, and two null ids tie.
        if (id == null)
            return other.id == null ? 0 : -1;
        else if (other.id == null)
            return 1;

        if (id.equals(other.id)) {
            // Within the same id, a null agent sorts first.
            if (agent == null)
                return other.agent == null ? 0 : -1;
            else if (other.agent == null)
                return 1;

            // Agents compare by their string values, so DESKTOP < PHONE < TABLET; reference and
            // module play no part in the order.
            return agent.toString().compareTo(other.agent.toString());
        } else {
            return id.compareTo(other.id);
        }
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for an argument that is not a ScreenDescriptor.
        return compareWith((ScreenDescriptor) o);
    }
}
