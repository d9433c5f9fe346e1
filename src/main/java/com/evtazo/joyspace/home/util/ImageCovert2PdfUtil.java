/*
 * Builds PDFs from image files with OpenPDF (com.lowagie). toPdf makes one page per image in list
 * order, sizes each page to 20% of the image's pixel dimensions, and inserts blank pages where
 * certain cover pages are absent; convertImgToPdf places one image on a page of a size the caller
 * gives. Both create the output directory if needed and log I/O and document exceptions instead of
 * throwing them, so callers get no failure signal. Page names come from getFileFromPath, which
 * takes the file name between the last backslash and the last dot.
 */
package com.evtazo.joyspace.home.util;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageCovert2PdfUtil {
	private static final Logger log = LoggerFactory.getLogger(ImageCovert2PdfUtil.class);

	/**
	 * Two passes over imagePaths: the first records which of "封面", "封二" and "封三" occur and the
	 * last name that is not "封底", and the second renders pages and uses those facts to place blank
	 * pages. Example: [封面.png, 1.png, 2.png, 封底.png] yields 封面, blank, 1, 2, blank, 封底.
	 */
	public static void toPdf(List<String> imagePaths,String pdfPath)
	{
	    try {
	        // 确保目录存在
	        File pdfFile = new File(pdfPath);
	        File parentDir = pdfFile.getParentFile();
	        if (parentDir != null && !parentDir.exists()) {
	            boolean created = parentDir.mkdirs();
	            if (!created) {
	                log.error("创建 PDF 目录失败: {}", parentDir.getAbsolutePath());
	                throw new IOException("创建 PDF 目录失败: " + parentDir.getAbsolutePath());
	            }
	            log.info("创建 PDF 目录成功: {}", parentDir.getAbsolutePath());
	        }

	        try ( //创建文件输出流
	              FileOutputStream fos = new FileOutputStream(pdfPath);)  {
	        	int marginPx = 0;   //页边距
	        	// The page size starts as null; addImgToDocument sets it for each image before
	        	// that image's page is started.
	        	Document doc = new Document(null, marginPx, marginPx, marginPx, marginPx);
	        	boolean hasCover1 = false,hasCover2 = false,hasCover3 = false;
	        	// Holds the last name that is not "封底"; the second blank page follows every
	        	// rendered page with this name.
	        	String lastPageNName = "";
                for (String fileName : imagePaths) {
                    String pageName = getFileFromPath(fileName);
                    if(pageName.equals("封面"))
                    	hasCover1 = true;
                    if(pageName.equals("封二"))
                    	hasCover2 = true;
                    if(pageName.equals("封三"))
                    	hasCover3 = true;
                    if(!pageName.equals("封底"))
                    	lastPageNName = pageName;
                }
	        	// The writer is bound to the document before the first open in addImgToDocument,
	        	// which is what makes page content reach fos.
	        	PdfWriter writer = PdfWriter.getInstance(doc, fos);
	        	
	            for (String fileName : imagePaths) {
	                File file1 = new File(fileName);
                    // Paths that are not existing files are skipped here, but their names were
                    // already counted in the first pass, so they still affect where blank pages
                    // go.
                    if(file1.isFile()){
                        addImgToDocument(file1,doc,marginPx);
                    	String pageName = getFileFromPath(fileName);
                        // Matching is exact: a page named "封面-封底" does not count as "封面".
                        if(pageName.equals("封面") && !hasCover2){
                            addBlandPageToDocument(writer, doc);    //封二为空页
						}
						if(lastPageNName.equals(pageName) && hasCover1 && !hasCover3){
                            addBlandPageToDocument(writer, doc);	//封三为空页
						}
                    }
	            }
                // Closing the document writes the PDF structure to fos before the
                // try-with-resources closes the stream.
                doc.close();
	        }
	    } catch (IOException e1) {
	        // Exceptions are logged, not rethrown; a PDF file opened before the failure may remain
	        // partly written.
	        log.error("ImageCovert2PdfUtil toPdf IOException", e1);
	    } catch (BadElementException e1) {
	        log.error("ImageCovert2PdfUtil toPdf BadElementException", e1);
	    } catch (DocumentException e) {
	        log.error("ImageCovert2PdfUtil toPdf DocumentException", e);
	    }

	}

	/**
	 * 添加图片
	 * @param file
	 * @param doc
	 * @param marginPx
	 * @throws IOException
	 * @throws DocumentException
	 */
	private static void addImgToDocument(File file, Document doc,int marginPx) throws IOException, DocumentException {
	    BufferedImage img = null;
	    // Each image is shown at 20%: a 2000x1500 pixel image gives a 400x300 point page, and
	    // scalePercent(20) makes the image match that page.
	    float scale = 0.2F;
	    Image image = null;
	    // The suffix test is case-sensitive, so "a.PNG" adds no page and raises no error.
	    if (file.getName().endsWith(".png") || file.getName().endsWith(".jpg") || file.getName().endsWith(".gif") || file.getName().endsWith(".jpeg") || file.getName().endsWith(".tif")) {
	        log.debug("Processing file: {}", file.getName());
	        img = ImageIO.read(file);
	        // The size is set before open and newPage, so the page started next takes this image's
	        // size.
	        doc.setPageSize(new Rectangle(((float)img.getWidth() * scale) + marginPx*2,((float)img.getHeight() * scale + marginPx*2)));
        	image = Image.getInstance(file.getAbsolutePath());
	        // 0.2F times 100 becomes the integer 20, the same ratio used for the page size.
	        int percent = new Float(scale * 100).intValue();
	        image.setAlignment(Image.ALIGN_CENTER);
	        // marginPx is 0 from toPdf, so the image is anchored at the page's bottom-left corner.
	        image.setAbsolutePosition(marginPx*2,marginPx*2);
	        image.scalePercent(percent);
	        doc.open();
	        doc.newPage();
	        doc.add(image);
	        // The trailing newPage ends this image's page, so the next image or blank page starts
	        // on a new one.
	        doc.newPage();
	    }
	}

	/**
	 * 添加指定页面为空页
	 * @param writer,doc
	 * @throws IOException
	 * @throws DocumentException
	 */
	private static void addBlandPageToDocument(PdfWriter writer, Document doc) throws IOException, DocumentException {
		// A blank page keeps the page size left by the preceding image; setPageEmpty(false) makes
		// the writer keep the otherwise empty page instead of dropping it at the next newPage.
		doc.open();
		doc.newPage();
		writer.setPageEmpty(false);
		doc.newPage();
	}


	/**
	 * 从文件路径中获取文件名
	 * @param pathStr
	 * @return
	 */
	private static String getFileFromPath(String pathStr){
		String fileName = "";
		if(pathStr != null && pathStr.length() > 0)
		{
			// For "dir\封面.png" this gives "封面"; a path without backslashes keeps everything before
			// the last dot.
			fileName = pathStr.substring(pathStr.lastIndexOf("\\") + 1, pathStr.lastIndexOf("."));
		}
		return fileName;
	}
	
	/**
	 * 将图片文件转成PDF
	 */
	public static void convertImgToPdf(String imgFilePath,String outPdfFilePath,float pageSizeWidth,float PageSizeHeight)
    {
        // Unlike toPdf, the page size comes from the caller and the image is always drawn at 20%
        // from the origin, so a large image may extend beyond the page.
        try {
            // 确保目录存在
            File pdfFile = new File(outPdfFilePath);
            File parentDir = pdfFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                boolean created = parentDir.mkdirs();
                if (!created) {
                    log.error("创建 PDF 目录失败: {}", parentDir.getAbsolutePath());
                    throw new IOException("创建 PDF 目录失败: " + parentDir.getAbsolutePath());
                }
                log.info("创建 PDF 目录成功: {}", parentDir.getAbsolutePath());
            }

            BufferedImage img = null;
            Image image = null;
            File file = new File(imgFilePath);
            if (file.getName().endsWith(".png") || file.getName().endsWith(".jpg") || file.getName().endsWith(".gif") || file.getName().endsWith(".jpeg") || file.getName().endsWith(".tif")) {
                int marginPx = 0;
                // Page of the given size with the 20% image anchored at the bottom-left. Other
                // extensions produce no PDF at all.
                Document doc = new Document(new Rectangle(pageSizeWidth, PageSizeHeight));
                try(FileOutputStream fos = new FileOutputStream(outPdfFilePath);)
                {
                    // Binding the writer before doc.open lets the page content reach fos.
                    PdfWriter.getInstance(doc, fos);
                    img = ImageIO.read(file);
                    image = Image.getInstance(file.getAbsolutePath());
                    doc.open();
                    int percent = 20;
                    image.setAlignment(Image.ALIGN_CENTER);//参数设置为居中
                    //setAbsolutePosition()方法是设置图片的位置的
                    image.setAbsolutePosition(0, 0);
                    image.scalePercent(percent);
                    doc.add(image);
                    // Closing the document finishes the PDF before the try-with-resources closes
                    // fos.
                    doc.close();
                }
            }
        } catch (IOException e1) {
            log.error("convertImgToPdf IOException", e1);
        } catch (BadElementException e1) {
            log.error("convertImgToPdf BadElementException", e1);
        } catch (DocumentException e) {
            log.error("convertImgToPdf DocumentException", e);
        }

    }
	
	/**
	 * Builds a list of spread images in one directory, renders them with toPdf into a file in the
	 * same directory, and logs each derived page name.
	 */
	public static void main22(String[] args) {
		long time1 = System.currentTimeMillis();
		String dir = "F:\\JoySpaceHomeWorkingDir\\customizedProduct\\55040\\151705_精灵物语(24x28)\\";
        String[] dirArr = new String[]
                {
                    dir+"封面-封底.png", 
                    dir+"1页-2页.png",
                    dir+"3页-4页.png", 
                    dir+"5页-6页.png", 
                    dir+"7页-8页.png", 
                    dir+"9页-10页.png", 
                    dir+"11页-12页.png",
                    dir+"13页-14页.png", 
                    dir+"15页-16页.png", 
                    dir+"17页-18页.png", 
                    dir+"19页-20页.png", 
                    dir+"21页-22页.png"
                };
        List<String> dirArrList = new ArrayList<>(Arrays.asList(dirArr));
        
        toPdf(dirArrList,dir + "hebingArr.pdf");
        
		long time2 = System.currentTimeMillis();
		int time = (int) ((time2 - time1) / 1000);
		
		for(String file:dirArr)
		{
			log.debug("Processed file: {}", getFileFromPath(file));
		}
	}
}
