/*
 * Static helpers for image files. encode and decode rewrite a file byte by byte through an XOR
 * with one fixed constant. convertImage resizes an image file with ImageIO, aspectFit computes
 * where an image fits inside a container, and getScaleImage shrinks an in-memory image by a
 * factor. The helpers share no state and can be called in any order; encode and decode perform the
 * same transformation, so either one undoes the other.
 */
package com.evtazo.joyspace.home.util;

import com.evtazo.joyspace.home.model.PictureInformation;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PictureUtil {

    /**
     * 文件编码
     */
    public static void encode(String srcFile, String destFile) throws IOException {
        // 1. 先获取目标文件的父目录（dest.png → D:\test）
        File destFileObj = new File(destFile);
        // getParentFile is null for a bare name such as "out.png"; the file is then written in the
        // working directory and no folder is created.
        File parentDir = destFileObj.getParentFile();

        // 2. 若父目录不存在，先创建所有缺失的目录
        if (parentDir != null && !parentDir.exists()) {
            boolean created = parentDir.mkdirs(); // mkdirs()：创建多级目录（包含父目录）
            // mkdirs returns false when it fails. The exists check above keeps an existing folder
            // from being reported as a failure.
            if (!created) {
                throw new IOException("创建目录失败: " + parentDir.getAbsolutePath());
            }
        }

        // 3. 执行文件异或操作
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(srcFile));
             BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile))) {

            int b;
            // Bytes are read one at a time; the buffered streams keep this from costing one system
            // call per byte.
            while ((b = bis.read()) != -1) {
                // XOR with the same constant is its own inverse, since (b ^ k) ^ k == b, which is
                // why decode can run this same loop. read yields 0 to 255, and write keeps only
                // the low 8 bits.
                bos.write(b ^ 0x7B);
            }
        }

    }

    /**
     * 文件解码
     */
    public static void decode(String srcFile, String destFile) throws IOException {
        // 1. 先获取目标文件的父目录（dest.png → D:\test）
        File destFileObj = new File(destFile);
        File parentDir = destFileObj.getParentFile();

        // 2. 若父目录不存在，先创建所有缺失的目录
        if (parentDir != null && !parentDir.exists()) {
            boolean created = parentDir.mkdirs(); // mkdirs()：创建多级目录（包含父目录）
            if (!created) {
                throw new IOException("创建目录失败: " + parentDir.getAbsolutePath());
            }
        }

        // srcFile and destFile must be different files. Opening the output truncates it, so a
        // shared file would be read back empty.
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(srcFile));
             BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile))) {

            int b;
            while ((b = bis.read()) != -1) {
                bos.write(b ^ 0x7B);
            }
        }
    }


    public static void main22(String[] args) throws IOException {

        String srcFile = "D:\\test\\t.png";
        String destFile1 = "D:\\test\\t_encode.png";
        String destFile2 = "D:\\test\\t_encode_2.png";

        decode(destFile1, destFile2);
    }

    /**
     * 调整图片文件尺寸
     *
     * @param srcImg     源图片文件
     * @param dstImg     目标图片文件
     * @param formatName 包含格式非正式名称的 String：如JPG、JPEG、GIF等
     * @param width      缩放宽
     * @param height     缩放高
     * @throws Exception IO异常
     */
    public static void convertImage(File srcImg, File dstImg, String formatName, Integer width, Integer height) throws Exception {
        // 将源图片读入内存
        BufferedImage sourceImg = ImageIO.read(srcImg);
        // A missing dimension is derived from the source aspect ratio, rounding to nearest by
        // adding 0.5 before truncation: source 800x600 with width 400 gives 400*600/800+0.5 =
        // 300.5, so height 300. If both are null the original size is kept; if both are given they
        // are used as is. ImageIO.read returns null for a format it cannot read, and the getWidth
        // call then throws NullPointerException.
        if (width == null && height == null) {
            width = sourceImg.getWidth();
            height = sourceImg.getHeight();
        } else if (width != null && height == null) {
            height = (int) (1.0 * width * sourceImg.getHeight() / sourceImg.getWidth() + 0.5);
        } else if (height != null && width == null) {
            width = (int) (1.0 * height * sourceImg.getWidth() / sourceImg.getHeight() + 0.5);
        }
        // TYPE_CUSTOM is rejected by the BufferedImage constructor, so custom images fall back to
        // ARGB when they have alpha and to RGB otherwise.
        int imageType = sourceImg.getType() != BufferedImage.TYPE_CUSTOM ? sourceImg.getType()
                : (sourceImg.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        BufferedImage tagImg = new BufferedImage(width, height, imageType);
        // 利用Image对象自带的方法getScaledInstance()缩放图片
        Graphics2D g2d = tagImg.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Image temp = sourceImg.getScaledInstance(width, height, Image.SCALE_SMOOTH);
        g2d.drawImage(temp, 0, 0, width, height, null);
        g2d.dispose();
        // If no writer exists for formatName, ImageIO.write returns false, so no file is written
        // and no exception is thrown.
        ImageIO.write(tagImg, formatName, dstImg);
    }

    /**
     * 获取目标容器内Fit图片的x、y、宽、高信息
     */
    public static PictureInformation aspectFit(PictureInformation origioSize, PictureInformation containerRect) {
        // Everything starts at zero, so the offset on the axis that is not centred stays 0.
        PictureInformation returnData = new PictureInformation();
        returnData.setWidth(0.0);
        returnData.setHeight(0.0);
        returnData.setX(0.0);
        returnData.setY(0.0);
        // Compares width/height ratios: a container that is relatively wider than the image fits
        // by height and centres horizontally. Example: image 100x100 in container 400x200 gives 2
        // > 1, so height 200, width 1*200 = 200 and x = (400-200)/2 = 100, with y 0. Equal ratios
        // take the else branch, which gives the same size.
        if (containerRect.getWidth() / containerRect.getHeight() > origioSize.getWidth() / origioSize.getHeight()) {
            //限制高度
            returnData.setHeight(containerRect.getHeight());
            //原始尺寸宽高比乘以高度=宽度
            returnData.setWidth(origioSize.getWidth() / origioSize.getHeight() * returnData.getHeight());
            //X偏移量=容器宽度-变换后宽度得到的剩余空白宽度÷2
            returnData.setX((containerRect.getWidth() - returnData.getWidth()) / 2);
        } else {
            //限制宽度
            returnData.setWidth(containerRect.getWidth());
            //原始尺寸高宽比乘以宽度=高度
            returnData.setHeight(origioSize.getHeight() / origioSize.getWidth() * returnData.getWidth());
            //Y偏移量=容器高度-变换后高度得到的剩余空白高度÷2
            returnData.setY((containerRect.getHeight() - returnData.getHeight()) / 2);
        }
        return returnData;
    }

    /**
     * 把快照按一定比例缩小（0-1）
     */
    public static BufferedImage getScaleImage(BufferedImage bufferedImage, Double scale) {
        // A null scale means 0.2. Sizes are truncated, so 1000x501 becomes 200x100. A result below
        // one pixel makes the BufferedImage constructor throw IllegalArgumentException.
        if (scale == null) {
            scale = 0.2;
        }
        int width = (int) (bufferedImage.getWidth() * scale);
        int height = (int) (bufferedImage.getHeight() * scale);
        Image scaleInstance = bufferedImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
        // TYPE_INT_RGB has no alpha channel, so transparency in the source is not kept.
        BufferedImage bufferedImageNew = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = bufferedImageNew.getGraphics();
        graphics.drawImage(scaleInstance, 0, 0, null);
        graphics.dispose();
        return bufferedImageNew;
    }

}
