/*
 * Tests the licence client against the local server that FxTestSupport starts. That server answers
 * every key as invalid and reports 1.0.0 as the latest version, the same as the app's own. Each
 * test sets the app up again in a new data folder and opens a new window.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrevio.core.EssexApp;
import com.syrevio.core.EssexLicense;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The licence client against stubs/LicenseServer.java, which refuses every key */
class LicenseServerTest extends FxTestSupport {
	MpcController controller;
	EssexLicense license = EssexLicense.getInstance();

	@BeforeEach
	void start() throws Exception {
		setUpApp();
		controller = openWindow();
	}

	/**
	 * True when a Labeled node placed directly in the dialog's centre box shows exactly this text.
	 */
	boolean dialogShows(String text) {
		for (Node node : controller.dialogs.getCenterVbox().getChildren()) {
			if (node instanceof Labeled && ((Labeled) node).getText().equals(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	void aKeyIsRefusedAndTryAgainOffered() throws Exception {
		assertEquals("invalid", license.getKeyStatus("ABCD-1234-EFGH"));

		runFx(() -> {
			menuItem(controller.filesList.getScene(), "activateMenu").fire();
			controller.dialogs.licenseTextField.setText("ABCD-1234-EFGH");
			// The OK click is simulated by calling the button's click handler with a null event. A
			// refused key turns the button into "Try Again" and leaves no "license" setting saved.
			controller.dialogs.getButtonOk().getOnMouseClicked().handle(null);
		});
		assertTrue(dialogShows("Sorry, you have entered an invalid license key."));
		assertEquals("Try Again", onFx(() -> controller.dialogs.getButtonOk().getText()));
		assertFalse(license.doActivation("ABCD-1234-EFGH"));
		assertEquals("invalid", license.getStatus());
		assertFalse(license.isActivated());
		assertNull(EssexApp.settings.get("license"));
	}

	@Test
	void updateCheckFindsANewerVersionOrNone() throws Exception {
		// license.host is the server started in setUpApp, which reports 1.0.0. A second server
		// reporting 1.2.0 makes the check find a newer version, and switching back to the first
		// finds none.
		String sameVersionHost = license.host;
		license.setHost(startLicenseServer("1.2.0"));
		runFx(() -> controller.updatesCheck(false));
		assertTrue(waitFor(() -> dialogShows("New application version 1.2.0 is available.")));

		license.setHost(sameVersionHost);
		runFx(() -> controller.updatesCheck(false));
		assertTrue(waitFor(() -> dialogShows("No updates available.")));
	}

	@Test
	void webPageDialogFetchesAndKeepsAClientId() throws Exception {
		assertNull(EssexApp.settings.get("_ga"));
		// The client id checked below starts with "GA1.", the form handed out on the server's /ga/
		// path. It is expected to be kept under "_ga" in the settings.
		runFx(() -> controller.dialogs.showDialogWithGa(license.host + "/purchase"));

		assertTrue(waitFor(() -> controller.dialogs.getCenterVbox().getChildren().stream().anyMatch(node -> node instanceof WebView)));
		assertTrue(waitFor(() -> EssexApp.settings.get("_ga") != null));
		assertTrue(EssexApp.settings.get("_ga").startsWith("GA1."));
	}
}
