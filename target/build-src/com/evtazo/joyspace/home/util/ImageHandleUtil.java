package com.evtazo.joyspace.home.util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageHandleUtil {
	// 像素分量的最大值和最小值：0~255
	private static final Integer MAX_PIXEL = 255;
	private static final Integer MIN_PIXEL = 0;


	public static void main22(String[] args) {
		try {
			handle("C\\JoySpaceHomeWorkingDir\\Temp\\3.jpg","C\\JoySpaceHomeWorkingDir\\Temp\\1.jpg");
		} catch (IOException e) {
		}
    }
	
	/**
	 * Writes the result over file1 as JPEG and returns its absolute path. ImageIO.read returns
	 * null for unreadable formats, which fails later in restoreElementwise.
	 */
	public static String handle(String file1,String file2) throws IOException {
		int scalar = 255;
		
        // 读取待处理图片
        BufferedImage scr1;
        BufferedImage scr2;
        scr1 = ImageIO.read(new File(file1));
        scr2 = ImageIO.read(new File(file2));
        

        /////////////////////////////
        // 恢复内部数据
        /////////////////////////////
        String output2=restoreElementwise(scr1, scr2, scalar,file1);

		return output2;
        
	}

	/**
	 * elementwise calculation.
	 *
	 * @param scr1
	 *            源
	 * @param scr2
	 *            源
	 * @param scalar
	 *            标量
	 */
	public static String restoreElementwise(BufferedImage scr1, BufferedImage scr2, int scalar,String file) throws IOException {
		// Size comes from scr1 only. scr2 must be at least as large, or getRGB throws out of
		// bounds.
		int width = scr1.getWidth();
		int height = scr1.getHeight();
		BufferedImage output;
		// 生成空白的RGB图片
		output = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < width; i++) {
		    for (int j = 0; j < height; j++) {
		        // getRGB returns ARGB. Color(int) drops alpha, so transparency is lost.
		        Color color1 = new Color(scr1.getRGB(i, j));
		        Color color2 = new Color(scr2.getRGB(i, j));
		        Color colorOut = new Color(
		                restoreCalculation(color1.getRed(), color2.getRed(), scalar),
		                restoreCalculation(color1.getGreen(), color2.getGreen(), scalar),
		                restoreCalculation(color1.getBlue(), color2.getBlue(), scalar));
		        output.setRGB(i, j, colorOut.getRGB());

		    }
		}
		File outputImage = new File(file);
		// Always JPEG, whatever the path's extension. The source file at this path is overwritten.
		ImageIO.write(output, "jpg", outputImage);

		return outputImage.getAbsolutePath();
	}

	/**
	 *  execute restoring calculation
	 *
	 * @param c1
	 *            第一个元素
	 * @param c2
	 *            第二个元素
	 * @param scalar
	 *            标量
	 * @return 计算后的结果
	 */
	public static int restoreCalculation(int c1, int c2, int scalar) {
		// Per channel: scalar*c1/c2, integer division, clamped to 0..255. For example, 255*100/200
		// = 127 and 255*200/100 = 510, which clamps to 255. A zero divisor yields 0.
		if(c2 == MIN_PIXEL) return MIN_PIXEL;
		int output = (scalar * c1) / c2;
		if (output < MIN_PIXEL) {
			output = MIN_PIXEL;
		} else if (output > MAX_PIXEL) {
			output = MAX_PIXEL;
		}
		return output;
	}
}
