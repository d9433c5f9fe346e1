/*
 * Repositions the stage on each event at the pointer's screen position plus the stored delta.
 */
package com.evtazo.joyspace.home.ui

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent
import javafx.stage.Stage

/**
 * Moves the undecorated window with the mouse, keeping the offset taken on press.
 */
class TransparentDetectDragged(private val stage: Stage, private val delta: TransparentDetectDelta) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        // For example, a pointer at 500 with a delta of -40 puts the stage at 460.
        stage.x = event.screenX + delta.x
        stage.y = event.screenY + delta.y
    }
}
