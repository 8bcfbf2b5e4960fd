/*
 * Declares a package-private class with no members.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

class WarDeploymentMarker {
}
