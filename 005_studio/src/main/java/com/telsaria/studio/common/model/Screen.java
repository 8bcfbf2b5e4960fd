/*
 * Models one screen of a module: its descriptor reference, id, raw and processed XML, controller
 * class and language, agent, datasource tree, actions, timers, component ids and per-property
 * inheritance states. Mostly plain getters and setters hold this state. A few setters normalize
 * input: a null messages pack or controller name becomes "", and a null DialogOptions becomes a
 * fresh one. setController refuses changes while controllerEditable is false. copyFrom overwrites
 * this screen with another's values, while getSourceFiles, getReferencePath and getControllerPath
 * resolve files through the Module, so module must be set before those calls. Equality and hashing
 * use id, reference, module and agent, and ordering uses id, then agent.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;
import com.telsaria.studio.common.ClassName;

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

public class Screen implements SourceFile, Comparable<Screen>, InheritableModel {
    /**
     * String keys, most of which spell the name of a field below; none of them is referenced
     * inside this class.
     */
    public static final String ID = "id";
    public static final String CLASS = "class";
    public static final String REFERENCE = "reference";
    public static final String MODULE = "module";
    public static final String MESSAGES_PACK = "messagesPack";
    public static final String CAPTION = "caption";
    public static final String XML = "xml";
    public static final String CONTROLLER_NAME = "controllerName";
    public static final String DATASOURCE = "datasource";
    public static final String ACTIONS = "actions";
    public static final String FOCUS_COMPONENT = "focusComponent";
    public static final String LOOKUP_COMPONENT = "lookupComponent";
    public static final String AGENT = "agent";
    public static final String ANCESTOR_REF = "ancestorRef";
    public static final String MAIN_WINDOW_ID = "mainWindow";
    public static final String LOGIN_WINDOW_ID = "loginWindow";
    public static final String CONTROLLER_LANG = "controllerLang";
    public static final String MULTIPLE_OPEN = "multipleOpen";
    public static final String ICON = "icon";

    public enum OpenType {
        NEW_TAB("NEW_TAB"),
        THIS_TAB("THIS_TAB"),
        DIALOG("DIALOG");

        private String value;

        OpenType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Linear, case-sensitive scan over the constants; an unknown or null value matches nothing
         * and yields null, e.g. fromId("dialog") returns null while fromId("DIALOG") returns
         * DIALOG.
         */
        @Nullable
        public static OpenType fromId(String value) {
            for (OpenType openType : OpenType.values()) {
                if (openType.getValue().equals(value)) {
                    return openType;
                }
            }
            return null;
        }
    }

    public enum Agent {
        PHONE("PHONE"),
        DESKTOP("DESKTOP"),
        TABLET("TABLET");

        private String value;

        Agent(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }

        @Nullable
        public static Agent fromId(String value) {
            for (Agent agent : Agent.values()) {
                if (agent.getValue().equals(value)) {
                    return agent;
                }
            }
            return null;
        }
    }

    private String id;
    protected String reference;
    private Module module;
    private String messagesPack = "";
    private String caption;
    private String focusComponent;
    private String datasource;
    private String lookupComponent;
    private Boolean multipleOpen;

    private String xml;
    /**
     * Kept apart from xml; isBrokenAncestor compares the two.
     */
    private String processedXml;
    private Screen ancestorScreen;

    protected String controllerName = "";
    private String ancestorRef;
    private String controller;
    /**
     * Starts true so a new screen accepts setController; while it is false, setController throws.
     */
    private boolean controllerEditable = true;
    private boolean basedOnTemplate = true;

    private List<Datasource> datasources = new ArrayList<>();
    private List<Action> actions = new ArrayList<>();
    private List<Timer> timers = new ArrayList<>();
    private DialogOptions dialogOptions = new DialogOptions();
    /**
     * A HashSet, so a repeated id is stored once and iteration order is unspecified.
     */
    private Collection<String> componentIds = new HashSet<>();

    /**
     * Live map returned by getInheritanceMap; copyFrom replaces its entries rather than the map
     * itself.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    private SourceType controllerLang;
    private Agent agent;
    private String icon;

    @Nonnull
    public SourceType getControllerLang() {
        // An unset language reads as JAVA, which also picks the .java extension in getSourceFiles
        // and getControllerPath.
        return controllerLang == null ? SourceType.JAVA : controllerLang;
    }

    public void setControllerLang(SourceType sourceType) {
        this.controllerLang = sourceType;
    }

    @Nullable
    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    /**
     * Overwrites this screen with other's values and returns this for chaining. The lists and the
     * component id set are cleared and refilled in place, so references taken earlier from
     * getDatasources, getActions, getTimers or getComponentIds see the new content. Their
     * elements, the ancestor screen, the module and the DialogOptions object are shared with
     * other, not cloned.
     */
    public Screen copyFrom(Screen other) {
        setId(other.id);
        setAncestorRef(other.ancestorRef);
        setAncestorScreen(other.getAncestorScreen());

        setProcessedXml(other.getProcessedXml());
        setReference(other.reference);
        setModule(other.module);
        setMessagesPack(other.messagesPack);
        setCaption(other.caption);
        setFocusComponent(other.focusComponent);
        setDatasource(other.datasource);
        setLookupComponent(other.lookupComponent);
        setMultipleOpen(other.multipleOpen);
        setXml(other.xml);
        // Forces the flag on so the setController call below cannot throw on a locked target;
        // other's real flag is applied only after the controller has been copied.
        setControllerEditable(true);
        setControllerName(other.controllerName);
        setControllerLang(other.controllerLang);
        setAgent(other.agent);
        setController(other.controller);
        setControllerEditable(other.controllerEditable);
        setDialogOptions(other.dialogOptions);
        getInheritanceMap().clear();
        getInheritanceMap().putAll(other.inheritanceMap);
        setIcon(other.icon);

        datasources.clear();
        datasources.addAll(other.getDatasources());

        actions.clear();
        actions.addAll(other.getActions());

        timers.clear();
        timers.addAll(other.getTimers());

        componentIds.clear();
        componentIds.addAll(other.getComponentIds());

        return this;
    }

    public List<Timer> getTimers() {
        return timers;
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

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public String getMessagesPack() {
        return messagesPack;
    }

    public void setMessagesPack(String messagesPack) {
        // Null is stored as "", and the field starts as "", so getMessagesPack never returns null.
        this.messagesPack = (messagesPack == null) ? "" : messagesPack;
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

    public Screen getAncestorScreen() {
        return ancestorScreen;
    }

    public void setAncestorScreen(Screen ancestorScreen) {
        this.ancestorScreen = ancestorScreen;
    }

    public String getControllerName() {
        return controllerName;
    }

    public void setControllerName(String controllerName) {
        // Null is stored as "", so getSourceFiles can test emptiness and skip the controller file.
        this.controllerName = (controllerName == null) ? "" : controllerName;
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
        // Refuses to replace the controller of a locked screen; copyFrom sets the flag to true
        // first to get past this check.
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

    public List<Datasource> getDatasources() {
        return datasources;
    }

    /**
     * Flattens the datasource tree depth-first, each parent before its children, then sorts by
     * Datasource's natural order. For example, roots A (children B, C) and D give A, B, C, D
     * before sorting. The list is new on each call, unlike getDatasources.
     */
    public List<Datasource> getAllDatasources() {
        List<Datasource> result = new ArrayList<>();
        addDatasources(result, datasources);
        Collections.sort(result);
        return result;
    }

    public DialogOptions getDialogOptions() {
        return dialogOptions;
    }

    public void setDialogOptions(DialogOptions dialogOptions) {
        // A null argument is swapped for a fresh DialogOptions, so getDialogOptions never returns
        // null.
        if (dialogOptions == null) dialogOptions = new DialogOptions();
        this.dialogOptions = dialogOptions;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    /**
     * Recursive pre-order walk; the recursion is as deep as the datasource tree.
     */
    private void addDatasources(List<Datasource> result, Collection<Datasource> datasources) {
        for (Datasource ds : datasources) {
            result.add(ds);
            addDatasources(result, ds.getChildren());
        }
    }

    public List<Action> getActions() {
        return actions;
    }

    public Collection<String> getComponentIds() {
        return componentIds;
    }

    /**
     * Returns the descriptor path first. Then, only when controllerName is non-empty, it adds the
     * controller source path: the class name is turned into a reference with the language
     * extension (.java or .groovy) and resolved through the module. The module must be non-null,
     * or the first call throws NullPointerException.
     */
    public List<Path> getSourceFiles() {
        List<Path> list = new ArrayList<>();
        list.add(module.getReferencePath(reference));
        if (!Strings.isNullOrEmpty(controllerName)) {
            String ref = ClassName.from(controllerName).getReference(getControllerLang().getExt());
            list.add(module.getReferencePath(ref));
        }
        return list;
    }

    public Entity getEntity(String fqn) {
        return module.getProject().getEntity(fqn);
    }

    public Path getReferencePath() {
        return module.getReferencePath(reference);
    }

    public Path getControllerPath() {
        // Resolved by class name and extension through Module.getClassPath, not through a
        // reference path as in getSourceFiles.
        return module.getClassPath(controllerName, getControllerLang().getExt());
    }

    /**
     * True when an ancestor is named but the processed XML equals the raw XML, including when both
     * are null. For example, ancestorRef "base.xml" with xml and processedXml both "<window/>"
     * gives true, while a blank ancestorRef always gives false.
     */
    public boolean isBrokenAncestor() {
        return StringUtils.isNotBlank(ancestorRef)
                && Objects.equals(xml, processedXml);
    }

    @Override
    public boolean equals(Object o) {
        // Only id, reference, module and agent count, so two screens that differ only in caption
        // or XML are equal; hashCode uses the same four fields, which keeps the two consistent.
        if (this == o) return true;
        if (!(o instanceof Screen)) return false;
        Screen screen = (Screen) o;
        return Objects.equals(id, screen.id) &&
                Objects.equals(reference, screen.reference) &&
                Objects.equals(module, screen.getModule()) &&
                agent == screen.agent;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, reference, module, agent);
    }

    @Override
    public String toString() {
        // Appends the file name of the reference, then " : id", then " (AGENT)", skipping any null
        // part; e.g. reference "ui/browse.xml", id "order.browse" and agent PHONE give "browse.xml
        // : order.browse (PHONE)".
        StringBuilder sb = new StringBuilder();
        if (reference != null) {
            Path path = Paths.get(reference);
            sb.append(path.getFileName());
        }
        if (id != null) {
            sb.append(" : ").append(id);
        }
        if (agent != null) {
            sb.append(" (").append(agent).append(")");
        }
        return sb.toString();
    }

    @Override
    public int compareTo(Screen o) {
        // Null ids sort first, and different ids compare as strings. Equal ids fall back to agent,
        // with a null agent first and then ordering by agent name, so DESKTOP < PHONE < TABLET.
        if (id == null) {
            return o.id == null ? 0 : -1;
        } else {
            if (o.id == null) {
                return 1;
            } else {
                if (id.equals(o.id)) {
                    if (agent == null) {
                        return o.agent == null ? 0 : -1;
                    } else {
                        if (o.agent == null) {
                            return 1;
                        } else {
                            return agent.toString().compareTo(o.agent.toString());
                        }
                    }
                } else {
                    return id.compareTo(o.id);
                }
            }
        }
    }
}
