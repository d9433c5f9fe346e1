/*
 * Binds one HotFolder to the controls of a single list cell and writes every user edit straight
 * back into that same object. The order of calls that works is: FXML runs initialize, then
 * setPaperSizeList and setHotFolder are called, because the paper size is matched by name against
 * the combo box items. setHotFolder pushes the model into the controls with skipEvent raised, so
 * the listeners and handlers do not write half-loaded values back. Each handler ends in
 * saveHotFolder, which copies every control into the HotFolder. dispose detaches the three
 * listeners added in initialize.
 */
package com.evtazo.joyspace.home.ui;

import com.evtazo.joyspace.home.model.HotFolder;
import com.evtazo.joyspace.home.service.impl.PaperSize;
import com.evtazo.joyspace.home.util.I18nMessageUtils;
import com.evtazo.joyspace.home.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class HotFolderCellController {
	private static final Logger log = LoggerFactory.getLogger(HotFolderCellController.class);

	/**
	 * The HotFolder passed in by HotFolderController; saveHotFolder mutates it in place, so edits
	 * show up in that controller's list.
	 */
	private HotFolder hotFolder;

	

	@FXML
	private VBox rootPane;

	@FXML
	private TextField pathTextField;

	@FXML
	private ChoiceBox<Integer> delayChoiceBox;

	@FXML
	private ComboBox<PaperSize> paperSizeComboBox;

	@FXML
	private CheckBox activeSwitch;

	@FXML
	private Spinner<Integer> printCopiesSpinner;

	@FXML
	private RadioButton leftSpace;
	@FXML
	private RadioButton cutPic;

	/**
	 * Written only by the toggle listener and read by saveHotFolder.
	 */
	private String dealPicType = "cutPic";

	final ToggleGroup dealPicTypeToggleGroup = new ToggleGroup();

	/**
	 * While true, the handlers skip saving and the toggle listener only updates dealPicType.
	 */
	private boolean skipEvent;

	private HotFolderController hotFolderController;

	private InvalidationListener activeSwitchListener;
	private InvalidationListener printCopiesListener;
	private ChangeListener<Toggle> dealPicTypeListener;

	public void setHotFolder(HotFolder hotFolder) {
		// Passing the same instance again is a no-op, so the controls are not reset.
		if (this.hotFolder == hotFolder) {
			return;
		}
		skipEvent = true;
		this.hotFolder = hotFolder;
		// Matched by name; if no item matches, the combo box keeps its previous value, which is
		// null in a fresh cell.
		for (PaperSize paperSize : paperSizeComboBox.getItems()) {
			if (paperSize.getPaperName().equals(hotFolder.getPaperSizeName())) {
				paperSizeComboBox.setValue(paperSize);
				break;
			}
		}
		pathTextField.setText(hotFolder.getPath());

		// A null or unknown type selects cutPic. Selecting a radio button fires the toggle
		// listener, which syncs dealPicType even though saving is suppressed.
		if (null != hotFolder.getDealPicType() && "leftSpace".equals(hotFolder.getDealPicType())) {
			leftSpace.setSelected(true);
		} else {
			cutPic.setSelected(true);
		}

		delayChoiceBox.setValue(hotFolder.getDelay());
		activeSwitch.setSelected(hotFolder.isActive());

		printCopiesSpinner.getValueFactory().setValue(hotFolder.getCopies());

		updateStyle();

		skipEvent = false;
	}

	/**
	 * Follows the model's active flag, not the checkbox, so saveHotFolder must run before this is
	 * called.
	 */
	private void updateStyle() {
		ObservableList<String> styleClass = rootPane.getStyleClass();
		if (hotFolder.isActive() && !styleClass.contains("active")) {
			styleClass.add("active");
		} else if (!hotFolder.isActive() && styleClass.contains("active")) {
			styleClass.remove("active");
		}
	}

	@FXML
	void initialize() {
		// Display only: fromString returns null because the value is never typed in.
		paperSizeComboBox.setConverter(new StringConverter<PaperSize>() {

			@Override
			public String toString(PaperSize object) {
				return object.getPaperName();
			}

			@Override
			public PaperSize fromString(String string) {
				return null;
			}
		});

		// 事件监听
		activeSwitchListener = obs -> this.onActiveChanged(obs);
		activeSwitch.selectedProperty().addListener(activeSwitchListener);

		delayChoiceBox.setConverter(new StringConverter<Integer>() {

			@Override
			public String toString(Integer value) {
				// For example, a delay of 10 is shown as the number followed by the seconds
				// suffix.
				return value + "秒";
			}

			@Override
			public Integer fromString(String string) {
				return null;
			}
		});

		printCopiesListener = obs -> onPrintCopiesChange();
		printCopiesSpinner.valueProperty().addListener(printCopiesListener);

		// 图片处理方式监听

		leftSpace.setToggleGroup(dealPicTypeToggleGroup);

		cutPic.setToggleGroup(dealPicTypeToggleGroup);

		// Anything but a toggle whose user data is "leftSpace" falls back to cutPic. This listener
		// does not save while skipEvent is set.
		dealPicTypeListener = (ov, old_toggle, new_toggle) -> {
			if (null != dealPicTypeToggleGroup.getSelectedToggle()
					&& "leftSpace".equals(dealPicTypeToggleGroup.getSelectedToggle().getUserData().toString())) {
				leftSpace.setSelected(true);
				dealPicType = "leftSpace";
			} else {
				cutPic.setSelected(true);
				dealPicType = "cutPic";
			}

			// Saving is also skipped while no delay is chosen.
			if (!skipEvent && null != delayChoiceBox.getValue()) {
				saveHotFolder();
			}
		};

		dealPicTypeToggleGroup.selectedToggleProperty().addListener(dealPicTypeListener);

	}

	public void dispose() {
		log.debug("HotFolderCellController 清理资源");
		if (activeSwitchListener != null) {
			activeSwitch.selectedProperty().removeListener(activeSwitchListener);
		}

		if (printCopiesListener != null) {
			printCopiesSpinner.valueProperty().removeListener(printCopiesListener);
		}

		if (dealPicTypeListener != null) {
			dealPicTypeToggleGroup.selectedToggleProperty().removeListener(dealPicTypeListener);
		}
	}

	/**
	 * The list changes only in HotFolderController, and every cell is then rebuilt from it.
	 */
	@FXML
	void onDeleteButtonClicked(ActionEvent e) {
		boolean confirm = Utils.showConfirmDialog(rootPane.getScene().getWindow(),
				I18nMessageUtils.getMessage("hotfolder.confirm.delete"));
		if (confirm) {
			hotFolderController.removeHotFolder(hotFolder);
			hotFolderController.reloadHotFolders();
		}
	}

	@FXML
	void onSelectButtonClicked(ActionEvent e) {
		File folder = hotFolderController.chooseFolder(rootPane.getScene().getWindow(), hotFolder);
		if (folder != null) {
			pathTextField.setText(folder.getAbsolutePath());
			// Writes the new path into the model at once; chooseFolder has already excluded this
			// folder from its duplicate check.
			saveHotFolder();
		}
	}

	@FXML
	void onActiveChanged(Observable o) {
		if (skipEvent) {
			return;
		}

		String errMsg = null;

		// 切换打开时进行的条件检查
		if (activeSwitch.isSelected() && (errMsg = checkActiveCondition()) != null) {
			Utils.showErrorMessageDialog(rootPane.getScene().getWindow(), errMsg);
			activeSwitch.setSelected(false);
			return;
		}

		// 关闭时不用进行任何确认检查
		saveHotFolder();

		updateStyle();
	}

	/**
	 * Returns the message for the first failed check (empty path, then missing directory, then no
	 * paper size), or null when activation may proceed.
	 */
	private String checkActiveCondition() {
		// 文件夹是否存在
		if (Utils.isNullOrEmpty(pathTextField.getText())) {
			return "请选择热目录！";
		}
		if (!Files.exists(Paths.get(pathTextField.getText()))) {
			return "目录不存在!";
		}

		// 是否选择了纸张规格
		if (paperSizeComboBox.getValue() == null) {
			return "请选择纸张规格";
		}

		return null;
	}

	@FXML
	void onDelayChanged(ActionEvent e) {
		if (skipEvent) {
			return;
		}
		saveHotFolder();
	}

	@FXML
	void onPaperSizeChanged(ActionEvent actionEvent) {
		if (skipEvent) {
			return;
		}
		saveHotFolder();
	}

	void onPrintCopiesChange() {
		if (skipEvent) {
			return;
		}
		skipEvent = true;
		saveHotFolder();
		skipEvent = false;
	}

	private void saveHotFolder() {
		Integer copiesValue = printCopiesSpinner.getValue();
		// Without a spinner value, one copy is assumed.
		int copies = copiesValue == null ? 1 : copiesValue.intValue();
		PaperSize paperSize = paperSizeComboBox.getValue();
		hotFolder.setPaperSizeName(paperSize == null ? null : paperSize.getPaperName());
		// Without a paper size, width and height become 0; the paper's length is stored as its
		// height.
		hotFolder.setPaperWidth(paperSize == null ? 0 : paperSize.getPaperWidth());
		hotFolder.setPaperHeight(paperSize == null ? 0 : paperSize.getPaperLength());
		hotFolder.setPath(pathTextField.getText());
		hotFolder.setDealPicType(dealPicType);
		// Without a chosen delay, 10 is stored.
		hotFolder.setDelay(delayChoiceBox.getValue() == null ? 10 : delayChoiceBox.getValue());
		hotFolder.setCopies(copies);
		hotFolder.setActive(activeSwitch.isSelected());
	}

	public void setHotFolderController(HotFolderController hotFolderController) {
		this.hotFolderController = hotFolderController;
	}

	/**
	 * Must run before setHotFolder, which looks the paper name up in these items.
	 */
	public void setPaperSizeList(List<PaperSize> paperSizeList) {
		paperSizeComboBox.getItems().setAll(paperSizeList);
	}
}
