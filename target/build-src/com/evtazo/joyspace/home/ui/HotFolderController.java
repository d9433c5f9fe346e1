package com.evtazo.joyspace.home.ui;

import com.evtazo.joyspace.home.model.HotFolder;
import com.evtazo.joyspace.home.service.HotFolderService;
import com.evtazo.joyspace.home.service.ImageProcessService;
import com.evtazo.joyspace.home.service.impl.PaperSize;
import com.evtazo.joyspace.home.util.FXMLHelper;
import com.evtazo.joyspace.home.util.I18nMessageUtils;
import com.evtazo.joyspace.home.util.Utils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every hot folder view its own working list.
 */
@Component
@Scope("prototype")
public class HotFolderController {
	private Logger log = LoggerFactory.getLogger(HotFolderController.class);

	@FXML
	private ScrollPane hotFolderScrollPane;

	@FXML
	private VBox listBox;

	@Autowired
	HotFolderService hotFolderService;
	@Autowired
	ImageProcessService imageProcessService;

	private DirectoryChooser dirChooser;
	private List<PaperSize> paperSizeList;

	/**
	 * Clones of the service's folders. Edits stay here until saveHotFolders.
	 */
	private ArrayList<HotFolder> hotFolders;

	@FXML
	void initialize() {
		// Wheel delta is amplified sixfold and turned into a fraction of content height. With
		// delta 40 and content 1200 px, vvalue drops by 240/1200 = 0.2.
		listBox.setOnScroll((ScrollEvent event) -> {
			double deltaY = event.getDeltaY() * 6;
			double height = hotFolderScrollPane.getContent().getBoundsInLocal().getHeight();
			double vvalue = hotFolderScrollPane.getVvalue();
			hotFolderScrollPane.setVvalue(vvalue - deltaY / height);
		});

		hotFolders = new ArrayList<HotFolder>();

		for(HotFolder hotFolder : hotFolderService.getHotFolders()) {
			hotFolders.add(hotFolder.clone());
		}
	}

	/**
	 * Folders whose paper name matches get the printer's current dimensions. Unmatched ones, a
	 * null name included, are deactivated so they can't print on an unsupported size.
	 */
	void setPrinterName(String printerName) {
		paperSizeList = imageProcessService.getSupportedPaperSizeList(printerName);

		// 如果热目录纸张规格已经不支持了，要关闭
		for (HotFolder hotFolder : hotFolders) {

			boolean found = false;
			for (PaperSize paperSize : paperSizeList) {
				if (paperSize.getPaperName().equals(hotFolder.getPaperSizeName())) {
					hotFolder.setPaperWidth(paperSize.getPaperWidth());
					hotFolder.setPaperHeight(paperSize.getPaperLength());
					found = true;
					break;
				}
			}
			if (!found) {
				hotFolder.setActive(false);
			}
		}

		reloadHotFolders();
	}

	void reloadHotFolders() {
		listBox.getChildren().clear();
		for (HotFolder hotFolder : hotFolders) {
			addHotFolderCell(hotFolder);
		}
	}

	/**
	 * The paper list must reach the cell before the folder, or its paper size can't be selected.
	 */
	private void addHotFolderCell(HotFolder hotFolder) {
		FXMLHelper.LoadResult result = FXMLHelper.loadFXML(getClass(), "/fxml/HotFolderCell.fxml");

		HotFolderCellController controller = (HotFolderCellController) result.getController();
		controller.setHotFolderController(this);
		controller.setPaperSizeList(paperSizeList);
		controller.setHotFolder(hotFolder);

		listBox.getChildren().add(result.getNode());
	}

	@FXML
	void onAddButtonClicked(ActionEvent e) {
		File folder = chooseFolder(listBox.getScene().getWindow(), null);
		if (folder != null) {
			HotFolder newHotFolder = new HotFolder();
			newHotFolder.setPath(folder.getAbsolutePath());
			newHotFolder.setDelay(10);
			hotFolders.add(newHotFolder);
			addHotFolderCell(newHotFolder);
		}
	}

	public void removeHotFolder(HotFolder hotFolder) {
		hotFolders.remove(hotFolder);

	}

	File chooseFolder(Window owner, HotFolder exclude) {
		if (dirChooser == null) {
			dirChooser = new DirectoryChooser();
		}

		// Returns null on cancel, and also after showing an error for a missing or duplicate
		// directory.
		File folderFile = dirChooser.showDialog(owner);
		if (folderFile != null) {
			Path folderPath = folderFile.toPath();

			// 验证目录是否存在
			if (!folderFile.exists()) {
				Utils.showErrorMessageDialog(owner, I18nMessageUtils.getMessage("hotfolder.error.dir.not.exist"));
				return null;
			}

			// 验证目录是否重复
			if (hotFolders.stream().filter(w -> w != exclude)
					.map(HotFolder::getPath)
					.map(pathString ->Paths.get(pathString))
					.anyMatch(p -> p.equals(folderPath))) {
				Utils.showErrorMessageDialog(owner, I18nMessageUtils.getMessage("hotfolder.error.duplicate"));
				return null;
			}

			return folderFile;
		}
		return null;
	}

	/**
	 * Hands over the whole working list, removals and deactivations included.
	 */
	public void saveHotFolders() {
		hotFolderService.updateHotFolders(hotFolders);
	}
}
