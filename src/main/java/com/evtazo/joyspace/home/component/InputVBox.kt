/*
 * Gives every InputBox label found among its children, or inside nested HBoxes, one shared fixed
 * width on each layout pass.
 */
package com.evtazo.joyspace.home.component

import javafx.scene.Node
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

class InputVBox(spacing :Double = 20.0) :VBox(spacing) {

    init {
        styleClass.add("input_vbox")
    }

    override fun layoutChildren() {
        super.layoutChildren()

        val allInputBoxes = arrayListOf<InputBox<*>>()
        children.forEach { collectInputBoxes(it, allInputBoxes) }
        val maxLabelWidth1 = allInputBoxes.stream().mapToDouble { b ->
            b.label.prefWidth = -1.0
            b.label.prefWidth(-1.0)
        }.max().orElse(0.0)
        // With labels 80 and 120 wide, all get 120; no boxes or all-zero widths give 150.
        val finalWidth = if (maxLabelWidth1 > 0) maxLabelWidth1 else 150.0
        allInputBoxes.forEach {b ->
            b.label.minWidth = finalWidth
            b.label.prefWidth = finalWidth
            b.label.maxWidth = finalWidth
        }
    }

    private fun collectInputBoxes(parent :Node, list :MutableList<InputBox<*>>) {
        // An InputBox is taken whole, so HBoxes inside it are not searched.
        if (parent is InputBox<*>) {
            list.add(parent)
        } else if (parent is HBox) {
            parent.children.forEach {collectInputBoxes(it, list) }
        }
    }

    override fun computePrefWidth(height: Double): Double {
        return super.computePrefWidth(height)
    }
}
