/*
 * Runs a password prompt in which a masked field and a plain-text field share one text value, and
 * a toggle decides which one is shown. Enter in either field or the confirm button runs the check.
 * Before showing, the caller supplies the Stage and the expected password; after it closes,
 * isConfirmed reports the outcome. Error text is hidden again as soon as the user types.
 */
package com.evtazo.joyspace.home.ui;

import com.evtazo.joyspace.home.util.I18nMessageUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * 密码输入对话框控制器
 */
public class PasswordDialogController implements Initializable {

    @FXML
    private Label titleLabel;
    
    @FXML
    private Label subtitleLabel;
    
    @FXML
    private Label inputLabel;
    
    @FXML
    private PasswordField passwordField;
    
    @FXML
    private TextField passwordDisplayField;
    
    @FXML
    private ToggleButton togglePasswordBtn;
    
    @FXML
    private HBox errorBox;
    
    @FXML
    private Label errorLabel;
    
    @FXML
    private Button cancelButton;
    
    @FXML
    private Button confirmButton;
    
    private Stage stage;
    private String correctPassword;
    /**
     * Stays false if the window is closed any other way than through a successful confirm.
     */
    private boolean confirmed = false;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 初始化多语言文本
        titleLabel.setText(I18nMessageUtils.getMessage("setting.password.dialog.title"));
        subtitleLabel.setText(I18nMessageUtils.getMessage("setting.password.dialog.subtitle"));
        inputLabel.setText(I18nMessageUtils.getMessage("setting.password.input.label"));
        passwordField.setPromptText(I18nMessageUtils.getMessage("setting.password.input.prompt"));
        cancelButton.setText(I18nMessageUtils.getMessage("setting.cancel.button.text"));
        confirmButton.setText(I18nMessageUtils.getMessage("setting.confirm.button.text"));
        
        // 设置密码显示/隐藏切换
        passwordDisplayField.visibleProperty().bind(togglePasswordBtn.selectedProperty());
        // Binding managed as well as visible makes the hidden field take no layout space, so both
        // fields occupy the same slot.
        passwordDisplayField.managedProperty().bind(togglePasswordBtn.selectedProperty());
        passwordField.visibleProperty().bind(togglePasswordBtn.selectedProperty().not());
        passwordField.managedProperty().bind(togglePasswordBtn.selectedProperty().not());
        
        // 同步明密文字段
        passwordDisplayField.textProperty().bindBidirectional(passwordField.textProperty());
        
        // 输入时隐藏错误提示
        passwordField.textProperty().addListener((obs, oldVal, newVal) -> hideError());
        // Because the texts are bound both ways, one keystroke changes both properties and
        // hideError runs twice.
        passwordDisplayField.textProperty().addListener((obs, oldVal, newVal) -> hideError());
        
        // 回车确认
        passwordField.setOnAction(e -> onConfirm());
        passwordDisplayField.setOnAction(e -> onConfirm());
    }

    /**
     * 设置对话框Stage
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * 设置正确的密码
     */
    public void setCorrectPassword(String password) {
        this.correctPassword = password;
    }

    /**
     * 是否验证通过
     */
    public boolean isConfirmed() {
        return confirmed;
    }
    
    /**
     * 获取密码（明文）
     */
    public String getPassword() {
        // Through the binding both fields hold the same text, so this also returns input typed in
        // the plain-text field.
        return passwordField.getText();
    }

    @FXML
    private void onConfirm() {
        String inputPassword = passwordField.getText();
        
        // 验证密码
        if (inputPassword == null || inputPassword.isEmpty()) {
            showError(I18nMessageUtils.getMessage("setting.password.error.empty"));
            return;
        }
        
        // Empty input is rejected above, so even with no password configured the user must type
        // something; a null or empty expected password then accepts any non-empty input.
        if (correctPassword == null || correctPassword.isEmpty()) {
            // 如果未设置密码，直接通过
            confirmed = true;
            // If setStage was never called, the flag is still set but the window stays open.
            if (stage != null) {
                stage.close();
            }
            return;
        }
        
        // Clearing fires the text listeners, which hide the error, so showError has to come after
        // the clears; focus then returns to the masked field.
        if (!inputPassword.equals(correctPassword)) {
            passwordField.clear();
            passwordDisplayField.clear();
            showError(I18nMessageUtils.getMessage("setting.password.error.incorrect"));
            passwordField.requestFocus();
            return;
        }
        
        // 验证通过
        confirmed = true;
        if (stage != null) {
            stage.close();
        }
    }

    @FXML
    private void onCancel() {
        // The flag is reset explicitly, so a cancel always reports false.
        confirmed = false;
        if (stage != null) {
            stage.close();
        }
    }
    
    /**
     * 显示错误提示
     */
    private void showError(String message) {
        errorLabel.setText(message);
        // Visible and managed change together, so the error row takes layout space only while it
        // is shown.
        errorBox.setVisible(true);
        errorBox.setManaged(true);
    }
    
    /**
     * 隐藏错误提示
     */
    private void hideError() {
        errorBox.setVisible(false);
        errorBox.setManaged(false);
    }
}
