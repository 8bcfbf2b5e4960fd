/*
 * Abstract hidden Label base for data load coordinator triggers. It stores the loader name and
 * inheritance state and leaves the list of required properties to each subclass. It has no id of
 * its own, since getInsteadOfIdValue returns null, and createTag turns a trigger into an empty
 * refresh element. The nested enums give the screen and fragment event names and the like-clause
 * choices.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.nogui;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.AlignNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.HasRequiredProperties;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.intellij.openapi.project.Project;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.Map;

abstract public class DataLoadCoordinatorTrigger extends Label
        implements AlignNotSupported, HasRequiredProperties, IdNotSupported, XmlTagOwner, Inheritable, Facet {

    /**
     * Each constant carries its event name in the mixed-case form returned by getValue; for
     * example, AFTER_SHOW gives AfterShow.
     */
    public enum ScreenEvent {
        INIT("Init"),
        AFTER_INIT("AfterInit"),
        BEFORE_SHOW("BeforeShow"),
        AFTER_SHOW("AfterShow");

        private String value;

        ScreenEvent(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Fragments have an Attach event in place of the screen's show events.
     */
    public enum FragmentEvent {
        INIT("Init"),
        AFTER_INIT("AfterInit"),
        ATTACH("Attach");

        private String value;

        FragmentEvent(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Only the constant names carry meaning here; no strings are attached.
     */
    public enum LikeClause {
        NONE,
        CASE_SENSITIVE,
        CASE_INSENSITIVE
    }

    private String loader;
    private InheritanceState inheritanceState;
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    public DataLoadCoordinatorTrigger() {
        setVisible(false);
    }

    public String getLoader() {
        return loader;
    }

    public void setLoader(String loader) {
        this.loader = loader;
    }

    @Override
    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    @Override
    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    @Override
    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    @Override
    public String getInsteadOfIdValue() {
        // Null here, unlike Action and Actions, which return a value.
        return null;
    }

    @Override
    public XmlTag createTag(Project project) {
        // Builds an empty refresh tag through IntelliJ's XmlElementFactory for the given project;
        // attributes are not filled in here.
        return XmlElementFactory.getInstance(project).createTagFromText("<refresh/>");
    }
}
