package com.telsaria.studio.backend.gradle.config;

/**
 * The reports add-on's build configurator that Migration51 holds a field of; no file defines it and
 * nothing calls a member of it.
 */
public class ReportsConfigurator {
}
