/*
 * Runs EssexPDFConverter end to end on files made during the test: PDFs of blank 216 by 144 point
 * pages and plain white JPEGs. Results are written to a new output folder and checked by file
 * names, image sizes and a count of red pixels. One window is opened for the whole class. Each
 * test gets new input and output folders and starts with combining switched off, because the
 * checkbox lives on the shared controller and would otherwise carry over from one test to the
 * next.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EssexPDFConverterTest extends FxTestSupport {
	static MpcController controller;
	File in;
	File out;

	@BeforeAll
	static void startApp() throws Exception {
		setUpApp();
		controller = openWindow();
	}

	@BeforeEach
	void folders() throws Exception {
		in = newFolder();
		out = newFolder();
		runFx(() -> controller.jpgCombineCheckbox.setSelected(false));
	}

	File pdf(String name, int pages) throws Exception {
		File file = new File(in, name);
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				// 216 by 144 points is 3 by 2 inches at 72 points per inch. Rendered at 150 DPI,
				// each page becomes 450 by 300 pixels, the sizes asserted below.
				document.addPage(new PDPage(new PDRectangle(216, 144)));
			}
			document.save(file);
		}
		return file;
	}

	File jpg(String name, int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, width, height);
		graphics.dispose();
		File file = new File(in, name);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	EssexPDFConverter convert(boolean toPdf, boolean isActivated, File... files) throws Exception {
		List<String> paths = new ArrayList<>();
		for (File file : files) {
			paths.add(file.getPath());
		}
		// The converter is built on the FX thread because it is handed the controller. convert
		// itself then runs on the test thread.
		EssexPDFConverter converter = onFx(() -> new EssexPDFConverter(out.getPath(), paths, controller, isActivated));
		converter.convert(toPdf);
		return converter;
	}

	List<String> outputNames() {
		String[] names = out.list();
		// File.list returns names in no fixed order, so they are sorted before they are compared.
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	// the demo's mark is red on these white pages
	static int redPixels(BufferedImage image) {
		int count = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				Color color = new Color(image.getRGB(x, y));
				// A pixel counts as red when red is above 200 and both green and blue are below
				// 180. A white pixel has 255 on every channel, so it fails the green and blue
				// tests.
				if (color.getRed() > 200 && color.getGreen() < 180 && color.getBlue() < 180) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	void everyPageOfAPdfBecomesAJpg() throws Exception {
		convert(false, true, pdf("report.pdf", 3));

		assertEquals(List.of("report-1.jpg", "report-2.jpg", "report-3.jpg"), outputNames());
		BufferedImage page = ImageIO.read(new File(out, "report-2.jpg"));
		// The delta of 1 allows for rounding of the rendered width. Zero red pixels means an
		// activated run adds no mark.
		assertEquals(450, page.getWidth(), 1);	// 3 inches at 150 DPI
		assertEquals(0, redPixels(page));
		// The bar and label are checked by polling on the FX thread, which leaves time for updates
		// queued there to arrive. A single input file gives "file 1 of 1".
		assertTrue(waitFor(() -> controller.progressBar.getProgress() == 1.0
				&& controller.progressBarLabel.getText().equals("Converting file 1 of 1")));
	}

	@Test
	void combineStacksAllPagesIntoOneJpg() throws Exception {
		runFx(() -> controller.jpgCombineCheckbox.setSelected(true));
		convert(false, true, pdf("report.pdf", 3));

		assertEquals(List.of("report.jpg"), outputNames());
		BufferedImage stacked = ImageIO.read(new File(out, "report.jpg"));
		assertEquals(450, stacked.getWidth(), 1);
		// Three 300-pixel pages stacked make 900 pixels in height, with a delta of 3: one pixel of
		// rounding per page.
		assertEquals(3 * 300, stacked.getHeight(), 3);
	}

	@Test
	void aJpgBecomesAOnePagePdfOfItsSize() throws Exception {
		convert(true, true, jpg("photo.jpg", 120, 80));

		assertEquals(List.of("photo.pdf"), outputNames());
		try (PDDocument document = Loader.loadPDF(new File(out, "photo.pdf"))) {
			assertEquals(1, document.getNumberOfPages());
			PDRectangle size = document.getPage(0).getMediaBox();
			// The 120 by 80 pixel image gives a page of 120 by 80 points, one point per pixel.
			assertEquals(120, size.getWidth());
			assertEquals(80, size.getHeight());
		}
	}

	@Test
	void demoConvertsTwoFilesAndMarksThemSample() throws Exception {
		// Without activation, only the first two of the three files are converted, and each page
		// carries a red mark of more than 500 pixels.
		convert(false, false, pdf("a.pdf", 1), pdf("b.pdf", 1), pdf("c.pdf", 1));

		assertEquals(List.of("a-1.jpg", "b-1.jpg"), outputNames());
		assertTrue(redPixels(ImageIO.read(new File(out, "a-1.jpg"))) > 500);

		// A new output folder keeps the PDF check apart from the JPGs just written.
		out = newFolder();
		convert(true, false, jpg("photo.jpg", 300, 200));
		try (PDDocument document = Loader.loadPDF(new File(out, "photo.pdf"))) {
			assertTrue(redPixels(new PDFRenderer(document).renderImage(0)) > 500);
		}
	}

	@Test
	void aBrokenFileIsReportedAndTheOthersConvert() throws Exception {
		File broken = new File(in, "broken.pdf");
		Files.writeString(broken.toPath(), "not a pdf");

		// The broken file sits between two good ones. Its path is recorded, and the file after it
		// is still converted.
		EssexPDFConverter converter = convert(false, true, pdf("a.pdf", 1), broken, pdf("b.pdf", 1));

		assertEquals(List.of(broken.getPath()), converter.broken);
		assertEquals(List.of("a-1.jpg", "b-1.jpg"), outputNames());
	}

	@Test
	void aCancelledRunStopsBeforeTheNextFile() throws Exception {
		List<String> files = List.of(jpg("first.jpg", 50, 50).getPath(), jpg("second.jpg", 50, 50).getPath());
		EssexPDFConverter converter = onFx(() -> new EssexPDFConverter(out.getPath(), files, controller, true));
		// With the interrupt flag set before convert, the run sees a cancel before its first file,
		// so no output is written.
		Thread.currentThread().interrupt();	// as Task.cancel() does to the worker
		try {
			converter.convert(true);
		} finally {
			// Thread.interrupted clears the flag so it cannot disturb later tests that run on this
			// thread.
			Thread.interrupted();
		}
		assertEquals(List.of(), outputNames());
	}
}
