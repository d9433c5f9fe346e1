package com.evtazo.joyspace.home.component.skin;

import impl.org.controlsfx.skin.GridViewSkin;

import java.util.Set;

import javafx.application.Platform;
import javafx.scene.Node;

import org.controlsfx.control.GridView;

/**
 * 使GridView不出现滚动条的Skin
 */
public  class NoScrollBarGridViewSkin<T> extends GridViewSkin<T> {

    public NoScrollBarGridViewSkin(GridView<T> control) {
        super(control);

        // Skin 变化后处理滚动条
        control.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            // Deferred with runLater so the lookup runs after the new skin has created its scroll
            // bars.
            if (newSkin != null) {
                // 使用 Platform.runLater 延后执行
                Platform.runLater(this::hideScrollBars);
            }
        });
    }

    /**
     * 隐藏所有滚动条
     */
    private void hideScrollBars() {
        // lookupAll matches by style class, so it also reaches scroll bars inside nested nodes.
        Set<Node> scrollBars = getSkinnable().lookupAll(".scroll-bar");
        for (Node bar : scrollBars) {
            // 近乎透明 + 零尺寸
            bar.setStyle("-fx-background-color: transparent;" +
                    "-fx-background: transparent;" +
                    "-fx-opacity: 0.01;" +
                    "-fx-pref-width: 0px;" +
                    "-fx-pref-height: 0px;");
            bar.setMouseTransparent(false);
            bar.setPickOnBounds(false);      // 不按边界参与命中测试
        }
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        super.layoutChildren(x, y, w, h);
        // Reapplied after every layout pass rather than only once.
        hideScrollBars();  // 每次布局后重新隐藏
    }
}
