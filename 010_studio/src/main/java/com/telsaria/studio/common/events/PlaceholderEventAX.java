package com.telsaria.studio.common.events;

/**
 * placeholder event
 */
public class PlaceholderEventAX {
}
