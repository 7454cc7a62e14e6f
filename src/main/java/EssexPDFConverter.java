/*
 * Converts a list of files in one direction per run: PDFs are rendered at 150 DPI into JPGs, or
 * JPGs are wrapped into one-page PDFs, all written into one output folder. convert drives the
 * loop, hands each file to pdfToJpg or jpgToPdf, records any file that throws in broken, and posts
 * progress to the controller's bar through showProgress. Quality and the combine choice are copied
 * from the controller at construction, so later changes to those controls do not reach a running
 * conversion. Without activation only the first two files are converted, and every output image
 * carries a half-transparent mark drawn by markSample.
 */
import com.syrevio.core.EssexApp;
import com.syrevio.core.EssexLanguageBroker;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/** Converts PDF files to JPG images and JPG images to PDF files */
public class EssexPDFConverter {
	public static final int TO_JPG = 1;
	public static final int TO_PDF = 2;
	
	// without a license: files converted a run, and the mark on the output
	public static final int DEMO_MAX_FILES = 2;
	public static final String DEMO_MARK = "SAMPLE";
	
	// resolution of the rendered pages
	public static final float RENDER_DPI = 150;
	
	// full paths of the files that could not be converted
	public List<String> broken = new ArrayList<String>();
	
	private Logger logger = EssexApp.logger;
	private String outputPath;
	private List<String> files;
	private MpcController controller;
	private boolean isActivated;
	private float quality;
	private boolean combinePages;
	
	public EssexPDFConverter(String outputPath, List<String> files, MpcController controller, boolean isActivated) {
		this.outputPath = outputPath;
		this.files = files;
		this.controller = controller;
		this.isActivated = isActivated;
		// read the controls here: the constructor runs on the FX thread
		this.quality = (float) (controller.imageQuality.getValue() / 100);
		this.combinePages = controller.jpgCombineCheckbox.isSelected();
	}
	
	/** Converts the files into the output folder; stops when the thread is interrupted
	 * @param toPdf true: JPG to PDF, false: PDF to JPG */
	public void convert(boolean toPdf) {
		List<String> toConvert = files;
		// With five files and no activation, only the first two are converted, and progress counts
		// out of two rather than five.
		if (!isActivated && files.size() > DEMO_MAX_FILES) {
			logger.debug("Not activated: converting the first " + DEMO_MAX_FILES + " files of " + files.size());
			toConvert = files.subList(0, DEMO_MAX_FILES);
		}
		
		// Interruption is checked before each file, and pdfToJpg also checks it between pages, so
		// a stop takes effect within one page.
		for (int i = 0; i < toConvert.size() && !Thread.currentThread().isInterrupted(); i++) {
			File file = new File(toConvert.get(i));
			try {
				if (toPdf) {
					jpgToPdf(file);
				}
				else {
					pdfToJpg(file, i + 1, toConvert.size());
				}
			}
			catch (IOException | RuntimeException e) {
				logger.error("Can't convert " + file.getPath() + ": " + EssexApp.getStackTrace(e));
				broken.add(file.getPath());
			}
			showProgress(i + 1, toConvert.size(), 1);
		}
	}
	
	// every page becomes a JPG, or all pages one JPG stacked top to bottom
	private void pdfToJpg(File file, int fileNumber, int total) throws IOException {
		String name = FilenameUtils.getBaseName(file.getName());
		try (PDDocument document = Loader.loadPDF(file)) {
			PDFRenderer renderer = new PDFRenderer(document);
			int pages = document.getNumberOfPages();
			List<BufferedImage> images = new ArrayList<BufferedImage>();
			
			// A PDF with zero pages skips this loop entirely, so no progress is posted and no
			// image is written for it.
			for (int page = 0; page < pages && !Thread.currentThread().isInterrupted(); page++) {
				BufferedImage image = renderer.renderImageWithDPI(page, RENDER_DPI, ImageType.RGB);
				if (combinePages) {
					images.add(image);
				}
				else {
					writeJpg(image, new File(outputPath, name + "-" + (page + 1) + ".jpg"));
				}
				// Advances the bar within the file: file 2 of 4 at page 3 of 6 gives (2 - 1 + 0.5)
				// / 4 = 0.375.
				showProgress(fileNumber, total, (page + 1.0) / pages);
			}
			
			// If the loop was interrupted, the pages rendered so far are still stacked and written
			// as the combined image.
			if (combinePages && !images.isEmpty()) {
				writeJpg(stackImages(images), new File(outputPath, name + ".jpg"));
			}
		}
	}
	
	// the JPG becomes a one-page PDF of the image's size
	private void jpgToPdf(File file) throws IOException {
		try (PDDocument document = new PDDocument()) {
			PDImageXObject image;
			// Activated runs embed the file's own data, while demo runs decode, mark and re-encode
			// the image at the chosen quality.
			if (isActivated) {
				image = PDImageXObject.createFromFileByContent(file, document);	// keeps the original data
			}
			else {
				BufferedImage marked = ImageIO.read(file);
				// ImageIO.read returns null when no installed reader accepts the file, so that
				// case is turned into an IOException that convert reports as broken.
				if (marked == null) {
					throw new IOException("Not a readable image: " + file.getPath());
				}
				image = JPEGFactory.createFromImage(document, markSample(marked), quality);
			}
			
			// The page is sized in points equal to the image's pixel size, so drawing the image at
			// 0,0 with its default size fills the page exactly.
			PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
			document.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(document, page)) {
				content.drawImage(image, 0, 0);
			}
			document.save(new File(outputPath, FilenameUtils.getBaseName(file.getName()) + ".pdf"));
		}
	}
	
	/**
	 * Pages are stacked top to bottom and left-aligned on a white background: pages of 600x800 and
	 * 500x700 give a 600x1500 image, with the second page drawn at top 800 and a white strip to
	 * its right.
	 */
	private BufferedImage stackImages(List<BufferedImage> images) {
		int width = 0;
		int height = 0;
		for (BufferedImage image : images) {
			width = Math.max(width, image.getWidth());
			height += image.getHeight();
		}
		
		BufferedImage stacked = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = stacked.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, width, height);
		int top = 0;
		for (BufferedImage image : images) {
			graphics.drawImage(image, 0, top, null);
			top += image.getHeight();
		}
		graphics.dispose();
		return stacked;
	}
	
	/**
	 * The mark is drawn onto the passed image itself, so a combined image gets one mark centred on
	 * the whole stack.
	 */
	private void writeJpg(BufferedImage image, File output) throws IOException {
		if (!isActivated) {
			markSample(image);
		}
		
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// Explicit mode is needed for setCompressionQuality to be accepted at all.
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality);
		try (ImageOutputStream stream = ImageIO.createImageOutputStream(output)) {
			writer.setOutput(stream);
			writer.write(null, new IIOImage(image, null, null), param);
		}
		finally {
			// The writer is disposed in finally, so it is released even when the write fails.
			writer.dispose();
		}
	}
	
	// draws the demo's mark across the middle of the image
	private BufferedImage markSample(BufferedImage image) {
		Graphics2D graphics = image.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		graphics.setColor(Color.RED);
		// The font scales with the width and never drops below 12: a 1275-pixel-wide page, which
		// is 8.5 inches at 150 DPI, gets size 255.
		graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, image.getWidth() / 5)));
		FontMetrics metrics = graphics.getFontMetrics();
		int x = (image.getWidth() - metrics.stringWidth(DEMO_MARK)) / 2;
		// Places the baseline so that the span from ascent to descent is centred vertically.
		int y = (image.getHeight() + metrics.getAscent() - metrics.getDescent()) / 2;
		graphics.drawString(DEMO_MARK, x, y);
		graphics.dispose();
		return image;
	}
	
	/**
	 * The text and the fraction are computed on the calling thread, and only the control updates
	 * are posted through Platform.runLater, because JavaFX controls must be changed on the FX
	 * thread.
	 */
	private void showProgress(int fileNumber, int total, double fileDone) {
		double progress = (fileNumber - 1 + fileDone) / total;
		String text = EssexLanguageBroker.getText("txt.convertProgress", "Converting file {0} of {1}", fileNumber, total);
		Platform.runLater(() -> {
			controller.progressBar.setProgress(progress);
			controller.progressBarLabel.setText(text);
		});
	}
}
