package com.evtazo.joyspace.home.service

import com.evtazo.joyspace.home.service.impl.ImageFileBasicInfo
import com.evtazo.joyspace.home.service.impl.PaperSize
import java.io.File
import java.nio.file.Path

/**
 * Output size is given in pixels, each disable flag skips one step on its own (colour conversion,
 * rotation, scaling), and sharpen is a string setting.
 */
interface ImageProcessService {

    /**
     * Sets up the shared ICC files, separate from initDefaultIccFiles, which handles the default
     * ones.
     */
    fun initCommonIccFiles()

    /**
     * Initialize default ICC file.
     */
    fun initDefaultIccFiles()

    /**
     * Update default ICC file.
     *
     * @param newIccFileName New ICC file name
     */
    fun updateDefaultIccFileFromServer(newIccFileName: String)

    /**
     * Process image file.
     *
     * @param srcImgFile Source image file
     * @param outputImgFile Destination image file
     * @param outputWidthInPixel Destination image width in pixel
     * @param outputHeightInPixel Destination image height in pixel
     * @param imageOptimize Smart optimize or not
     * @param disableColorTransform Skip color conversion or not
     * @param disableRotate Skip rotation or not
     * @param disableResize Skip scaling or not
     * @param isBlackAndWhite Generate a monochrome image or not
     * @param sharpen Sharpen setting
     */
    fun processImageFile(
        srcImgFile: File,
        outputImgFile: File,
        outputWidthInPixel: Int,
        outputHeightInPixel: Int,
        imageOptimize: Boolean,
        disableColorTransform: Boolean,
        disableRotate: Boolean,
        disableResize: Boolean,
        isBlackAndWhite: Boolean,
        sharpen: String
    )

    /**
     * Read basic properties from a set of image files.
     */
    fun getImageFileBasicInfo(files: List<Path>): Map<Path, ImageFileBasicInfo>

    /**
     * Get paper sizes supported by a printer.
     *
     * @param printerName Printer name
     * @return Supported paper size list
     */
    fun getSupportedPaperSizeList(printerName: String): List<PaperSize>
}
