package com.telsaria.studio.backend.ast;

import groovyjarjarantlr.debug.misc.ASTFrame;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class FrameCloseHandler extends WindowAdapter{
    final ASTFrame frame;

    FrameCloseHandler(ASTFrame frame){
        this.frame=frame;
    }

    @Override
    public void windowClosing(WindowEvent e){
        frame.setVisible(false); // Hide the frame
        frame.dispose(); // Free the system resources
        // This ends the whole JVM, so closing this one frame stops the program.
        System.exit(0); // Close the application
    }
}
