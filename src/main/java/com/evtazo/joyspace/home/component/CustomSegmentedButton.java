/*
 * Builds a segmented selector: an HBox whose ToggleButtons share one ToggleGroup, so at most one
 * is selected. addButton creates each button, stores its data in userData, styles it and selects
 * the first one. Styles are inline strings rebuilt from fixed colors plus the shared fontStyle;
 * the size and font setters change that shared state and then restyle every button through
 * syncAllButtonsStyle. Selection changes reach onButtonSelected through the group listener
 * installed in the constructor, and the getters read the group's selected toggle.
 */
package com.evtazo.joyspace.home.component;

import java.util.Locale;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;

/**
 * 自定义分段按钮组（类似iOS分段控制器，可复用）
 * 继承自HBox，采用ToggleButton组合实现
 * 支持动态添加按钮、按钮大小/间距设置、自定义选中样式、数据绑定
 */
public class CustomSegmentedButton extends HBox {
    // 切换按钮组（内部管理选中状态）
    private final ToggleGroup toggleGroup;
    // 按钮尺寸配置（可选）
    private double buttonPrefWidth = -1;
    /**
     * Both size fields use -1 to mean unset: applyButtonStyle applies only positive values, so a
     * non-positive size leaves each button's current pref size unchanged instead of resetting it.
     */
    private double buttonPrefHeight = -1;
    // 字体样式配置
    private String fontStyle = "";
    // 按钮选中回调（可选，外部监听选中事件）
    private java.util.function.Consumer<ToggleButton> onButtonSelected;

    /**
     * 无参构造器：初始化按钮组
     */
    public CustomSegmentedButton() {
        // Default spacing between buttons is 2.
        this(2.00); // 默认间距
    }
    /**
     * 构造器：初始化按钮组并指定按钮间距
     */
    public CustomSegmentedButton(double initialSpacing) {
        this.toggleGroup = new ToggleGroup();
        // 初始化自身样式（透明背景，适配分段按钮容器）
        this.setStyle(
                "-fx-background-color: transparent; " +
                        "-fx-background-radius: 4px; " +
                        "-fx-padding: 2px;"
        );
        setSpacing(initialSpacing);
        // 监听选中变化，触发外部回调（可选）
        toggleGroup.selectedToggleProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // No callback fires when the selection becomes null, e.g. when clicking the
                    // selected ToggleButton again deselects it; oldValue != newValue compares
                    // identity.
                    if (newValue != null) {
                        ToggleButton selectedBtn = (ToggleButton) newValue;
                        if (oldValue != newValue && onButtonSelected != null) {
                            onButtonSelected.accept(selectedBtn); // 触发回调
                        }
                    }
                }
        );
    }

    /**
     * 添加单个分段按钮（核心方法）
     * @param text 按钮文字
     * @param data 按钮绑定数据（可选，通过getSelectedData获取）
     */
    public void addButton(String text, Object data) {
        // 创建切换按钮
        ToggleButton button = new ToggleButton(text);
        // data may be null; getSelectedData then returns null just as when nothing is selected.
        button.setUserData(data); // 绑定自定义数据
        button.setToggleGroup(toggleGroup); // 加入切换组
        // 应用默认/自定义样式
        applyButtonStyle(button);
        // 添加到容器
        this.getChildren().add(button);
        // 默认选中第一个按钮
        if (this.getChildren().size() == 1) {
            // The first button is selected at once, and because the group listener already exists
            // this calls onButtonSelected if it was set before the first addButton.
            button.setSelected(true);
        }
    }

    /**
     * 设置按钮选中回调（外部业务处理：如更新数据）
     * @param callback 选中回调函数，参数为选中的ToggleButton
     */
    public void setOnButtonSelected(Consumer<ToggleButton> callback) {
        this.onButtonSelected = callback;
    }

    /**
     * 设置按钮统一尺寸（可选，自适应时不调用）
     * @param width 按钮首选宽度
     * @param height 按钮首选高度
     */
    public void setButtonSize(double width, double height) {
        // syncAllButtonsStyle also selects the first button, so resizing moves the selection back
        // to it.
        this.buttonPrefWidth = width;
        this.buttonPrefHeight = height;
        // 已存在的按钮同步设置
        syncAllButtonsStyle();
    }

    /**
     * 应用按钮样式（未选/选中状态）
     * - 未选：透明背景、蓝色文字
     * - 选中：深蓝背景、白色文字
     */
    private void applyButtonStyle(ToggleButton button) {
        // 1. 设置尺寸
        if (buttonPrefWidth > 0) button.setPrefWidth(buttonPrefWidth);
        // Every call adds one more selected listener to the button; each rebuilds the whole style
        // from the current fontStyle, so they all write the same string.
        if (buttonPrefHeight > 0) button.setPrefHeight(buttonPrefHeight);
        // 2. 整合字体样式（按当前选中状态选择配色）
        String baseStyle =
                (button.isSelected() ?
                        "-fx-background-color: #1C4AA2; -fx-text-fill: #FFFFFF; " :
                        "-fx-background-color: transparent; -fx-text-fill: #1C4AA2; ") +
                        "-fx-background-radius: 10px; " +
                        "-fx-border-radius: 10px; " +
                        "-fx-border-width: 2px; " +
                        "-fx-border-color: #1C4AA2; " +
                        "-fx-padding: 10px; " + // 初始化时也带上内边距
                        fontStyle;

        button.setStyle(baseStyle);

        // 3. 监听选中状态，动态修改样式
        button.selectedProperty().addListener((observable, wasSelected, isSelected) -> {
            // fontStyle is read when the selection changes, so font setters called later also
            // apply to this rebuilt style.
            String selectedStyle = isSelected ?
                    "-fx-background-color: #1C4AA2; -fx-text-fill: #FFFFFF; " :
                    "-fx-background-color: transparent; -fx-text-fill: #1C4AA2; "; // 未选中：蓝色文字

            // 重新拼接时，必须把 fontStyle 也带上
            button.setStyle(
                    selectedStyle +
                            "-fx-background-radius: 10px; " +
                            "-fx-border-radius: 10px; " +
                            "-fx-border-width: 2px; " +
                            "-fx-border-color: #1C4AA2; " +
                            "-fx-padding: 10px; " +
                            fontStyle
            );
        });
    }

    /**
     * 设置字体大小独立方法
     * 注意：double 类型在 CSS 字符串中必须带像素单位 "px"
     */
    public void setFontSize(double fontSize) {
        // 关键点：将 double 格式化为字符串，并手动加上 px
        String sizeStyle = String.format(Locale.ROOT, "-fx-font-size: %.2fpx; ", fontSize);

        // 更新到公共 fontStyle 中（可以与其他字体属性共存）
        updateFontStyle(sizeStyle, "font-size");
    }
    /**
     * 设置字体族（建议保留独立方法）
     * 注意：字体名去掉单引号后再用单引号包裹，防止样式解析错误
     */
    public void setFontFamily(String fontFamily) {
        // Quotes are stripped and the name is wrapped in single quotes, e.g. "Noto 'Sans'" becomes
        // "-fx-font-family: 'Noto Sans'; "; a null name throws NullPointerException.
        String familyStyle = String.format("-fx-font-family: '%s'; ", fontFamily.replace("'", ""));
        updateFontStyle(familyStyle, "font-family");
    }

    /**
     * 辅助方法：统一管理 fontStyle 字符串，避免属性覆盖
     */
    private void updateFontStyle(String newStyle, String styleType) {
        // 如果 fontStyle 里已经有了该属性，先用正则去掉旧值，防止重复属性
        if (this.fontStyle.contains(styleType)) {
            // Splitting on the old declaration and joining the pieces removes it, e.g.
            // "-fx-font-size: 12.00px; -fx-font-family: 'Arial'; " split on the font-size pattern
            // leaves "-fx-font-family: 'Arial'; ", and the new size is then appended. setFontSize
            // formats with Locale.ROOT so the number always uses a dot, e.g. 14 gives "14.00px".
            String[] styleParts = this.fontStyle.split(String.format("-fx-%s: [^;]+; ", styleType));
            this.fontStyle = String.join("", styleParts);
        }

        this.fontStyle += newStyle;
        syncAllButtonsStyle();
    }

    /**
     * 同步所有按钮样式（修改按钮大小/字体后调用），并确保第一个按钮被选中
     */
    private void syncAllButtonsStyle() {
        // Selecting the first ToggleButton deselects the others in the group and fires
        // onButtonSelected if the selection moves; each button is then restyled with the current
        // size and fontStyle.
        boolean isSelected = false;
        for (Node node : this.getChildren()) {
            if (node instanceof ToggleButton) {
                ToggleButton toggleButton = (ToggleButton) node;
                if(!isSelected) {
                    toggleButton.setSelected(true);
                    isSelected = true;
                }
                applyButtonStyle(toggleButton);
            }
        }
    }

    /** 设置按钮间距 */
    public void setButtonSpacing(double spacing) {
        super.setSpacing(spacing);
    }
    /** 获取按钮间距 */
    public double getButtonSpacing() {
        return super.getSpacing();
    }

    /**
     * 获取当前选中按钮的文字
     * @return 选中文字（无选中则返回null）
     */
    public String getSelectedText() {
        Toggle selectedToggle = toggleGroup.getSelectedToggle();
        // The cast holds because only addButton puts toggles into this private group, and it adds
        // ToggleButtons only.
        return selectedToggle != null ? ((ToggleButton) selectedToggle).getText() : null;
    }

    /**
     * 获取当前选中按钮的绑定数据
     * @return 选中数据（无选中则返回null）
     */
    public Object getSelectedData() {
        Toggle selectedToggle = toggleGroup.getSelectedToggle();
        return selectedToggle != null ? selectedToggle.getUserData() : null;
    }
}
