package com.evtazo.joyspace.home.ui;

import javafx.event.ActionEvent;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class StartUpErrorController {

    public TextArea errorTextArea;

    public void setErrorText(String errorText) {
        errorTextArea.setText(errorText);
    }

    public void onCopyErrorText(ActionEvent actionEvent) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent clipboardContent = new ClipboardContent();
        // This copies the whole text, not just the selection.
        clipboardContent.putString(errorTextArea.getText());
        clipboard.setContent(clipboardContent);
    }

    public void onExit(ActionEvent actionEvent) {
        // This ends the whole process with a non-zero status.
        System.exit(1);
    }
}
