/*
 * Shows an observable list as pages of cells in one row, with image-only previous/next buttons at
 * the sides, and turns pages by button, scroll wheel or horizontal mouse drag. setItems and
 * setCellFactory feed refreshDisplay. refreshDisplay rebuilds only the cells of currentPage, and
 * it runs again whenever that page or columnsPerRow changes. updateButtonVisibility shows a button
 * only when a page exists in that direction. One clicked cell at a time is highlighted by scale
 * and border. Checkbox states of AiProductHBoxCell cells are kept in checkStatusCache and
 * checkedList so they survive page rebuilds.
 */
package com.evtazo.joyspace.home.component;

import com.evtazo.joyspace.home.model.AiProduct;
import com.evtazo.joyspace.home.scheme.CustomFontManager;
import com.evtazo.joyspace.home.util.I18nMessageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JoySpacePagedHBox<T> extends HBox {
    private static final Logger logger = LoggerFactory.getLogger(JoySpacePagedHBox.class);
    /**
     * Number of cells per page, not a grid width. It must be at least 1, because the page count
     * divides by it and 0 makes that division throw ArithmeticException.
     */
    private final IntegerProperty columnsPerRow = new SimpleIntegerProperty(3);
    /**
     * Zero-based index of the page on screen. Its listener rebuilds the cells, so every set of a
     * different value triggers a full refresh.
     */
    private final IntegerProperty currentPage = new SimpleIntegerProperty(0);
    private ObservableList<T> items;
    private Callback<T, Node> cellFactory;
    private Node selectedCell; // 全局仅存一个选中Cell
    private T selectedItem; // 全局仅存一个选中项
    // 常量：缩放比例、边框样式
    private static final double SELECTED_SCALE = 1.05;
    private static final double NORMAL_SCALE = 1.0;
    private static final String SELECTED_BORDER_STYLE = "-fx-border-color: #2196F3; -fx-border-width: 2px; -fx-border-radius: 4px;";
    private static final String NORMAL_BORDER_STYLE = "-fx-border-width: 0;";
    // 动画持续毫秒数
    private static final int TRANSITION_DURATION = 150;

    /**
     * A value of 0 means unset. initCellDefaultStyle applies a non-zero value as the cell's max
     * width when cells are built, so a change shows only after the next refresh.
     */
    private double cellWidth = 0;
    private double cellHeight = 0;
    /**
     * When false, clicks no longer highlight a cell but still focus its checkbox.
     */
    private boolean selectCellIsToBig = true;

    private final Button prevBtn;
    private final Button nextBtn;
    private final HBox contentBox;
    /**
     * Items in the order they were checked; getCheckedList hands out this live list.
     */
    private final List<T> checkedList = new ArrayList<>();
    /**
     * Remembers each item's checkbox state by equals/hashCode, because refreshDisplay creates
     * fresh cells every time the page is rebuilt.
     */
    private final Map<T, Boolean> checkStatusCache = new ConcurrentHashMap<>();
    private double startMouseX; // 鼠标按下时的起始X坐标
    private static final double DRAG_THRESHOLD = 50; // 拖动阈值，可自定义
    private boolean isDragging; // 标记是否处于拖动状态

    // 监听数据源变化，刷新时重置状态
    private final ListChangeListener<T> itemsChangeListener = change -> {
        // 监听数据源新增/删除/更新，均重置选中状态+刷新显示+更新按钮
        selectedCell = null;
        // Any list change drops the highlight, since the rebuilt cells are new nodes and the old
        // selectedCell would no longer be on screen.
        selectedItem = null;
        // A single change event can hold several sub-changes, so every one is walked to collect
        // all removed items.
        while (change.next()) {
            if (change.wasRemoved()) {
                for (T removed : change.getRemoved()) {
                    forgetCheckedItem(removed);
                }
            }
        }
        // Rebuilding also pulls currentPage back if removals left it past the last page.
        refreshDisplay();
        updateButtonVisibility();
        logger.debug("数据源变化，刷新显示并更新按钮状态");
    };

    /**
     * Forgets the check state of a removed item only if no equal element is still in the list.
     * This runs after the change is applied, so a set() that replaces an item with an equal one
     * keeps its check mark.
     */
    private void forgetCheckedItem(T removed) {
        if (removed == null || items.contains(removed)) {
            return;
        }
        checkedList.remove(removed);
        checkStatusCache.remove(removed);
    }

    // ========== 构造方法 ==========
    public JoySpacePagedHBox() {
        this(3);
    }

    public JoySpacePagedHBox(int columnsPerRow) {
        // The currentPage and columnsPerRow listeners are not attached yet, so this set triggers
        // no refresh.
        this.columnsPerRow.set(columnsPerRow);
        // 初始化UI组件
        prevBtn = createDefaultButton("上一页");
        nextBtn = createDefaultButton("下一页");
        // Holds only the current page's cells; refreshDisplay clears and refills it.
        contentBox = new HBox(10);

        // 均衡按钮与内容间距
        javafx.scene.layout.Region spacerLeft = new javafx.scene.layout.Region();
        javafx.scene.layout.Region spacerRight = new javafx.scene.layout.Region();
        // The child order prev, spacer, content, spacer, next, with both spacers set to grow,
        // keeps the cells centred between the buttons.
        getChildren().addAll(prevBtn, spacerLeft, contentBox, spacerRight, nextBtn);
        HBox.setHgrow(spacerLeft, Priority.ALWAYS);
        HBox.setHgrow(spacerRight, Priority.ALWAYS);

        // 初始化监听
        initListeners();

        // 基础样式
        setSpacing(10);
        setPadding(new Insets(10));
        // The buttons stay hidden until setItems calls updateButtonVisibility.
        logger.debug("JoySpacePagedHBox初始化完成：每行{}个元素", columnsPerRow);
    }

    // ========== 初始化相关方法 ==========
    private Button createDefaultButton(String text) {
        // The label text only chooses the arrow image, pointing right for the next button and left
        // for anything else; it is never shown on the button.
        Button btn = new Button();
        Image image;
        if("下一页".equals(text)){
            // Objects.requireNonNull makes a missing image resource fail at construction with a
            // NullPointerException carrying this message. The true flag loads the image in the
            // background.
            image = new Image(Objects.requireNonNull(getClass().getResource("/images/camera/button/toRight.png"), "not find /images/camera/button/toRight.png").toExternalForm(), true);
        }else {
            image = new Image(Objects.requireNonNull(getClass().getResource("/images/camera/button/toLeft.png"), "not find /images/camera/button/toLeft.png").toExternalForm(), true);
        }
        btn.setGraphic(new ImageView(image));
        // The same image serves as both graphic and background.
        btn.setBackground(new Background(new  BackgroundImage(image,
                javafx.scene.layout.BackgroundRepeat.NO_REPEAT,
                javafx.scene.layout.BackgroundRepeat.NO_REPEAT,
                javafx.scene.layout.BackgroundPosition.CENTER,
                javafx.scene.layout.BackgroundSize.DEFAULT)));
        // Starts hidden; updateButtonVisibility decides visibility once data exists.
        btn.setVisible(false);
        return btn;
    }

    private void initListeners() {
        // 按钮点击：仅切换页码，强制重置选中态
        prevBtn.setOnAction(e -> previousPage());
        // nextPage and previousPage check their own bounds, so extra clicks at either end do
        // nothing.
        nextBtn.setOnAction(e -> nextPage());
        // 绑定滚轮事件，实现滚动翻页
        bindScrollEvent();
        bindMouseEvent();

        // 属性变更：刷新显示 + 更新按钮状态
        columnsPerRow.addListener((obs, old, newVal) -> {
            refreshDisplay();
            updateButtonVisibility();
        });
        currentPage.addListener((obs, old, newVal) -> {
            refreshDisplay();
            updateButtonVisibility();
        });
    }

    // 绑定滚轮事件，复用翻页逻辑
    private void bindScrollEvent() {
        // 绑定到HBox根节点，覆盖整个组件区域，优先级最高
        addEventFilter(ScrollEvent.SCROLL, event -> {
            // 边界判断：无数据/无分页时，直接消费事件不执行翻页
            if (items == null || items.isEmpty()) {
                event.consume();
                return;
            }

            int totalPages = getTotalPages();
            // Wheel deltas are checked in order: vertical first, and horizontal only when there is
            // no vertical motion. A positive delta on either axis goes back a page; a negative one
            // goes forward.
            int page = currentPage.get();

            // 核心逻辑：区分鼠标滚轮和触摸板滚动
            if (event.getDeltaY() != 0) {
                // 情况1：鼠标数字滚轮（Windows）- 控制上下翻页
                if (event.getDeltaY() > 0) {
                    // 向上滚动：上一页
                    if (page > 0) {
                        previousPage();
                        logger.debug("滚轮向上滚动，切换到上一页：{}", page - 1);
                    }
                } else {
                    // 向下滚动：下一页
                    if (page < totalPages - 1) {
                        nextPage();
                        logger.debug("滚轮向下滚动，切换到下一页：{}", page + 1);
                    }
                }
            } else if (event.getDeltaX() != 0) {
                // 情况2：兼容Mac触摸板/横向滚轮 - X轴滚动也翻页
                if (event.getDeltaX() > 0) {
                    // 向左滚动：上一页（和Mac触摸板右划效果一致）
                    if (page > 0) {
                        previousPage();
                        logger.debug("滚轮向左滚动，切换到上一页：{}", page - 1);
                    }
                } else {
                    // 向右滚动：下一页（和Mac触摸板左划效果一致）
                    if (page < totalPages - 1) {
                        nextPage();
                        logger.debug("滚轮向右滚动，切换到下一页：{}", page + 1);
                    }
                }
            }

            // 消费事件，防止传递给子节点，避免干扰Cell的滚动行为
            event.consume();
        });

        // 可选：给contentBox也绑定滚轮事件，防止鼠标放在Cell上时滚动失效
        contentBox.addEventFilter(ScrollEvent.SCROLL, event -> {
            // 把事件转发给根节点，统一处理
            fireEvent(event);
            event.consume();
        });
    }

    private void bindMouseEvent() {
        //记录鼠标按下初始X坐标
        addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            // A drag only starts when the press target is a direct child of this box or of
            // contentBox, or one of the two boxes itself. A press on a deeper node inside a cell,
            // such as a label, leaves isDragging unchanged.
            Node target = (Node) event.getTarget();
            if (getChildrenUnmodifiable().contains(target) || contentBox.getChildrenUnmodifiable().contains(target)||target == this||target == contentBox) {
                // 鼠标在组件内按下（含Cell），记录起始位置，标记拖动开始
                startMouseX = event.getScreenX(); // 取屏幕X坐标，避免局部坐标影响
                isDragging = true;
                logger.debug("鼠标按下（含Cell），初始X坐标：{}", startMouseX);
            }
        });

        // 2. 监听鼠标拖动（拖动中不做处理）
        addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
            if (isDragging) {
                return;
            }
        });

        // 3. 监听鼠标释放，计算拖动距离并触发翻页
        addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
            if (!isDragging || items == null || items.isEmpty()) {
                isDragging = false;
                return;
            }

            // 核心：计算鼠标释放时的X坐标 - 按下时的X坐标（差值为负→向左拖，正→向右拖）
            double endX = event.getScreenX();
            // Worked example: press at screen X 400, release at 330, gives -70. That is below -50,
            // so the release moves to the next page. A release at 430 gives +30, which is inside
            // the threshold, so nothing happens.
            double dragDistance = endX - startMouseX;
            int totalPages = getTotalPages();
            int page = currentPage.get();

            logger.debug("鼠标释放，初始X={}，结束X={}，拖动距离={}", startMouseX, endX, dragDistance);

            // 向左拖动（差值 < -50px）→ 下一页
            if (dragDistance < -DRAG_THRESHOLD) {
                if (page < totalPages - 1) {
                    nextPage();
                    logger.debug("向左拖动翻页，切换到下一页：{}", page + 1);
                } else {
                    logger.debug("已到最后一页，向左拖动不翻页");
                }
            }
            // 向右拖动（差值 > 50px）→ 上一页
            else if (dragDistance > DRAG_THRESHOLD) {
                if (page > 0) {
                    previousPage();
                    logger.debug("向右拖动翻页，切换到上一页：{}", page - 1);
                } else {
                    logger.debug("已到第一页，向右拖动不翻页");
                }
            }else {
                logger.debug("拖动距离不足{}px，不触发翻页", DRAG_THRESHOLD);
            }

            // 拖动结束，重置状态
            isDragging = false;
            // Clearing the flag means a later release without a fresh qualifying press does not
            // turn pages.
            startMouseX = 0;
        });
        // Presses, drags and releases over the cells are re-fired on the root, so the root's drag
        // filters always receive them.
        contentBox.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> fireEvent(event));
        contentBox.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> fireEvent(event));
        contentBox.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> fireEvent(event));
    }

    /**
     * 设置数据源：强制重置选中状态
     */
    public void setItems(ObservableList<T> items) {
        // Detaching from the old list stops its later changes from refreshing this view.
        if (this.items != null) {
            this.items.removeListener(itemsChangeListener);
        }
        this.items = items;
        if (this.items != null) {
            this.items.addListener(itemsChangeListener);
        }
        // ✅ 强制重置页码+选中态
        currentPage.set(0);
        selectedCell = null;
        selectedItem = null;
        // Check states belong to the old list, so they are dropped with it.
        checkStatusCache.clear();
        checkedList.clear();
        refreshDisplay();
        updateButtonVisibility();
    }

    /**
     * 设置Cell工厂：强制重置选中状态
     */
    public void setCellFactory(Callback<T, Node> cellFactory) {
        // A new factory means all cells are rebuilt and any old highlighted node is gone.
        this.cellFactory = cellFactory;
        // ✅ 强制重置选中态
        selectedCell = null;
        selectedItem = null;
        refreshDisplay();
    }

    // ========== 核心显示逻辑 ==========
    /**
     * 刷新显示：核心强化Cell可点击性
     */
    private void refreshDisplay() {
        contentBox.getChildren().clear();

        // 数据为空/工厂未设置：显示提示
        if (items == null || items.isEmpty() || cellFactory == null) {
            Label emptyLabel = new Label(I18nMessageUtils.getMessage("common.no.data"));
            emptyLabel.setFont(CustomFontManager.getInstance().getCustomFont("NORMAL", 14));
            emptyLabel.setStyle("-fx-text-fill: #666;");
            contentBox.getChildren().add(emptyLabel);
            return;
        }

        // 计算分页范围（强制边界校验，避免页码越界）
        int totalItems = items.size();
        int cols = columnsPerRow.get();
        // Ceiling division. For 7 items with 3 per page this is (7 + 2) / 3 = 3 pages.
        int totalPages = (totalItems + cols - 1) / cols;
        // Clamp-and-return: for example, page 5 with 3 pages sets page 2. The currentPage listener
        // then runs refreshDisplay again with a valid page, so this pass builds nothing.
        if (currentPage.get() >= totalPages) {
            currentPage.set(Math.max(0, totalPages - 1));
            return;
        }
        int startIndex = currentPage.get() * cols;
        // The last page may be partial. For 7 items, 3 per page, page 2 gives indices 6 to 6.
        int endIndex = Math.min(startIndex + cols, totalItems);

        // 生成当前页Cell：全局索引 + 绑定点击事件
        for (int i = startIndex; i < endIndex; i++) {
            T item = items.get(i);
            Node cell = cellFactory.call(item);

            // 核心1：恢复checkBox的勾选状态并监听勾选变化
            if (cell instanceof AiProductHBoxCell) {
                AiProductHBoxCell productCell = (AiProductHBoxCell) cell;
                CheckBox checkBox = productCell.getProductCheckBox();
                if (checkBox != null) {
                    Boolean cachedStatus = checkStatusCache.get(item);
                    // The saved state is restored before the listener below is attached, so
                    // restoring does not add the item to checkedList a second time.
                    checkBox.setSelected(cachedStatus != null ? cachedStatus : false);
                    // 绑定状态监听+缓存
                    checkBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
                        // The lambda captures this loop's item, so the cache and list stay tied to
                        // the item even after the cell is discarded.
                        checkStatusCache.put(item, newVal);
                        if (newVal) {
                            if (!checkedList.contains(item)) {
                                checkedList.add(item);
                                logger.debug("勾选产品：{}，当前勾选列表大小：{}", ((AiProduct) item).getName(), checkedList.size());
                            }
                        } else {
                            checkedList.remove(item);
                            logger.debug("取消勾选产品：{}，当前勾选列表大小：{}", ((AiProduct) item).getName(), checkedList.size());
                        }
                    });
                    // 消费checkBox的点击事件，防止事件冒泡
                    checkBox.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
                        event.consume(); // 阻止事件传递到父Cell
                    });
                }
            }

            // 核心2：强制Cell可点击（设置点击样式+绑定事件）
            initCellDefaultStyle(cell); // 初始化样式，添加鼠标手型
            // 绑定全局索引，标识Cell在items中的位置
            cell.getProperties().put("itemIndex", i);
            // These two properties are what the single-argument setSelectedCell reads back to
            // recover index and item.
            cell.getProperties().put("itemData", item);
            // 核心3：仅注册一次点击事件，无任何嵌套
            int itemIndex = i;
            cell.setOnMouseClicked(e -> {
                double clickedX = e.getScreenX(); // 记录点击时的X坐标
                // 若点击位置和初始位置偏移超过10px，认为是拖动，不触发选中
                if (Math.abs(e.getScreenX() - clickedX) < 10) {
                    if(selectCellIsToBig){
                        // Highlighting is a toggle handled by setSelectedCell, while checkbox
                        // focus happens on every click.
                        setSelectedCell(cell, itemIndex, item);
                    }
                    setCellCheckBoxFocus(cell);
                    logger.debug("Cell被点击，触发高亮显示");
                }
            });

            // 添加Cell到UI
            contentBox.getChildren().add(cell);
        }
    }

    /**
     * 重置Cell为默认样式（非选中态）
     */
    private void initCellDefaultStyle(Node cell) {
        // Every new cell starts unhighlighted, which matches selectedCell having been cleared
        // before each rebuild.
        cell.setStyle(NORMAL_BORDER_STYLE + "-fx-transition: all " + "150ms ease;");
        cell.setScaleX(NORMAL_SCALE);
        cell.setScaleY(NORMAL_SCALE);
        if(cellWidth!=0 && cell instanceof Region){
            ((Region) cell).setMaxWidth(cellWidth);
        }
        if(cellHeight!=0 && cell instanceof Region){
            ((Region) cell).setMaxHeight(cellHeight);
        }
        // 核心：设置鼠标光标为手型（提升用户体验）
        cell.setPickOnBounds(true);
        cell.setCursor(Cursor.HAND);
    }

    /**
     * 设置选中Cell：全局仅一个选中项
     */
    // 单参数重载版本：从Cell属性中取索引和数据
    private void setSelectedCell(Node cell) {
        // 从Cell属性中获取之前存储的信息
        Integer globalIndex = (Integer) cell.getProperties().get("itemIndex");
        // Unchecked cast; it relies on refreshDisplay having stored a T under "itemData".
        T item = (T) cell.getProperties().get("itemData");

        // 防御性编程：如果获取不到，记录警告并返回
        if (globalIndex == null || item == null) {
            logger.warn("无法获取Cell的全局索引信息，这不应该发生");
            return;
        }

        setSelectedCell(cell, globalIndex, item);
    }

    /**
     * Toggle rule. Clicking A highlights A. Then clicking B resets A and highlights B. Clicking B
     * again resets it and leaves nothing selected.
     */
    private void setSelectedCell(Node cell, int globalIndex, T item) {
        // 1. 先重置之前选中的Cell
        if (selectedCell != null && selectedCell != cell) {
            // Resetting the previous cell first keeps at most one cell enlarged and bordered.
            resetCellStyle(selectedCell);
        }

        // 2. 如果点击的是当前已选中的Cell，则取消选中状态
        if (selectedCell == cell) {
            resetCellStyle(cell);
            selectedCell = null;
            selectedItem = null;
            logger.debug("取消Cell选中态");
        } else {
            // 3. 否则，设置新的选中状态
            setCellSelectedStyle(cell);
            selectedCell = cell;
            selectedItem = item;
            logger.debug("设置Cell为选中态，选中项为：{}", selectedItem);
        }
    }

    private void setCellSelectedStyle(Node cell) {
        cell.setStyle(SELECTED_BORDER_STYLE + "-fx-transition: all " + "" + ";");
        cell.setScaleX(SELECTED_SCALE);
        cell.setScaleY(SELECTED_SCALE);
    }

    //勾选框获取焦点
    private void setCellCheckBoxFocus(Node cell){
        if (cell instanceof AiProductHBoxCell) {
            AiProductHBoxCell productCell = (AiProductHBoxCell) cell;
            CheckBox checkBox = productCell.getProductCheckBox();
            // Casts without a null check on the checkbox, unlike refreshDisplay.
            checkBox.requestFocus();
        }
    }

    // 辅助方法：重置Cell样式
    private void resetCellStyle(Node cell) {
        // Besides the scale and border, this also resets the style of an AiProductHBoxCell's
        // checkbox.
        cell.setStyle(NORMAL_BORDER_STYLE + "-fx-transition: all " + 150 + "ms ease;");
        cell.setScaleX(NORMAL_SCALE);
        cell.setScaleY(NORMAL_SCALE);
        //重置勾选框样式
        if (cell instanceof AiProductHBoxCell) {
            AiProductHBoxCell productCell = (AiProductHBoxCell) cell;
            CheckBox checkBox = productCell.getProductCheckBox();
            checkBox.setStyle(NORMAL_BORDER_STYLE + "-fx-transition: all " + 150 + "ms ease;");
        }
    }

    // ========== 按钮控制逻辑 ==========
    private void updateButtonVisibility() {
        if (items == null || items.isEmpty()) {
            prevBtn.setVisible(false);
            nextBtn.setVisible(false);
            logger.debug("无数据，隐藏所有分页按钮");
            return;
        }

        int totalPages = getTotalPages();
        int page = currentPage.get();
        prevBtn.setVisible(page > 0);
        // Example with 3 pages: page 0 shows only next, page 1 shows both, and page 2 shows only
        // prev.
        nextBtn.setVisible(page < totalPages - 1);
        logger.debug("更新按钮显隐：当前页={}，总页数={} → 上一页{}，下一页{}",
                page, totalPages, prevBtn.isVisible() ? "显示" : "隐藏",
                nextBtn.isVisible() ? "显示" : "隐藏");
    }

    // ========== 分页控制方法 ==========
    public void nextPage() {
        int totalPages = getTotalPages();
        if (currentPage.get() < totalPages - 1) {
            // The set fires the currentPage listener, which rebuilds cells and buttons before the
            // selection fields below are cleared.
            currentPage.set(currentPage.get() + 1);
            // ✅ 仅切换页码，强制重置选中态（不加任何自动包装逻辑）
            selectedCell = null;
            selectedItem = null;
            logger.debug("切换到下一页，当前页：{}", currentPage.get());
        }
    }

    public void previousPage() {
        if (currentPage.get() > 0) {
            // Same order as nextPage: the page is rebuilt through the listener first, then the
            // selection is dropped.
            currentPage.set(currentPage.get() - 1);
            // ✅ 仅切换页码，强制重置选中态（不加任何自动包装逻辑）
            selectedCell = null;
            selectedItem = null;
            logger.debug("切换到上一页，当前页：{}", currentPage.get());
        }
    }

    /**
     * Returns 0 for a null or empty list; otherwise the same ceiling division refreshDisplay uses.
     */
    public int getTotalPages() {
        if (items == null || items.isEmpty()) {
            return 0;
        }
        int cols = columnsPerRow.get();
        return (items.size() + cols - 1) / cols;
    }

    // ========== 按钮样式自定义方法 ==========
    /**
     * 自定义上一页按钮样式
     * @param style CSS样式字符串（如 "-fx-background-color: red;"）
     */
    public void setPrevBtnStyle(String style) {
        prevBtn.setStyle(style);
        logger.debug("上一页按钮样式已更新");
    }

    /**
     * 自定义下一页按钮样式
     * @param style CSS样式字符串
     */
    public void setNextBtnStyle(String style) {
        nextBtn.setStyle(style);
        logger.debug("下一页按钮样式已更新");
    }

    /**
     * 自定义按钮字体
     * @param btnType 按钮类型：prev | next（不区分大小写）
     * @param font 字体对象
     */
    public void setButtonFont(String btnType, Font font) {
        // A btnType other than prev or next changes nothing but is still logged.
        if ("prev".equalsIgnoreCase(btnType)) {
            prevBtn.setFont(font);
        } else if ("next".equalsIgnoreCase(btnType)) {
            nextBtn.setFont(font);
        }
        logger.debug("{}按钮字体已更新", btnType);
    }

    /**
     * 自定义按钮内边距
     * @param top 上
     * @param right 右
     * @param bottom 下
     * @param left 左
     */
    public void setButtonPadding(String btnType, double top, double right, double bottom, double left) {
        Insets padding = new Insets(top, right, bottom, left);
        if ("prev".equalsIgnoreCase(btnType)) {
            prevBtn.setPadding(padding);
        } else if ("next".equalsIgnoreCase(btnType)) {
            nextBtn.setPadding(padding);
        }
        logger.debug("{}按钮内边距已更新：{}px", btnType, padding);
    }

    // ========== Cell选中样式自定义方法 ==========
    /**
     * 自定义选中Cell的边框样式
     * @param borderStyle CSS边框样式（如"-fx-border-color: red; -fx-border-width: 3px;"）
     */
    public void setSelectedCellBorderStyle(String borderStyle) {
        // 修改选中态的边框样式（同时兼顾过渡效果）
        if (selectedCell != null) {
            selectedCell.setStyle(borderStyle + "-fx-transition: all " + TRANSITION_DURATION + "ms ease;");
        }
        logger.debug("自定义选中Cell边框样式完成");
    }

    /**
     * 自定义选中Cell的缩放比例
     * @param scale 缩放比例（建议1.0-1.5，避免布局挤压）
     */
    public void setSelectedCellScale(double scale) {
        // Clamp example: 2.0 becomes 1.5 and 0.8 becomes 1.0. Like the border method, it affects
        // only the current highlight.
        double validScale = Math.max(1.0, Math.min(1.5, scale)); // 缩放比例限制在1.0-1.5
        if (selectedCell != null) {
            selectedCell.setScaleX(validScale);
            selectedCell.setScaleY(validScale);
        }
        logger.debug("自定义选中Cell缩放比例为：{}", validScale);
    }

    // ========== Getter ==========
    public Button getPrevBtn() {
        return prevBtn;
    }

    public Button getNextBtn() {
        return nextBtn;
    }

    public int getColumnsPerRow() {
        return columnsPerRow.get();
    }

    public void setColumnsPerRow(int columnsPerRow) {
        this.columnsPerRow.set(columnsPerRow);
    }

    public IntegerProperty columnsPerRowProperty() {
        return columnsPerRow;
    }

    public int getCurrentPage() {
        return currentPage.get();
    }

    public void setCurrentPage(int currentPage) {
        // Has no bounds check of its own. A value past the last page is pulled back by
        // refreshDisplay when the listener fires.
        this.currentPage.set(currentPage);
        selectedCell = null;
        selectedItem = null;
        // ✅ 强制重置选中态
    }

    public IntegerProperty currentPageProperty() {
        return currentPage;
    }

    // ========== 选中状态Getter ==========
    public T getSelectedItem() {
        return selectedItem;
    }

    // ================== 可配置的 Cell 宽高 ==================

    /** 设置 Cell 的最大宽度 */
    public void setCellWidth(double cellWidth) {
        this.cellWidth = cellWidth;
    }

    /** 设置 Cell 的最大高度 */
    public void setCellHeight(double cellHeight) {
        this.cellHeight = cellHeight;
    }

    public List<T> getCheckedList() {
        // The live internal list, so callers see later check changes and can alter it directly.
        return checkedList;
    }

    public void setSelectCellIsToBig(boolean isToBig) {
        this.selectCellIsToBig = isToBig;
    }

    // ========== 资源释放 ==========
    public void dispose() {
        logger.debug("JoySpacePagedHBox 清理资源");
        if (items != null) {
            // The items reference is kept; only the listener, the selection and the check state
            // are cleared.
            items.removeListener(itemsChangeListener);
        }
        selectedCell = null;
        selectedItem = null;
        checkStatusCache.clear();
        checkedList.clear();
    }

}
