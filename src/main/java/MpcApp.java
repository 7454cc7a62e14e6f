import com.syrevio.core.EssexApp;
import com.syrevio.core.EssexLicense;
import com.syrevio.core.EssexSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;

/** Start of Multi PDF Converter */
public class MpcApp extends Application {
	// folder in the user's home that keeps the settings and the log
	public static final String DATA_DIR = ".multipdfconverter";
	
	public static void main(String[] args) {
		launch(args);
	}
	
	@Override
	public void start(Stage stage) throws Exception {
		setUp(new File(System.getProperty("user.home"), DATA_DIR));
		showWindow(stage);
	}
	
	/** Sets the application's identity, its settings and its log file */
	static void setUp(File dataFolder) throws IOException {
		EssexApp.appName = "Multi PDF Converter";
		EssexApp.appDetailName = "Multi PDF Converter";
		EssexApp.appVersion = "1.0.0";
		EssexApp.appSignature = "multi-pdf-converter";
		
		dataFolder.mkdirs();
		EssexApp.logPath = new File(dataFolder, "mpc.log").getPath();
		EssexApp.logger.removeAppender("file");
		FileAppender logFile = new FileAppender(new PatternLayout(EssexApp.LOG_PATTERN), EssexApp.logPath);
		logFile.setName("file");
		EssexApp.logger.addAppender(logFile);
		
		File settingsFile = new File(dataFolder, "settings.json");
		if (!settingsFile.exists()) {
			FileUtils.writeStringToFile(settingsFile, "{}", StandardCharsets.UTF_8);
		}
		EssexApp.settings = new EssexSettings(settingsFile.getPath());
		
		// licence server, for a test or a stand-in
		String licenseHost = System.getenv("LICENSE_HOST");
		if (licenseHost != null) {
			EssexLicense.getInstance().setHost(licenseHost);
		}
	}
	
	/** Loads the main window into the stage and shows it */
	static MpcController showWindow(Stage stage) throws IOException {
		FXMLLoader loader = new FXMLLoader(MpcApp.class.getResource("MpcMain.fxml"));
		Parent root = loader.load();
		MpcController controller = loader.getController();
		Scene scene = new Scene(root);
		stage.setTitle(EssexApp.appName);
		stage.setScene(scene);
		stage.show();
		controller.onLoaded(scene, stage);
		return controller;
	}
}
