package com.evtazo.joyspace.home.service.impl;

import com.evtazo.joyspace.home.service.TransparentDetectService;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerScope;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.MatVector;
import org.bytedeco.opencv.opencv_core.Rect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 透明区域检测服务实现类
 * 
 * 使用OpenCV JavaCV库检测PNG图片中的透明区域
 */
@Service
public class TransparentDetectServiceImpl implements TransparentDetectService {

	private static final Logger logger = LoggerFactory.getLogger(TransparentDetectServiceImpl.class);

	/**
	 * 默认阈值比例：透明区域的宽或高需要超过图片尺寸的10%才被认为有效
	 */
	private static final double DEFAULT_THRESHOLD_RATIO = 0.1;

	@Override
	public DetectResult detectTransparentRegions(String imagePath) {
		// With the default 0.1, a 1000x800 image needs a region of at least 100 by 80 pixels.
		return detectTransparentRegions(imagePath, DEFAULT_THRESHOLD_RATIO);
	}

	@Override
	public DetectResult detectTransparentRegions(String imagePath, double thresholdRatio) {
		DetectResult result = new DetectResult();

		// Native memory of Mats created in this block is freed when the scope closes; only plain
		// ints copied into RectInfo and the result leave it.
		try (PointerScope scope = new PointerScope()) {
			// 读取图片
			// 注意：使用 IMREAD_UNCHANGED (-1) 标志来读取包括Alpha通道在内的所有通道
			// 对于中文路径，需要使用字节数组方式读取
			Mat image = imreadWithChinesePath(imagePath);

			// Null means the file is missing or could not be read; empty means the bytes did not
			// decode as an image.
			if (image == null || image.empty()) {
				result.setHasAlphaChannel(false);
				result.setHasTransparentRegion(false);
				result.setMessage("无法读取图片文件，请检查文件路径是否正确");
				logger.warn("无法读取图片: {}", imagePath);
				return result;
			}

			int imageWidth = image.cols();
			int imageHeight = image.rows();
			result.setImageWidth(imageWidth);
			result.setImageHeight(imageHeight);

			logger.info("图片尺寸: {}x{}, 通道数: {}", imageWidth, imageHeight, image.channels());

			// 检查是否有Alpha通道（4通道：BGRA）
			if (image.channels() < 4) {
				// Fewer than 4 channels (gray or BGR) means no alpha, so there is nothing to
				// detect.
				result.setHasAlphaChannel(false);
				result.setHasTransparentRegion(false);
				result.setMessage("图片不满足条件：该图片没有透明通道（Alpha通道），仅支持带透明区域的PNG图片");
				logger.info("图片没有Alpha通道，通道数: {}", image.channels());
				return result;
			}

			result.setHasAlphaChannel(true);

			// 分离通道，获取Alpha通道
			MatVector channels = new MatVector();
			opencv_core.split(image, channels);
			// Index 3 is alpha because IMREAD_UNCHANGED keeps 4-channel PNGs in BGRA order.
			Mat alphaChannel = channels.get(3); // Alpha是第4个通道（索引为3）
			
			// 统计Alpha通道的值分布
			int alphaZeroCount = 0;
			int alphaPartialCount = 0;
			int alphaFullCount = 0;
			
			// 只采样前100行来统计，再按比例估算总数
			int rows = alphaChannel.rows();
			int cols = alphaChannel.cols();
			// The offset uses the row stride rather than cols, so it stays right if rows carry
			// padding; for 8-bit single channel, step1 equals bytes per row.
			long step = alphaChannel.step1();
			
			// 使用指针方式访问数据
			try {
				// These counts are only logged and never affect the result, and any failure here
				// is caught so detection still goes on.
				BytePointer dataPtr = alphaChannel.data();
				
				if (dataPtr != null) {
					int sampleRows = Math.min(rows, 100); // 最多采样100行
					for (int y = 0; y < sampleRows; y++) {
						for (int x = 0; x < cols; x++) {
							long offset = y * step + x;
							// Masking with 0xFF maps the signed Java byte to 0..255, so opaque
							// pixels read as 255, not -1.
							int alpha = dataPtr.get((int) offset) & 0xFF; // 转换为无符号字节
							
							if (alpha == 0) {
								alphaZeroCount++;
							} else if (alpha < 255) {
								alphaPartialCount++;
							} else {
								alphaFullCount++;
							}
						}
					}
					
					// 根据采样结果估算总数
					double sampleRatio = rows > 100 ? (double)rows / 100.0 : 1.0;
					// Estimate from sampled rows, truncated to int; with 400 rows the ratio is
					// 4.0, so 50 zero pixels in the sample become 200.
					alphaZeroCount = (int)(alphaZeroCount * sampleRatio);
					alphaPartialCount = (int)(alphaPartialCount * sampleRatio);
					alphaFullCount = (int)(alphaFullCount * sampleRatio);
					
					logger.info("Alpha通道统计(采样): 完全透明(0)≈{}, 半透明(1-254)≈{}, 完全不透明(255)≈{}", 
						alphaZeroCount, alphaPartialCount, alphaFullCount);
				}
			} catch (Exception e) {
				logger.warn("统计Alpha值分布失败: {}", e.getMessage());
			}

			// 创建透明区域的二值化掩码
			// Alpha值 < 255 表示透明或半透明区域，反向二值化后这些像素为255
			int thresholdType = opencv_imgproc.THRESH_BINARY_INV;
			// Inverse threshold at 254 sets a pixel to 255 for any alpha up to 254, so
			// half-transparent pixels count as transparent and only alpha 255 becomes 0.
			Mat transparentMask = new Mat();
			// threshold 参数：阈值、最大值、阈值类型
			opencv_imgproc.threshold(alphaChannel, transparentMask, 254, 255, thresholdType);
			
			// 统计二值化后的结果
			int transparentPixels = opencv_core.countNonZero(transparentMask);
			logger.info("透明像素数量(Alpha<255): {}", transparentPixels);
			
			// This return keeps hasAlphaChannel true, so callers can tell an opaque PNG from a
			// file with no alpha.
			if (transparentPixels == 0) {
				result.setHasTransparentRegion(false);
				result.setMessage("图片不满足条件：该PNG图片虽然有Alpha通道，但没有透明区域（所有像素都是完全不透明的）");
				logger.info("图片有Alpha通道但没有透明像素");
				return result;
			}
			
			result.setHasTransparentRegion(true);
			logger.info("检测到 {} 个透明像素", transparentPixels);

			// 查找轮廓（透明区域的边界框）
			MatVector contours = new MatVector();
			// RETR_EXTERNAL returns only outer contours, so transparent areas inside an opaque
			// island within a larger transparent region are not reported on their own.
			Mat hierarchy = new Mat();
			// findContours 参数：图片、轮廓容器、层次结构、检索模式、近似方法
			// RETR_EXTERNAL = 0, CHAIN_APPROX_SIMPLE = 2
			opencv_imgproc.findContours(
				transparentMask,
				contours,
				hierarchy,
				opencv_imgproc.RETR_EXTERNAL,        // 只检测外部轮廓
				opencv_imgproc.CHAIN_APPROX_SIMPLE   // 压缩水平、垂直和对角线段，只保留端点
			);

			logger.info("检测到 {} 个轮廓", contours.size());

			// 计算过滤阈值（基于图片尺寸）
			int minWidthThreshold = (int) (imageWidth * thresholdRatio);
			int minHeightThreshold = (int) (imageHeight * thresholdRatio);
			// 最大阈值：如果轮廓尺寸接近图片尺寸（90%以上），可能是边框，应该排除
			double maxThresholdRatio = 0.9;
			// Bounds are truncated; a 1000x800 image with ratio 0.1 gives minimum 100x80 and
			// maximum 900x720.
			int maxWidthThreshold = (int) (imageWidth * maxThresholdRatio);
			int maxHeightThreshold = (int) (imageHeight * maxThresholdRatio);
			logger.info("过滤阈值: 最小宽度={}, 最小高度={}, 最大宽度={}, 最大高度={}", 
				minWidthThreshold, minHeightThreshold, maxWidthThreshold, maxHeightThreshold);

			// 收集所有矩形信息（包括有效区域、忽略的小区域、以及可能是边框的区域）
			List<RectInfo> validRects = new ArrayList<>();
			List<RectInfo> ignoredRects = new ArrayList<>();
			List<RectInfo> borderRects = new ArrayList<>(); // 记录可能是边框的区域（用于统计）

			// 遍历所有轮廓，获取边界矩形
			for (int i = 0; i < contours.size(); i++) {
				Mat contour = contours.get(i);
				// The bounding rect is axis-aligned, so a non-rectangular region is reported by
				// its enclosing box and thresholds apply to that box.
				Rect boundingRect = opencv_imgproc.boundingRect(contour);

				// 检查尺寸是否满足要求
				int rectWidth = boundingRect.width();
				int rectHeight = boundingRect.height();

				// 检查是否太小
				boolean isTooSmall = rectWidth < minWidthThreshold || rectHeight < minHeightThreshold;

				// 检查是否接近图片边缘（可能是边框）
				boolean isNearEdge = (boundingRect.x() <= 0 || boundingRect.y() <= 0 
					|| boundingRect.x() + rectWidth >= imageWidth 
					|| boundingRect.y() + rectHeight >= imageHeight);

				// 判断是否是边框：不太小、接近图片大小（90%以上）且接近边缘
				boolean isLikelyBorder = !isTooSmall && (rectWidth >= maxWidthThreshold || rectHeight >= maxHeightThreshold) && isNearEdge;
				
				// A rect is a border only when it is not too small, spans at least 90% of the
				// width or height, and touches any edge; a large region that touches no edge stays
				// valid.
				logger.info("轮廓 {}: x={}, y={}, width={}, height={}, touchesEdge={}, isTooSmall={}, isBorder={}", 
					i, boundingRect.x(), boundingRect.y(), rectWidth, rectHeight, isNearEdge, isTooSmall, isLikelyBorder);
				
				// 应用过滤规则（优先级：边框 > 太小 > 有效）
				if (isLikelyBorder) {
					// 标记为可能是边框，用于统计
					RectInfo rectInfo = new RectInfo(
						boundingRect.x(),
						boundingRect.y(),
						rectWidth,
						rectHeight
					);
					borderRects.add(rectInfo);
					logger.debug("边框区域 {}: x={}, y={}, width={}, height={} (接近图片大小且紧贴边缘，已排除)", 
						i, boundingRect.x(), boundingRect.y(), rectWidth, rectHeight);
				} else if (isTooSmall) {
					// 记录到忽略列表
					RectInfo rectInfo = new RectInfo(
						boundingRect.x(),
						boundingRect.y(),
						rectWidth,
						rectHeight
					);
					ignoredRects.add(rectInfo);
					logger.debug("忽略区域 {}: x={}, y={}, width={}, height={} (小于阈值)", 
						i, boundingRect.x(), boundingRect.y(), rectWidth, rectHeight);
				} else {
					// 有效区域：尺寸满足要求
					RectInfo rectInfo = new RectInfo(
						boundingRect.x(),
						boundingRect.y(),
						rectWidth,
						rectHeight
					);
					validRects.add(rectInfo);
					logger.debug("有效区域 {}: x={}, y={}, width={}, height={}", 
						i, boundingRect.x(), boundingRect.y(), rectWidth, rectHeight);
				}
			}

			// 尝试使用连通域分析来分离独立的矩形区域
			// 如果只检测到一个大轮廓被判定为边框，可能是多个独立区域连在一起
			if (validRects.isEmpty() && borderRects.size() == 1 && contours.size() == 1) {
				// Splitting is tried only when exactly one contour was found and it was classed as
				// a border, as happens when separate holes all join a transparent frame.
				logger.info("检测到单个大轮廓被判定为边框，尝试使用连通域分析分割独立区域");
				List<RectInfo> separatedRects = detectSeparateRects(
					transparentMask, 
					imageWidth, 
					imageHeight, 
					minWidthThreshold, 
					minHeightThreshold, 
					maxWidthThreshold, 
					maxHeightThreshold
				);
				
				// An empty split result leaves the single border classification and the lists as
				// they were.
				if (!separatedRects.isEmpty()) {
					logger.info("连通域分析成功，分割出 {} 个独立矩形区域", separatedRects.size());
					// 清空之前的结果，使用分离后的矩形
					validRects.clear();
					borderRects.clear();
					validRects.addAll(separatedRects);
				}
			}

			if (validRects.isEmpty() && borderRects.size() == 1 && contours.size() == 1) {
				logger.info("检测到单个大轮廓被判定为边框，尝试使用连通域分析分割独立区域");
				List<RectInfo> separatedRects = detectSeparateRects(
					transparentMask, 
					imageWidth, 
					imageHeight, 
					minWidthThreshold, 
					minHeightThreshold, 
					maxWidthThreshold, 
					maxHeightThreshold
				);
				
				if (!separatedRects.isEmpty()) {
					logger.info("连通域分析成功，分割出 {} 个独立矩形区域", separatedRects.size());
					validRects.clear();
					borderRects.clear();
					validRects.addAll(separatedRects);
				}
			}

			if (validRects.isEmpty() && borderRects.size() == 1 && contours.size() == 1) {
				logger.info("检测到单个大轮廓被判定为边框，尝试使用连通域分析分割独立区域");
				List<RectInfo> separatedRects = detectSeparateRects(
					transparentMask, 
					imageWidth, 
					imageHeight, 
					minWidthThreshold, 
					minHeightThreshold, 
					maxWidthThreshold, 
					maxHeightThreshold
				);
				
				if (!separatedRects.isEmpty()) {
					logger.info("连通域分析成功，分割出 {} 个独立矩形区域", separatedRects.size());
					validRects.clear();
					borderRects.clear();
					validRects.addAll(separatedRects);
				}
			}

			if (validRects.isEmpty() && borderRects.size() == 1 && contours.size() == 1) {
				logger.info("检测到单个大轮廓被判定为边框，尝试使用连通域分析分割独立区域");
				List<RectInfo> separatedRects = detectSeparateRects(
					transparentMask, 
					imageWidth, 
					imageHeight, 
					minWidthThreshold, 
					minHeightThreshold, 
					maxWidthThreshold, 
					maxHeightThreshold
				);
				
				if (!separatedRects.isEmpty()) {
					logger.info("连通域分析成功，分割出 {} 个独立矩形区域", separatedRects.size());
					validRects.clear();
					borderRects.clear();
					validRects.addAll(separatedRects);
				}
			}

			if (validRects.isEmpty() && borderRects.size() == 1 && contours.size() == 1) {
				logger.info("检测到单个大轮廓被判定为边框，尝试使用连通域分析分割独立区域");
				List<RectInfo> separatedRects = detectSeparateRects(
					transparentMask, 
					imageWidth, 
					imageHeight, 
					minWidthThreshold, 
					minHeightThreshold, 
					maxWidthThreshold, 
					maxHeightThreshold
				);
				
				if (!separatedRects.isEmpty()) {
					logger.info("连通域分析成功，分割出 {} 个独立矩形区域", separatedRects.size());
					validRects.clear();
					borderRects.clear();
					validRects.addAll(separatedRects);
				}
			}

			if (validRects.isEmpty() && borderRects.size() == 1 && contours.size() == 1) {
				logger.info("检测到单个大轮廓被判定为边框，尝试使用连通域分析分割独立区域");
				List<RectInfo> separatedRects = detectSeparateRects(
					transparentMask, 
					imageWidth, 
					imageHeight, 
					minWidthThreshold, 
					minHeightThreshold, 
					maxWidthThreshold, 
					maxHeightThreshold
				);
				
				if (!separatedRects.isEmpty()) {
					logger.info("连通域分析成功，分割出 {} 个独立矩形区域", separatedRects.size());
					validRects.clear();
					borderRects.clear();
					validRects.addAll(separatedRects);
				}
			}

			if (validRects.isEmpty() && borderRects.size() == 1 && contours.size() == 1) {
				logger.info("检测到单个大轮廓被判定为边框，尝试使用连通域分析分割独立区域");
				List<RectInfo> separatedRects = detectSeparateRects(
					transparentMask, 
					imageWidth, 
					imageHeight, 
					minWidthThreshold, 
					minHeightThreshold, 
					maxWidthThreshold, 
					maxHeightThreshold
				);
				
				if (!separatedRects.isEmpty()) {
					logger.info("连通域分析成功，分割出 {} 个独立矩形区域", separatedRects.size());
					validRects.clear();
					borderRects.clear();
					validRects.addAll(separatedRects);
				}
			}

			if (validRects.isEmpty() && borderRects.size() == 1 && contours.size() == 1) {
				logger.info("检测到单个大轮廓被判定为边框，尝试使用连通域分析分割独立区域");
				List<RectInfo> separatedRects = detectSeparateRects(
					transparentMask, 
					imageWidth, 
					imageHeight, 
					minWidthThreshold, 
					minHeightThreshold, 
					maxWidthThreshold, 
					maxHeightThreshold
				);
				
				if (!separatedRects.isEmpty()) {
					logger.info("连通域分析成功，分割出 {} 个独立矩形区域", separatedRects.size());
					validRects.clear();
					borderRects.clear();
					validRects.addAll(separatedRects);
				}
			}

			// 设置结果
			result.setValidRects(validRects);
			// Border rects are not stored in the result; they only show up in the counts in the
			// message.
			result.setIgnoredRects(ignoredRects);

			int totalIgnored = ignoredRects.size() + borderRects.size();
			
			if (validRects.isEmpty()) {
				// This branch applies only when every contour was a border; a mix of small and
				// border regions gets the threshold message.
				if (!borderRects.isEmpty() && contours.size() == borderRects.size()) {
					// 所有轮廓都是边框，说明检测到的是图片边框，需要检测图片内部的透明区域
					result.setMessage("图片不满足条件：检测到的透明区域覆盖了整个图片（可能是图片边框），需要检测图片内部的透明区域");
				} else {
					result.setMessage(String.format(
						"图片不满足条件：检测到透明区域，但所有区域都小于阈值（宽度<%d像素或高度<%d像素）或接近图片大小",
						minWidthThreshold, minHeightThreshold
					));
				}
			} else {
				StringBuilder msg = new StringBuilder();
				msg.append(String.format("检测成功：发现 %d 个有效透明区域", validRects.size()));
				if (totalIgnored > 0) {
					// This count covers only small regions; border regions are appended separately
					// below.
					msg.append(String.format("（已忽略 %d 个小区域", ignoredRects.size()));
					if (!borderRects.isEmpty()) {
						msg.append(String.format(", %d 个边框区域", borderRects.size()));
					}
					msg.append("）");
				}
				result.setMessage(msg.toString());
			}

			logger.info("检测结果: 有效区域={}, 忽略小区域={}, 边框区域={}", validRects.size(), ignoredRects.size(), borderRects.size());

		} catch (Exception e) {
			// Any exception resets both flags to false, even if the alpha check already passed,
			// while width and height already set stay in the result.
			logger.error("检测透明区域时发生错误", e);
			result.setHasAlphaChannel(false);
			result.setHasTransparentRegion(false);
			result.setMessage("检测过程中发生错误：" + e.getMessage());
		}

		return result;
	}

	/**
	 * 使用字节数组方式读取图片，支持中文路径
	 * 
	 * @param imagePath 图片文件路径（可能包含中文）
	 * @return OpenCV Mat对象，如果读取失败返回null
	 */
	private Mat imreadWithChinesePath(String imagePath) {
		try {
			// 使用 File 对象来处理路径
			File file = new File(imagePath);
			// A missing file returns null rather than throwing, which the caller handles the same
			// way as a decode failure.
			if (!file.exists()) {
				logger.error("文件不存在: {}", imagePath);
				return null;
			}

			// 使用 Java IO 读取文件为字节数组
			try (FileInputStream fis = new FileInputStream(file)) {
				// The bytes are read in Java and decoded in memory, so the path never reaches
				// OpenCV's native file API; this is how non-ASCII paths are supported.
				byte[] fileBytes = new byte[(int) file.length()];
				int bytesRead = fis.read(fileBytes);
				if (bytesRead != fileBytes.length) {
					logger.warn("读取文件字节数不完整: {} / {}", bytesRead, fileBytes.length);
				}

				// 将字节数组转换为 Mat 对象
				// OpenCV 需要将字节数组写入到一个临时 Mat 中，然后使用 imdecode 解码
				// 先创建一个单通道的 Mat
				Mat byteMat = new Mat(fileBytes.length, 1, opencv_core.CV_8UC1);
				// 将字节数组数据复制到 Mat 的数据指针中
				byteMat.data().put(fileBytes);
				
				// 使用 imdecode 解码图片，IMREAD_UNCHANGED 支持包括Alpha通道在内的所有通道
				// imdecode 接受 Mat 作为输入
				Mat image = opencv_imgcodecs.imdecode(byteMat, opencv_imgcodecs.IMREAD_UNCHANGED);
				
				// On decode failure imdecode returns an empty Mat, so this can log 0x0; the caller
				// checks empty().
				logger.info("成功读取图片(支持中文路径): {}, 尺寸: {}x{}, 通道数: {}", 
					imagePath, image.cols(), image.rows(), image.channels());
				
				return image;
			}
		} catch (Exception e) {
			logger.error("读取图片失败(中文路径): {}", imagePath, e);
			return null;
		}
	}

	/**
	 * 使用连通域分析来分离独立的矩形区域
	 * 当一个大轮廓可能包含多个独立区域时使用
	 * 
	 * @param transparentMask 透明区域掩码
	 * @param imageWidth 图片宽度
	 * @param imageHeight 图片高度
	 * @param minWidthThreshold 最小宽度阈值
	 * @param minHeightThreshold 最小高度阈值
	 * @param maxWidthThreshold 最大宽度阈值
	 * @param maxHeightThreshold 最大高度阈值
	 * @return 分离后的有效矩形列表
	 */
	private List<RectInfo> detectSeparateRects(
		Mat transparentMask,
		int imageWidth,
		int imageHeight,
		int minWidthThreshold,
		int minHeightThreshold,
		int maxWidthThreshold,
		int maxHeightThreshold
	) {
		// Empty on error or when no component qualifies; the caller treats empty as keeping the
		// earlier classification.
		List<RectInfo> separatedRects = new ArrayList<>();
		
		try (PointerScope scope2 = new PointerScope()) {
			// 使用连通域分析
			Mat labels = new Mat();
			// Label 0 is the background, meaning the opaque pixels that are zero in the mask.
			int numLabels = opencv_imgproc.connectedComponents(transparentMask, labels);
			
			// numLabels包含背景标签0，所以实际连通域数量是numLabels-1
			logger.info("连通域分析结果：共 {} 个连通域（包含背景）", numLabels);
			
			// 遍历每个连通域（跳过背景标签0）
			for (int label = 1; label < numLabels; label++) {
				// 创建当前连通域的掩码
				// 将标签值转换为 Mat，用于 inRange
				Mat labelMat = new Mat();
				labelMat.create(1, 1, opencv_core.CV_8UC1);
				labelMat.data().put((byte)label);
				Mat lowerBound = labelMat;
				
				labelMat = new Mat();
				labelMat.create(1, 1, opencv_core.CV_8UC1);
				labelMat.data().put((byte)label);
				Mat upperBound = labelMat;
				
				Mat labelMask = new Mat();
				opencv_core.inRange(labels, lowerBound, upperBound, labelMask);
				
				// 查找当前连通域的轮廓
				MatVector labelContours = new MatVector();
				Mat labelHierarchy = new Mat();
				opencv_imgproc.findContours(
					labelMask,
					labelContours,
					labelHierarchy,
					opencv_imgproc.RETR_EXTERNAL,
					opencv_imgproc.CHAIN_APPROX_SIMPLE
				);
				
				// 处理当前连通域的轮廓
				for (int i = 0; i < labelContours.size(); i++) {
					Mat contour = labelContours.get(i);
					Rect boundingRect = opencv_imgproc.boundingRect(contour);
					
					int rectWidth = boundingRect.width();
					int rectHeight = boundingRect.height();
					
					// 检查是否接近图片边缘（可能是边框）
					boolean isNearEdge = (boundingRect.x() <= 0 || boundingRect.y() <= 0 
						|| boundingRect.x() + rectWidth >= imageWidth 
						|| boundingRect.y() + rectHeight >= imageHeight);
					
					// 判断是否是边框：接近图片大小且接近边缘
					boolean isLikelyBorder = (rectWidth >= maxWidthThreshold || rectHeight >= maxHeightThreshold) && isNearEdge;
					
					// Combined with the border check this keeps the same filter as the main loop;
					// size is not part of the border test here, but a rect must pass both checks
					// to be kept.
					boolean isTooSmall = rectWidth < minWidthThreshold || rectHeight < minHeightThreshold;
					
					if (!isLikelyBorder && !isTooSmall) {
						RectInfo rectInfo = new RectInfo(
							boundingRect.x(),
							boundingRect.y(),
							rectWidth,
							rectHeight
						);
						separatedRects.add(rectInfo);
						logger.info("连通域 {} 分割出有效矩形: x={}, y={}, width={}, height={}", 
							label, boundingRect.x(), boundingRect.y(), rectWidth, rectHeight);
					}
				}
			}
		} catch (Exception e) {
			logger.error("连通域分析失败", e);
		}
		
		return separatedRects;
	}
}
