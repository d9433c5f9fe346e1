/*
 * Holds a mutable screen offset that the drag handler adds to the mouse position.
 */
package com.evtazo.joyspace.home.ui

/**
 * Offset of the template tool window from the mouse, taken on press and kept while dragging.
 */
class TransparentDetectDelta {
    var x = 0.0
    var y = 0.0
}
