/*
 * Plain mutable holder for an on/off integration flag and a port number.
 */
package com.telsaria.studio.intellij.studio;

public class StudioIntegrationConfig {
    /**
     * Starts false unless set, as an uninitialised boolean field.
     */
    public boolean studioIntegration;
    public int listeningPort = 48561;
}
