/*
 * Keeps the designer's model properties for a calendar on top of a live Vaadin calendar. Most
 * setters only store a value for their getter to return. A few also push the value into the
 * widget: the enabled and visible flags, the caption (localized through ModelHelper with the
 * component's data), the start and end dates when they are not null, the alignment (through
 * ComponentHelper) and the expand ratio (through a parent ordered layout). The datasource, data
 * container, month and day names, icon and css are plain fields that leave the widget as it is.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DayNamesValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.MonthNamesValue;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Design-time calendar. Visible hours and days, the weekly caption format and the time format are
 * the Vaadin calendar's own; the event property names are only kept for the XML.
 */
@VaadinComponent(com.vaadin.ui.Calendar.class)
@DisplayName("calendar")
public class Calendar extends com.vaadin.ui.Calendar implements GuiComponent,
        DataAware,
        GuiComponent.HasCaption,
        GuiComponent.HasDescription,
        GuiComponent.HasIcon {

    /**
     * Model id returned by getComponentId; setComponentId stores it without calling the widget's
     * own setId.
     */
    private String id;
    /**
     * Designer-side identity kept apart from the model id; null until setInternalId is called.
     */
    private UUID internalId;
    private InheritanceState inheritanceState;
    /**
     * Starts as an empty map, so the getter returns null only after setInheritanceMap(null). The
     * setter keeps the given map itself rather than a copy, so later changes the caller makes to
     * that map show through here.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
    /**
     * Raw caption as written in the model; the widget's caption holds its localized form instead.
     */
    private String componentCaption;
    private String icon;
    /**
     * Nothing in this class reads the datasource or the event property names below; each getter
     * returns exactly what its setter was given, null by default.
     */
    private String datasource;
    private String startDateProperty;
    private String endDateProperty;
    private String captionProperty;
    private String descriptionProperty;
    private String stylenameProperty;
    private String isAllDayProperty;

    @Override
    public String getComponentStyleName() {
        return componentStyleName;
    }

    @Override
    public void setComponentStyleName(String componentStyleName) {
        this.componentStyleName = componentStyleName;
    }

    @Override
    public String getComponentId() {
        return id;
    }

    @Override
    public void setComponentId(String id) {
        this.id = id;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
    }

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        setEnabled(componentEnabled);
    }

    @Override
    public boolean isComponentVisible() {
        return componentVisible;
    }

    @Override
    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        setVisible(componentVisible);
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
    public String getComponentCaption() {
        return componentCaption;
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
        // Localization uses getData() as it is at this call, so changing the data later leaves the
        // shown caption unchanged until setComponentCaption runs again.
        setCaption(ModelHelper.captionLocalized(componentCaption, getData()));
    }

    @Override
    public String getIconString() {
        return icon;
    }

    @Override
    public void setIconString(String icon) {
        // Stored only; the widget's setIcon is never called with this value.
        this.icon = icon;
    }

    @Override
    public String getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public String getStartDateProperty() {
        return startDateProperty;
    }

    public void setStartDateProperty(String startDateProperty) {
        this.startDateProperty = startDateProperty;
    }

    public String getEndDateProperty() {
        return endDateProperty;
    }

    public void setEndDateProperty(String endDateProperty) {
        this.endDateProperty = endDateProperty;
    }

    public String getCaptionProperty() {
        return captionProperty;
    }

    public void setCaptionProperty(String captionProperty) {
        this.captionProperty = captionProperty;
    }

    public String getDescriptionProperty() {
        return descriptionProperty;
    }

    public void setDescriptionProperty(String descriptionProperty) {
        this.descriptionProperty = descriptionProperty;
    }

    public String getStylenameProperty() {
        return stylenameProperty;
    }

    public void setStylenameProperty(String stylenameProperty) {
        this.stylenameProperty = stylenameProperty;
    }

    public String getIsAllDayProperty() {
        return isAllDayProperty;
    }

    public void setIsAllDayProperty(String isAllDayProperty) {
        this.isAllDayProperty = isAllDayProperty;
    }

    private String dataContainer;

    @Override
    public String getDataContainer() {
        return dataContainer;
    }

    @Override
    public void setDataContainer(String dataContainer) {
        this.dataContainer = dataContainer;
    }

    /**
     * Model values for month and day names; neither is applied to the Vaadin calendar's own names
     * here.
     */
    private MonthNamesValue monthNames;
    private DayNamesValue dayNames;

    public MonthNamesValue getMonthNames() {
        return monthNames;
    }

    public void setMonthNames(MonthNamesValue monthNames) {
        this.monthNames = monthNames;
    }

    public DayNamesValue getDayNames() {
        return dayNames;
    }

    public void setDayNames(DayNamesValue dayNames) {
        this.dayNames = dayNames;
    }

    private Date calendarStartDate;
    private Date calendarEndDate;

    public Date getCalendarStartDate() {
        return calendarStartDate;
    }

    public void setCalendarStartDate(Date calendarStartDate) {
        this.calendarStartDate = calendarStartDate;
        // The calendar shows the given range; without a date it keeps its own.
        if (calendarStartDate != null) {
            setStartDate(calendarStartDate);
        }
    }

    public Date getCalendarEndDate() {
        return calendarEndDate;
    }

    public void setCalendarEndDate(Date calendarEndDate) {
        this.calendarEndDate = calendarEndDate;
        if (calendarEndDate != null) {
            // A null end date leaves the widget's end as it was. For example, after
            // setCalendarEndDate(d) and then setCalendarEndDate(null), the getter returns null
            // while the calendar still ends at d. The start date behaves the same way.
            setEndDate(calendarEndDate);
        }
    }

    private String css;
    /**
     * getAlign reports this field, starting at TOP_LEFT, rather than anything read back from the
     * parent layout.
     */
    private Alignment alignment = Alignment.TOP_LEFT;
    private float boxExpandRatio;

    @Override
    public String getCss() {
        return css;
    }

    @Override
    public void setCss(String css) {
        this.css = css;
    }

    @Override
    public Alignment getAlign() {
        return alignment;
    }

    @Override
    public void setAlign(Alignment alignment) {
        this.alignment = alignment;
        // The field is written first, so getAlign returns the new value whatever the helper does
        // with it.
        ComponentHelper.setComponentAlignment(this, alignment);
    }

    @Override
    public float getBoxExpandRatio() {
        return boxExpandRatio;
    }

    @Override
    public void setBoxExpandRatio(float boxExpandRatio) {
        // If the calendar has no parent yet, or its parent is not an ordered layout, only the
        // field changes. Nothing in this class reapplies the ratio when the calendar is added to a
        // layout later.
        this.boxExpandRatio = boxExpandRatio;
        // Applied only when the parent is an ordered layout, as the plug-in's DateField does.
        if (getParent() instanceof AbstractOrderedLayout) {
            ((AbstractOrderedLayout) getParent()).setExpandRatio(this, boxExpandRatio);
        }
    }

    @Override
    public String getClassQualifiedName() {
        // A constant name that does not follow this class's own package.
        return "com.telsaria.cuba.gui.components.Calendar";
    }
}
