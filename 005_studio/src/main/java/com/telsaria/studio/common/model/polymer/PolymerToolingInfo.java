package com.telsaria.studio.common.model.polymer;

/**
 * Container class for Polymer last config
 *
 * Node js executable
 *
 */
public class PolymerToolingInfo {
    /**
     * Node.js executable to run; null until set.
     */
    private String nodeExec;

    public String getNodeExec() {
        return nodeExec;
    }

    public void setNodeExec(String nodeExec) {
        this.nodeExec = nodeExec;
    }
}
