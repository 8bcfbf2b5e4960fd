/*
 * Declares an empty type; an instance conveys information only through its class.
 */
package com.telsaria.studio.backend.events;

public class MavenDependencyChangeEvent {
}
