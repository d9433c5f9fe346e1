/*
 * Builds a labeled input row: the label sits at index 0, the content node at index 1, then an
 * optional suffix, then an error icon. The icon and its tooltip are created on the first error
 * message. The content and contentNode setters call each other to keep the child list and the
 * field in step. The icon is hidden and unmanaged while the message is blank, and pressing it
 * opens an error dialog.
 */
package com.evtazo.joyspace.home.component

import com.evtazo.joyspace.home.util.Utils
import javafx.beans.DefaultProperty
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.Tooltip
import javafx.scene.image.ImageView
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox

@DefaultProperty("contentNode")
class InputBox<C:Node> @JvmOverloads constructor(text : String = "", content : C? = null) : HBox() {
    internal val label = Label()
    var contentNode : C? = null
        get() = field
        set(value) {
            // Only a node not yet among the children goes through the content setter, which sets
            // contentNode again; that second pass just stores the field.
            if (value != null && !children.contains(value)) {
                this.content = value
            }
            field = value
        }
    /**
     * The getter throws while contentNode is null; the setter swaps the child node and updates
     * contentNode.
     */
    var content : C
        get() = contentNode!!
        set(value) {
            if (contentNode != value) {
                children.remove(contentNode)
                // Index 1 places the content right after the label that init adds first.
                children.add(1, value)
                contentNode = value
            }
        }
    var text : String
        get() = label.text
        set(value) {
            label.text = value
        }

    var errorMessage : String
        get() = if (errorTooltip == null) "" else errorTooltip!!.text
        set(errorMessage : String) {
            if (this.errorIcon == null) {
                errorIcon = ImageView()
                errorIcon!!.styleClass.add("error_icon")
                errorIcon!!.cursor = Cursor.HAND
                errorIcon!!.setOnMousePressed {
                    onErrorIconPressed(it)
                }
                errorTooltip = Tooltip()
                Tooltip.install(errorIcon, errorTooltip)
                children.add(errorIcon)
            }
            this.errorTooltip!!.text = errorMessage
            // A blank message hides the icon and, by unmanaging it, frees its layout space.
            errorIcon!!.isVisible = !errorMessage.isBlank()
            errorIcon!!.isManaged = !errorMessage.isBlank()
        }
    var suffix : Node? = null
        set(value) {
            if (field != null) {
                children.remove(field)
            }

            field = value
            // keep the error icon as the last child
            if (value != null && errorIcon != null) {
                children.add(children.size - 1, field)
            } else if (value != null) {
                children.add(field)
            }
        }
    private var errorIcon : ImageView? = null
    private var errorTooltip : Tooltip? = null

    private fun onErrorIconPressed(mouseEvent: MouseEvent) {
        // Shows the current tooltip text in a dialog owned by the icon's window.
        Utils.showErrorMessageDialog(errorIcon!!.scene.window, errorMessage)
    }

    fun clearErrorMessage() {
        // Does nothing before any error message has been set, since the icon and tooltip do not
        // exist yet.
        if (errorIcon != null) {
            errorTooltip!!.text = ""
            errorIcon!!.isVisible = false
            errorIcon!!.isManaged = false
        }
    }

    init {
        styleClass.add("input_box")
        children.add(label)
        label.alignment = Pos.CENTER_RIGHT
        alignment = Pos.CENTER_LEFT
        this.text = text
        if (content != null) {
            this.content = content
        }
    }
}
