import com.syrevio.core.EssexLicense;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

/** Starts JavaFX, the application's settings in a new folder and the licence server stand-in for the tests */
public class FxTestSupport {
	private static boolean started;
	private static String licenseHost;

	/** Sets the application up as MpcApp.start does, in a new data folder, against the stand-in */
	public static synchronized void setUpApp() throws Exception {
		if (!started) {
			// Without this, hiding the last window would end the FX platform and later tests could
			// not open another.
			Platform.setImplicitExit(false);
			// Platform.startup may run only once per JVM, hence the started flag.
			Platform.startup(() -> {});
			licenseHost = startLicenseServer("1.0.0");
			started = true;
		}
		// A fresh folder on every call, so each test starts with its own settings folder.
		MpcApp.setUp(Files.createTempDirectory("mpc-data").toFile());
		EssexLicense.getInstance().setHost(licenseHost);
	}

	public static MpcController openWindow() throws Exception {
		return onFx(() -> MpcApp.showWindow(new Stage()));
	}

	/** Starts stubs/LicenseServer.java on a free port of 127.0.0.1; returns its address */
	public static String startLicenseServer(String latestVersion) throws Exception {
		int port;
		// Port 0 lets the system pick a free port, which is then handed to the server.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		Process server = new ProcessBuilder(java, "stubs/LicenseServer.java", Integer.toString(port), latestVersion)
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// it prints a line once it listens
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		return "http://127.0.0.1:" + port;
	}

	public static <T> T onFx(Callable<T> action) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(action.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		// Waits at most 30 seconds; an exception thrown on the FX thread comes back wrapped in an
		// ExecutionException.
		return result.get(30, TimeUnit.SECONDS);
	}

	public static void runFx(Runnable action) throws Exception {
		onFx(() -> {
			action.run();
			return null;
		});
	}

	/** Waits, checking on the FX thread, until the condition holds */
	public static boolean waitFor(BooleanSupplier condition) throws Exception {
		// 200 checks 50 ms apart: about 10 seconds before giving up.
		for (int i = 0; i < 200; i++) {
			if (onFx(condition::getAsBoolean)) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	public static MenuItem menuItem(Scene scene, String id) {
		for (Menu menu : ((MenuBar) scene.lookup("#menuBar")).getMenus()) {
			for (MenuItem item : menu.getItems()) {
				if (id.equals(item.getId())) {
					return item;
				}
			}
		}
		throw new IllegalArgumentException("No menu item " + id);
	}

	public static File newFolder() throws Exception {
		return Files.createTempDirectory("mpc-test").toFile();
	}

	/** Empty files of these names in a new folder */
	public static File[] newFiles(String... names) throws Exception {
		File folder = newFolder();
		File[] files = new File[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = new File(folder, names[i]);
			files[i].createNewFile();
		}
		return files;
	}
}
