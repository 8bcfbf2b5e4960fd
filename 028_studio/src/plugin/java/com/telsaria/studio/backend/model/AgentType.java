package com.telsaria.studio.backend.model;

/**
 * The device a screen template is generated for: the choices of a template's AGENT_TYPE property
 * (BaseTemplateCreationForm's agent combo box lists the values).
 */
public enum AgentType {
    PHONE,
    DESKTOP,
    TABLET
}
