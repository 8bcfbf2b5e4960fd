package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.util.ClassUtil;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

/**
 * Maps each cardinality to its JPA annotation class name, a display label and message keys for the
 * mandatory and optional hints.
 */
public enum EntityAttribute$Cardinality {
    /**
     * Labels are looked up once, when the enum is initialised.
     */
    ONE_TO_ONE("javax.persistence.OneToOne", EntityResourceBundle.message("AttributePropertiesPanel.cardinality.oneToOne"), "AttributePropertiesPanel.cardinality.oneToOne.mandatoryHint", "AttributePropertiesPanel.cardinality.oneToOne.nonMandatoryHint"),
    ONE_TO_MANY("javax.persistence.OneToMany", EntityResourceBundle.message("AttributePropertiesPanel.cardinality.oneToMany"), "AttributePropertiesPanel.cardinality.oneToMany.hint"),
    MANY_TO_ONE("javax.persistence.ManyToOne", EntityResourceBundle.message("AttributePropertiesPanel.cardinality.manyToOne"), "AttributePropertiesPanel.cardinality.manyToOne.mandatoryHint", "AttributePropertiesPanel.cardinality.manyToOne.nonMandatoryHint"),
    MANY_TO_MANY("javax.persistence.ManyToMany", EntityResourceBundle.message("AttributePropertiesPanel.cardinality.manyToMany"), "AttributePropertiesPanel.cardinality.manyToMany.hint");

    public final String fqn;
    public final String label;

    private final String mandatoryHintKey;

    private final String nonMandatoryHintKey;

    /**
     * The cardinalities whose target side is a single entity.
     */
    public static final EntityAttribute$Cardinality[] TO_ONE_VALUES = new EntityAttribute$Cardinality[]{ONE_TO_ONE, MANY_TO_ONE};

    /**
     * For cardinalities with one hint key, the same hint is used whether or not the attribute is
     * mandatory.
     */
    EntityAttribute$Cardinality(String fqn, String label, String hintKey) {
        this(fqn, label, hintKey, hintKey);
    }

    EntityAttribute$Cardinality(String fqn, String label, String mandatoryHintKey, String nonMandatoryHintKey) {
        this.fqn = fqn;
        this.label = label;
        this.mandatoryHintKey = mandatoryHintKey;
        this.nonMandatoryHintKey = nonMandatoryHintKey;
    }

    /**
     * Simple class name of the annotation, e.g. OneToOne.
     */
    public String getPresentableName() {
        return ClassUtil.extractClassName(this.fqn);
    }

    public String getFqn() {
        return this.fqn;
    }

    /**
     * A second name such as Customer is passed as "'Customer' ", quoted with a trailing space. A
     * blank or null name becomes an empty part, so the message reads without it.
     */
    @NotNull
    public String getHint(@NotNull String firstEntityName, @Nullable String secondEntityName, boolean mandatory) {
        String secondEntityNamePart = StringUtil.isEmptyOrSpaces(secondEntityName) ? "" : "'" + secondEntityName + "' ";
        return EntityResourceBundle.message(mandatory ? this.mandatoryHintKey : this.nonMandatoryHintKey, firstEntityName, secondEntityNamePart);
    }

    public boolean isMany() {
        return this == ONE_TO_MANY || this == MANY_TO_MANY;
    }

}
