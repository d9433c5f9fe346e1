package com.evtazo.joyspace.home.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工具类
 *
 */
public class Utils {

    private static final Logger log = LoggerFactory.getLogger(Utils.class);

    /**
     * 统一美化对话框样式
     *
     * @param alert 待美化的弹框
     */
    private static void applyDialogStyle(Alert alert) {
        // Every dialog gets the same stylesheet and inline style before the per-type style class
        // is added.
        DialogPane dialogPane = alert.getDialogPane();
        // 加载外部CSS文件
        dialogPane.getStylesheets().add(Objects.requireNonNull(Utils.class.getResource("/css/Dialog.css")).toExternalForm());
        // 添加内联样式覆盖（优先级更高）
        dialogPane.setStyle("-fx-padding: 0; -fx-border-width: 0;"); // 去内边距和边框
    }

    /**
     * 展示登录错误信息弹框，关闭后退出应用
     */
    public static void showErrorMessageDialogByLogin(Window window, String errMsg) {
        Alert alert = new Alert(Alert.AlertType.ERROR, errMsg, ButtonType.OK);
        alert.setTitle(I18nMessageUtils.getMessage("dialog.title.error"));
        alert.setHeaderText(I18nMessageUtils.getMessage("dialog.header.login.failed"));
        // 应用统一美化
        applyDialogStyle(alert);
        alert.getDialogPane().getStyleClass().add("error-dialog");

        // 设置owner和modality，让弹框绑定到所属窗口
        alert.initOwner(window);
        alert.initModality(Modality.WINDOW_MODAL);
        // showAndWait blocks until the dialog closes and must run on the JavaFX application
        // thread.
        alert.showAndWait();
        // Exit is requested only after the user has closed the dialog. The remaining FX events
        // still run before shutdown.
        Platform.exit(); // 显示完错误框后，关闭整个应用
    }

    /**
     * 展示错误信息弹框
     */
    public static void showErrorMessageDialog(Window window, String errMsg) {
        Alert alert = new Alert(Alert.AlertType.ERROR, errMsg, ButtonType.OK);
        alert.setTitle(I18nMessageUtils.getMessage("dialog.title.error"));
        alert.setHeaderText(I18nMessageUtils.getMessage("dialog.header.operation.failed"));
        applyDialogStyle(alert);
        alert.getDialogPane().getStyleClass().add("error-dialog");
        // 设置owner和modality，让弹框绑定到所属窗口
        alert.initOwner(window);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.showAndWait();
    }

    /**
     * 展示信息弹框
     */
    public static void showInfoMessageDialog(Window window, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.setTitle(I18nMessageUtils.getMessage("dialog.title.info"));
        alert.setHeaderText(I18nMessageUtils.getMessage("dialog.header.info"));
        applyDialogStyle(alert);
        alert.getDialogPane().getStyleClass().add("information-dialog");
        // 设置owner和modality，让弹框绑定到所属窗口
        alert.initOwner(window);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.showAndWait();
    }

    /**
     * 展示确认弹框
     *
     * @return 用户点击确定时返回 true
     */
    public static boolean showConfirmDialog(Window window, String content) {
        final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setContentText(content);
        alert.setTitle(I18nMessageUtils.getMessage("dialog.title.confirm"));
        alert.setHeaderText(I18nMessageUtils.getMessage("dialog.header.confirm"));
        applyDialogStyle(alert);
        alert.getDialogPane().getStyleClass().add("confirmation-dialog");
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(window);
        Optional<ButtonType> ret = alert.showAndWait();
        // Closing the dialog without choosing OK yields CANCEL or an empty Optional, and both
        // return false.
        return (ret.isPresent() && ret.get() == ButtonType.OK);
    }

    /**
     * 展示警告弹框
     */
    public static void showWarningDialog(Window window, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK);
        alert.setTitle(I18nMessageUtils.getMessage("dialog.title.warning"));
        alert.setHeaderText(I18nMessageUtils.getMessage("dialog.title.warning"));
        applyDialogStyle(alert);
        alert.getDialogPane().getStyleClass().add("warning-dialog");
        alert.initOwner(window);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.showAndWait();
    }

    /**
     * SimpleDateFormat keeps mutable state, so this one shared instance is used only inside the
     * synchronized printStackTrace.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * 调用异常内容打印
     */
    public static synchronized void printStackTrace(Throwable exception) {
        log.error(DATE_FORMAT.format(new Date()), exception);
    }


    /**
     * 16进制转为byte  byte[]
     */
    public static byte[] hexStringToBytes(String hexStr) {
        // Expects an even number of hex digits. An odd length makes charAt(i + 1) throw on the
        // last pair.
        int len = hexStr.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // High digit shifted left by 4 plus low digit. Example: "A3" gives (10 << 4) + 3 =
            // 163, which casts to byte -93.
            bytes[i / 2] = (byte) ((Character.digit(hexStr.charAt(i), 16) << 4) + Character.digit(hexStr.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * byte转为16进制 String
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder buf = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes to two digits. Example: -1 prints as "FF".
            // Output is uppercase, and an empty array gives "".
            buf.append(String.format("%02X", b & 0xff));
        }
        return buf.toString();
    }

    /**
     * 判断字符串是否为 null 或空（None 或 Empty）
     * @param text 待判断的字符串（允许为 null）
     * @return 若为 null 或长度为 0 返回 true，否则返回 false
     */
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

}
