/*
 * Drives the main window through its controls on the FX thread: choosing the conversion type,
 * adding, removing and reordering files, the activation and about dialogs, and switching the
 * language. Each test gets a new data folder and a new window, which is closed afterwards, so
 * saved settings start out empty. Some tests open a second window, either to see which settings
 * carry over or to check that two windows keep their lists apart.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrevio.core.EssexApp;
import com.syrevio.core.EssexLanguageBroker;
import com.syrevio.core.EssexLicense;
import com.syrevio.core.EssexListCell;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MpcWindowTest extends FxTestSupport {
	MpcController controller;
	Scene scene;

	@BeforeEach
	void start() throws Exception {
		setUpApp();
		controller = openWindow();
		scene = controller.filesList.getScene();
	}

	@AfterEach
	void close() throws Exception {
		runFx(() -> scene.getWindow().hide());
	}

	static void choose(MpcController window, EssexChoiceBoxItem type) throws Exception {
		// Selecting through the selection model changes the box's value the way a user's choice
		// would, so the controller reacts to it.
		runFx(() -> ((ChoiceBox<Object>) window.filesList.getScene().lookup("#convertTypeBox")).getSelectionModel().select(type));
	}

	Node node(String id) {
		return scene.lookup("#" + id);
	}

	/**
	 * Joins the dialog's top label with every node styled ".label" in its centre box, one per
	 * line, so tests can match the dialog's text by its first lines.
	 */
	String dialogText() throws Exception {
		return onFx(() -> {
			StringBuilder text = new StringBuilder(controller.dialogs.getLabelTop().getText());
			for (Node node : controller.dialogs.getCenterVbox().lookupAll(".label")) {
				text.append('\n').append(((Label) node).getText());
			}
			return text.toString();
		});
	}

	@Test
	void choosingTheTypeSetsExtensionsQualityControlsAndSetting() throws Exception {
		// PDF to JPG accepts only pdf files, shows the quality and combine controls, saves "jpg"
		// as the type and takes the empty first entry out of the box.
		choose(controller, controller.choiceToJpg);
		assertArrayEquals(new String[]{"pdf"}, controller.filesList.allowedExtensions);
		assertTrue(controller.imageQuality.isVisible() && controller.jpgCombineCheckbox.isVisible());
		assertEquals("jpg", EssexApp.settings.get(controller.convertTypeProp));
		assertFalse(((ChoiceBox<?>) node("convertTypeBox")).getItems().contains(controller.choiceFirstElem));

		// JPG to PDF accepts jpg and jpeg, hides both controls and saves "pdf".
		choose(controller, controller.choiceToPdf);
		assertArrayEquals(new String[]{"jpg", "jpeg"}, controller.filesList.allowedExtensions);
		assertFalse(controller.imageQuality.isVisible() || controller.jpgCombineCheckbox.isVisible());
		assertEquals("pdf", EssexApp.settings.get(controller.convertTypeProp));
	}

	@Test
	void addedFilesEnableConvertAndComeBackInANewWindow() throws Exception {
		File[] files = newFiles("a.jpg", "b.jpg");
		choose(controller, controller.choiceToPdf);
		assertTrue(node("convertBtn").isDisabled());

		// as handleAddFile hands on the chooser's files
		runFx(() -> {
			// files[0] is added twice, yet the list ends with two items, so a duplicate path is
			// ignored.
			for (File file : new File[]{files[0], files[1], files[0]}) {
				controller.filesList.addFileToList(file);
			}
		});
		assertEquals(2, controller.filesList.getItems().size());
		assertFalse(node("convertBtn").isDisabled());
		// The list is saved under the JPG files setting. The folder of the added files is
		// remembered as the place the chooser opens next.
		assertEquals(2, EssexApp.settings.getArray(controller.jpgFilesProp).length());
		assertEquals(files[0].getParent(), EssexApp.settings.get(controller.filesList.defaultChooseProp));

		// A second window built from the same settings comes back as JPG to PDF, with the same
		// files in the same order.
		MpcController restored = openWindow();
		assertTrue(restored.isToPDF());
		assertEquals(controller.filesListToStringList(), restored.filesListToStringList());
		runFx(() -> restored.filesList.getScene().getWindow().hide());
	}

	@Test
	void removeTheSelectedFileAndClearTheList() throws Exception {
		File[] files = newFiles("x.pdf", "y.pdf");
		choose(controller, controller.choiceToJpg);
		runFx(() -> {
			controller.filesList.addFileToList(files[0]);
			controller.filesList.addFileToList(files[1]);
			controller.filesList.getSelectionModel().select(0);
			// The removal button's click handler is called directly with a null event. It removes
			// the selected first row and saves the one row left.
			node("removeItemBtn").getOnMouseClicked().handle(null);
		});
		assertEquals(List.of(files[1].getPath()), controller.filesListToStringList());
		assertEquals(1, EssexApp.settings.getArray(controller.pdfFilesProp).length());

		// Clearing empties the list, resets the box to its first entry, shows the first-step
		// image, disables Convert, and removes the saved type and both saved file lists.
		runFx(() -> ((Button) node("clearTableBtn")).fire());
		assertTrue(controller.filesList.getItems().isEmpty());
		assertEquals(controller.choiceFirstElem, ((ChoiceBox<?>) node("convertTypeBox")).getValue());
		assertTrue(node("stepFirstImg").isVisible() && node("convertBtn").isDisabled());
		assertNull(EssexApp.settings.get(controller.convertTypeProp));
		assertEquals(0, EssexApp.settings.getArray(controller.pdfFilesProp).length());
		assertEquals(0, EssexApp.settings.getArray(controller.jpgFilesProp).length());
	}

	@Test
	void aDraggedRowMovesInItsOwnListWhenAnotherWindowIsOpen() throws Exception {
		File[] files = newFiles("a.pdf", "b.pdf", "c.pdf");
		choose(controller, controller.choiceToJpg);
		runFx(() -> {
			for (File file : files) {
				controller.filesList.addFileToList(file);
			}
		});
		// The drop below must still act on this controller's list, not on the list that was made
		// last.
		MpcController other = openWindow();	// its list is made after this window's

		// drag the last row onto the first, as the cells' own handlers take it
		assertTrue(waitFor(() -> controller.filesList.lookupAll(".list-cell").stream()
				.anyMatch(cell -> ((EssexListCell) cell).getIndex() == 0)));
		runFx(() -> {
			controller.filesList.getSelectionModel().clearAndSelect(2);
			// selectedIndexes is a static field shared by every cell of every list, so the dragged
			// selection is put there by hand before the drop.
			EssexListCell.selectedIndexes = controller.filesList.getSelectionModel().getSelectedIndices();
			EssexListCell target = (EssexListCell) controller.filesList.lookupAll(".list-cell").stream()
					.filter(cell -> ((EssexListCell) cell).getIndex() == 0).findFirst().get();
			// The event names this list as the gesture source and uses TransferMode.LINK. Dropping
			// on the row-0 cell moves selected row 2 above it.
			target.getOnDragDropped().handle(new DragEvent(DragEvent.DRAG_DROPPED, null, 5, 5, 5, 5, TransferMode.LINK,
					controller.filesList, target, null));
		});
		// Dropping c onto a's row gives c, a, b. The settings are saved in the same order, and the
		// selection is cleared.
		List<String> reordered = List.of(files[2].getPath(), files[0].getPath(), files[1].getPath());
		assertEquals(reordered, controller.filesListToStringList());
		assertEquals(reordered, EssexApp.settings.getArray(controller.pdfFilesProp).toList());
		assertTrue(controller.filesList.getSelectionModel().isEmpty());
		runFx(() -> other.filesList.getScene().getWindow().hide());
	}

	@Test
	void activateWithAnEmptyKeyChangesNothing() throws Exception {
		runFx(() -> menuItem(scene, "activateMenu").fire());
		assertEquals("Product Registration", dialogText().split("\n")[0]);

		// OK with an empty key leaves the registration dialog open with its prompt, and nothing is
		// saved or activated.
		runFx(() -> controller.dialogs.getButtonOk().getOnMouseClicked().handle(null));
		assertTrue(controller.dialogs.dialogPane.isVisible());
		assertTrue(dialogText().startsWith("Product Registration\nEnter license key"));
		assertNull(EssexApp.settings.get("license"));
		assertFalse(EssexLicense.getInstance().isActivated());
	}

	@Test
	void aboutDialogShowsTheVersion() throws Exception {
		runFx(() -> menuItem(scene, "aboutMenu").fire());
		assertTrue(controller.dialogs.dialogPane.isVisible());
		assertTrue(dialogText().startsWith("Multi PDF Converter\nVersion 1.0.0"));

		// OK closes the about dialog.
		runFx(() -> controller.dialogs.getButtonOk().getOnMouseClicked().handle(null));
		assertFalse(controller.dialogs.dialogPane.isVisible());
	}

	@Test
	void switchLanguageSetsNodeAndMenuTexts() throws Exception {
		// The bundle's keys are "id." plus a node id and "menu." plus a menu item id, matching the
		// two checks below.
		String bundle = "id.convertBtn=Umwandeln\nmenu.aboutMenu=\u00dcber\n";
		MenuItem about = menuItem(scene, "aboutMenu");
		try {
			// Menu items are not nodes of the scene, so they are handed over in a list of their
			// own.
			runFx(() -> EssexLanguageBroker.switchLanguage("de", new ByteArrayInputStream(bundle.getBytes(StandardCharsets.UTF_8)),
					scene, new ArrayList<>(List.of(about))));
			assertEquals("Umwandeln", ((Button) node("convertBtn")).getText());
			assertEquals("\u00dcber", about.getText());
		} finally {
			// currentBundle is static, so it is reset even when an assertion fails, which keeps
			// the German texts out of later tests.
			EssexLanguageBroker.currentBundle = null;
		}
	}
}
