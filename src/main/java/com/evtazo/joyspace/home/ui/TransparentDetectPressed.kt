/*
 * On each mouse press, stores the stage's screen position minus the pointer's in the shared delta
 * object. For example, a stage at x 100 pressed at screenX 150 gives delta.x = -50.
 */
package com.evtazo.joyspace.home.ui

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent
import javafx.stage.Stage

/**
 * Remembers where the undecorated window sits relative to the mouse when a drag starts.
 */
class TransparentDetectPressed(private val delta: TransparentDetectDelta, private val stage: Stage) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        delta.x = stage.x - event.screenX
        delta.y = stage.y - event.screenY
    }
}
