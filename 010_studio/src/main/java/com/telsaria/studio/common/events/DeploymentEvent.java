package com.telsaria.studio.common.events;

import com.telsaria.studio.common.EventAnnotation;

/**
 * Carries EventAnnotation but has no fields; only its type is seen.
 */
@EventAnnotation
public class DeploymentEvent {}
