import com.syrevio.core.EssexApp;
import com.syrevio.core.EssexDialogs;
import com.syrevio.core.EssexLanguageBroker;
import com.syrevio.core.EssexLicense;
import com.syrevio.core.EssexListCellVal;
import com.syrevio.core.EssexListEvent;
import com.syrevio.core.EssexListView;
import com.syrevio.core.EssexSettings;
import com.syrevio.core.EssexStatusBar;

import java.io.File;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import org.apache.log4j.Logger;
import org.json.JSONArray;

/**
 * Main window controller. Step 1 picks PDF-to-JPG or JPG-to-PDF, then files are added and
 * converted on a background task. initialize does nothing, so onLoaded must be called after the
 * FXML is loaded.
 */
public class MpcController implements Initializable {
	@FXML
	private Button addFileBtn;
	@FXML
	public EssexListView filesList;
	@FXML
	private Button clearTableBtn;
	@FXML
	private Button convertBtn;
	@FXML
	private Button cancelMergeBtn;
	@FXML
	private Button removeItemBtn;
	@FXML
	private Button helpBtn;
	@FXML
	private AnchorPane rootPane;
	@FXML
	private MenuItem activateMenu;
	@FXML
	private MenuItem updatesMenu;
	@FXML
	private MenuItem closeMenu;
	@FXML
	private MenuItem helpPageMenu;
	@FXML
	private MenuItem purchaseMenu;
	@FXML
	private MenuItem aboutMenu;
	@FXML
	private MenuItem chooseFilesMenu;
	@FXML
	public ProgressBar progressBar;
	@FXML
	public Label progressBarLabel;
	@FXML
	private CheckBox openCheckbox;
	@FXML
	public CheckBox jpgCombineCheckbox;
	@FXML
	private Label dragLabel;
	@FXML
	private Label dragOR;
	@FXML
	private Button dragBtn;
	@FXML
	private VBox dragVbox;
	@FXML
	private MenuBar menuBar;
	@FXML
	private HBox hboxPane;
	@FXML
	private Label imageQualityLabel;
	@FXML
	public Slider imageQuality;
	@FXML
	public Label imageQualityValLbl;
	@FXML
	private ChoiceBox convertTypeBox;
	@FXML
	private ImageView stepFirstImg;
	@FXML
	private HBox choiceBoxContainer;
	@FXML
	public ImageView soundToggleBtn;

	public Logger logger = EssexApp.logger;
	public EssexSettings settings = EssexApp.settings;
	public EssexLicense licenseEngine = EssexLicense.getInstance();
	public EssexDialogs dialogs;
	public EssexStatusBar statusBar;
	/**
	 * While true, onFilesListChange leaves the stored file list untouched.
	 */
	public boolean preventFilesPropSave = false;
	
	// used to auto detect drag files type
	public boolean isDragAutoGuess = false;			// drag guessing flag
	
	// settings property name keys
	public String checkUpdatesOnStartProp = "neverCheckUpdateOnStart";
	public String pdfFilesProp = "pdfFiles";
	public String jpgFilesProp = "jpgFiles";
	public String convertTypeProp = "convertType";
	public String firstLaunchProp = "firstLaunchDone";
	
	// container for first pdf or jpg select screen
	EssexChoiceBoxItem choiceFirstElem = new EssexChoiceBoxItem("Choose File Type:", -1); // first select
	EssexChoiceBoxItem choiceToJpg = new EssexChoiceBoxItem("Convert PDF to JPG", EssexPDFConverter.TO_JPG); // pdf to jpg
	EssexChoiceBoxItem choiceToPdf = new EssexChoiceBoxItem("Convert JPG to PDF", EssexPDFConverter.TO_PDF); // jpg to pdf
	
	public boolean soundOn = true;
	
	public int defaultQualityValue = 96;
	
	/**
	 * The current conversion task. It is null until the first conversion and is what the cancel
	 * button targets.
	 */
	public Task job;
	
	public MpcController getMpcController() {
		return this;
	}

	/** Initialization */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}
	
	/** Call on controller's load 
	 * @param scene main scene
	 * @param stage primary stage object */
	public void onLoaded(Scene scene, Stage stage) {
		baseEvents();
		isLicenseValid();
		progressBar.setVisible(false);
		removeItemBtn.setDisable(true);
		clearTableBtn.setDisable(true);
		convertBtn.setDisable(true);
		dragLabel.setVisible(true);
		dragOR.setVisible(true);
		dragBtn.setVisible(true);
		dragVbox.setVisible(true);
		progressBarLabel.setVisible(false);
		cancelMergeBtn.setVisible(false);
		imageQuality.setVisible(false);
		imageQualityLabel.setVisible(false);
		imageQualityValLbl.setVisible(false);
		jpgCombineCheckbox.setVisible(false);
		chooseFilesMenu.setVisible(false);	// hide choose files menu
		imageQuality.setValue(defaultQualityValue);	// set default quality to image
		imageQualityValLbl.setText(Integer.toString(defaultQualityValue));
		soundToggleBtn.setCursor(Cursor.HAND);
		
		// set library path
		String currentDir = Paths.get("").toAbsolutePath().toString();	// working directory
		String jarWorkingFolder = EssexApp.getJarWorkingFolder()+File.separator;	// jar path
		// Search order is the jar folder, its lib folder, the working directory, then its lib
		// folder. This must be set before anything loads a native library through JNA.
		String jnaLibPath = String.join(File.pathSeparator, 
		jarWorkingFolder,
		jarWorkingFolder+File.separator+MpcConstants.LIB_DIR,	// jar lib
		currentDir, 
		currentDir+File.separator+MpcConstants.LIB_DIR);	// current lib
		System.setProperty("jna.library.path" , jnaLibPath);
		logger.debug("Setting jna.library.path to: "+jnaLibPath);
		// Logged because native libraries have to match the JVM's 32/64-bit model.
		logger.debug("32/64 flag sun.arch.data.model: "+System.getProperty("sun.arch.data.model"));
		
		// The selection listener is already bound by baseEvents. Restoring a saved type below
		// therefore moves straight past step 1.
		loadStep1Screen();	// show file type selection step		
		String convertType = this.settings.get(convertTypeProp); // convert from settings
		
		// check if we need to recover selected value
		if(convertType != null) {
			// "pdf" means JPG-to-PDF mode, as written in onConvertTypeChoose. Any other non-null
			// value restores PDF-to-JPG. Null leaves the placeholder selected, so the app stays on
			// step 1.
			if(convertType.equals("pdf")) {
				convertTypeBox.getSelectionModel().select(this.choiceToPdf);
			}
			else {
				convertTypeBox.getSelectionModel().select(this.choiceToJpg);
			}
		}

		// set list multiple-selection mode
		filesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// Built here, after the startup code above, and before updatesCheck, whose callbacks use
		// it.
		this.dialogs = new EssexDialogs(this.rootPane); 
		this.dialogs.defaultHeight = 220;
		this.dialogs.getCenterVbox().setPadding(new Insets(25, 10, 15, 10));
		
		// debug keystroke: Ctrl+D opens the log file
        final KeyCombination debug = new KeyCodeCombination(KeyCode.D, KeyCombination.CONTROL_DOWN);
        // Registered at scene level on key release, so it works whichever control has focus.
        scene.addEventHandler(KeyEvent.KEY_RELEASED, keyEvent -> {
            if (debug.match(keyEvent)) {
            	EssexApp.systemOpenFile(new File(EssexApp.logPath));
            }
        });
        
		Boolean neverCheckUpdate = this.settings.getBoolean(this.checkUpdatesOnStartProp);
		// check for updates on start unless disabled
		if (neverCheckUpdate == null || neverCheckUpdate.equals(false)) {
			updatesCheck(true);
		}
		
		// set status bar
		this.statusBar = new EssexStatusBar(this.rootPane);
		
		// set files list events
		filesList.setOnFilesListChange(new EssexListEvent() {
			@Override
			public void handle() {
				onFilesListChange();
			}
		});
		
		// determine first launch
		Boolean firstLaunchDone = this.settings.getBoolean(this.firstLaunchProp);
		// Only the first run has no stored value. It is then marked true.
		boolean isFirstLaunch = firstLaunchDone == null;
		if (isFirstLaunch) {
			this.settings.set(this.firstLaunchProp, true);
		}
	}
	
	/** Bind all events */
	public void baseEvents() {
		// Drag N Drop listener function
		dragVbox.setOnDragDropped(dragEvent -> filesList.onDragDropped(dragEvent));
		dragVbox.setOnDragOver(dragEvent -> filesList.onDragOver(dragEvent));
		
		// Enabled on any change of the selected item. disableBasicControls is what turns it off
		// again.
		filesList.getSelectionModel().selectedItemProperty().addListener((observableValue, o, t1) -> {
			removeItemBtn.setDisable(false);	// enable button
		});	
		
		// drag guessing
		filesList.setOnDragDropped(dragEvent -> {
            // Auto-guessing decides the mode from the first dropped file that passes a check. PDF
            // is tried before JPG/JPEG. Later files in the same drop are not used to pick the
            // mode.
            if (isDragAutoGuess) {
                // auto detect drag-n-drop file type
                Dragboard db = dragEvent.getDragboard();
                if (db.hasFiles()) {
                	// Kept so the step-1 extensions can be restored if nothing in the drop is
                	// recognised.
                	String[] exts = filesList.allowedExtensions;
                    for (File file : db.getFiles()) {
                        File canonical = new File(filesList.getNormalizedFilepath(file));
                        filesList.setAllowedExtensions(new String[]{"pdf"});	// set pdf list
                        if (filesList.isFileDragable(canonical)) {
                        	// Selecting the item runs the convert-type listener from baseEvents.
                        	// That listener calls onConvertTypeChoose, which clears the list, sets
                        	// this mode's extensions and turns guessing off before the drop is
                        	// handed over.
                        	convertTypeBox.getSelectionModel().select(choiceToJpg); // select pdf to jpg
                        	filesList.onDragDropped(dragEvent);
                        	return;
                        }
                        else {
                        	filesList.setAllowedExtensions(new String[]{"jpg", "jpeg"});	// set jpg list
                        	if (filesList.isFileDragable(canonical)) {
                            	convertTypeBox.getSelectionModel().select(choiceToPdf); // select jpg to pdf
                            	filesList.onDragDropped(dragEvent);
                            	return;
                            }
                        }
                    }
                    // Reached only when no dropped file matched either type. The early returns
                    // above skip this because onConvertTypeChoose has already set the extensions.
                    filesList.setAllowedExtensions(exts); // restore previous extensions
                }
            } 
            else {
                filesList.onDragDropped(dragEvent);
            }
        });
		
		// remove selected items from list
		removeItemBtn.setOnMouseClicked(mouseEvent -> {
			filesList.removeSelected();
		});
		
		activateMenu.setOnAction(actionEvent -> {
			showLicenseEnter();
		});
		
		closeMenu.setOnAction(actionEvent -> {
			Platform.exit();
		});
		
		updatesMenu.setOnAction(actionEvent -> {
			updatesCheck(false);
		});
		
		helpBtn.setOnAction(actionEvent -> {
			EssexApp.openWebpage(getHelpUrl());
		});
		
		helpPageMenu.setOnAction(actionEvent -> {
			EssexApp.openWebpage(getHelpUrl());
		});
		
		purchaseMenu.setOnAction(actionEvent -> {
			navigateToPurchasePage();
		});
		
		aboutMenu.setOnAction(actionEvent -> {
			showAboutDialog();
		});
		
		cancelMergeBtn.setOnAction(actionEvent -> {
			if (job != null) {
				// Task.cancel interrupts the worker thread and moves the task to CANCELLED. That
				// runs the onCancelled handler set in mergeFiles.
				job.cancel();
			}
		});
		
		soundToggleBtn.setOnMouseClicked(mouseEvent -> {
			if (soundOn) {
				soundToggleBtn.setImage(new Image("media/sound_off.png"));
				soundOn = false;
			}
			else {
				soundToggleBtn.setImage(new Image("media/sound_on.png"));
				soundOn = true;
			}
		});
		
		// set image quality lable event
		imageQuality.valueProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number number, Number newNumber) {
				// Rounded for the label, e.g. 95.6 shows as 96.
				int val = (int)Math.round(newNumber.doubleValue());
				imageQualityValLbl.setText(Integer.toString(val));
			}
		});
		
		// convert type select event
		convertTypeBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
			@Override
			public void changed(ObservableValue observableValue, Object oldItem, Object newItem) {
				if(newItem == null) {
					return;
				}
				
				// cast new item to object
				EssexChoiceBoxItem selected = ((EssexChoiceBoxItem)newItem);
				
				// onSelectionChange
				if (selected.type != choiceFirstElem.type) {
					if (convertTypeBox.getItems().contains(choiceFirstElem)) {
						// remove first elem from choice-box and show file choose screen
						ObservableList<EssexChoiceBoxItem> observableList = FXCollections.observableList(convertTypeBox.getItems());
						observableList.clear();  
						convertTypeBox.setItems(observableList);
						populateConvertType(false);
						choiceBoxContainer.getChildren().remove(stepFirstImg);
					}
					
					// Clearing the items can drop the current selection, so the chosen item is
					// selected again before the mode is applied.
					convertTypeBox.getSelectionModel().select(newItem);
					onConvertTypeChoose();		// after change type logic
				}
			}
		});
	}
	
	/** Populate convert type files */
	public void populateConvertType(boolean first) {
		// true adds the placeholder in front of the two conversion types.
		if (first) {
			convertTypeBox.getItems().add(choiceFirstElem); // first select
		}
		
		convertTypeBox.getItems().add(choiceToJpg); // pdf to jpg select
		convertTypeBox.getItems().add(choiceToPdf); // jpg to pdf select		
	}
	
	// show elements and rebuilt lists after convertType select logic
	public void onConvertTypeChoose() {
		filesSafeCleanUp();					// clean files list
		filesList.setDisable(false);        // enable controls
		enableBasicControls();              // enable basic controls
		filesList.setDisable(false);        // enable controls
		chooseFilesMenu.setVisible(true);	// show choose file logic
        isDragAutoGuess = false;            // disable guessing
		
		// to PDF step 2
        if (this.isToPDF()) {
			// The property must be switched before loading. Each mode keeps its own stored list,
			// under jpgFiles or pdfFiles.
			filesList.setFilesProp(this.jpgFilesProp);		// switch settings property
			filesList.loadListFromSettings();			// read file list from settings
			onFilesListChange();
			String[] allowedExts = {"jpg", "jpeg"};
			filesList.setAllowedExtensions(allowedExts);	// set allowed file extensions
			
			imageQuality.setVisible(false);     // hide quality control
			imageQualityLabel.setVisible(false); // hide quality controls
			imageQualityValLbl.setVisible(false); // hide quality controls
			jpgCombineCheckbox.setVisible(false); // hide jpg combine controls
			
			// remember jpg to pdf mode
			this.settings.set(this.convertTypeProp, "pdf");
		}
        // to JPG step 2
		else if (this.isToJPG()) {
			filesList.setFilesProp(this.pdfFilesProp);		// switch settings property
			filesList.loadListFromSettings();			// read file list from settings
			onFilesListChange();
			String[] allowedExts = {"pdf"};
			filesList.setAllowedExtensions(allowedExts);	// set allowed file extensions

            imageQuality.setVisible(true);          // show quality control
            imageQualityLabel.setVisible(true);     // show quality controls
            imageQualityValLbl.setVisible(true);    // show quality controls
            jpgCombineCheckbox.setVisible(true); // show jpg combine controls

            // remember pdf to jpg mode
			this.settings.set(this.convertTypeProp, "jpg");
		}
	}
	
	// clean files list without saving to settings
	public void filesSafeCleanUp() {
		// onFilesListChange skips saving while this flag is set. This stops the emptied list of
		// the old mode from overwriting what is stored in settings.
		this.preventFilesPropSave = true;
		filesList.cleanUp();
		this.preventFilesPropSave = false;
	}
	
	// load first image select screen
	public void loadStep1Screen() {
		// check select box items
		if(convertTypeBox.getItems().size() == 0) {
			populateConvertType(true);
		}
		
		// check that first line exists
		if (! convertTypeBox.getItems().contains(this.choiceFirstElem)) {
			ObservableList<EssexChoiceBoxItem> observableList = FXCollections.observableList(convertTypeBox.getItems());
			observableList.clear();  
			convertTypeBox.setItems(observableList);
			populateConvertType(true);
		}
		
		// show image step-1
		if (! choiceBoxContainer.getChildren().contains(stepFirstImg)) {
			// Index 0 keeps the step image before the choice box.
			choiceBoxContainer.getChildren().add(0, stepFirstImg);
		}
		
		convertTypeBox.getSelectionModel().select(this.choiceFirstElem);	// select first elem
		disableBasicControls(); // disable controls
		stepFirstImg.setVisible(true);	// show first step image
		dragVbox.setVisible(false); // hide drag-and-drop area
		imageQuality.setVisible(false);	// hide image options on files step
		chooseFilesMenu.setVisible(false); // hide files choose
		imageQualityLabel.setVisible(false); // hide quality controls
		imageQualityValLbl.setVisible(false); // hide quality controls
		jpgCombineCheckbox.setVisible(false); // hide jpg combine controls
		filesList.setDisable(false);        // enable controls
		// The union of both modes' extensions, so the drop guess in baseEvents can test either
		// type.
		filesList.setAllowedExtensions(new String[]{"pdf", "jpg", "jpeg"});	// auto guessable extensions

        // While true, drops on the list go through the type guess in baseEvents.
        isDragAutoGuess = true;    // enable guessing
	}
	
	@FXML
	public void clearTable(Event e) {
		// This cleanup is not guarded by preventFilesPropSave. Both stored lists are then reset to
		// empty arrays explicitly.
		filesList.cleanUp();
		
		// reset files list props
		this.settings.set(this.jpgFilesProp, new JSONArray());
		this.settings.set(this.pdfFilesProp, new JSONArray());
		this.filesList.saveListInSettings();
		
        loadStep1Screen();              // load file type select

		// delete type select
		if (this.settings.get(this.convertTypeProp) != null) {
			// Removing the saved type makes the next start open at step 1, since onLoaded restores
			// only a non-null value.
			this.settings.settingsJson.remove(this.convertTypeProp);
			this.settings.save();
			
			// refresh status bar
			if (this.statusBar != null) {
				this.statusBar.refreshData();
			}
		}
	}
	
	// check if license is valid in background thread
	public void isLicenseValid() {
		// This local shadows the job field, so the cancel button never reaches this task. A
		// failure is only recorded in the task, because no failure handler is set.
		Task job = new Task<Integer>() {
		    @Override protected Integer call() throws Exception {
		    	licenseEngine.checkValidate();
		    	// update application status bar
		    	Platform.runLater(new Runnable() {
						@Override
						public void run() {
							// The check can finish before onLoaded creates the status bar, hence
							// the null test. runLater is needed because controls may only be
							// touched on the FX thread.
							if (statusBar != null) {
								statusBar.refreshData();
							}
						}
					});
		        return 1;
		    }
		};
		
		Thread worker = new Thread(job);
		worker.start();
	}
	
	public boolean isToPDF() {
		EssexChoiceBoxItem val = ((EssexChoiceBoxItem)convertTypeBox.getSelectionModel().getSelectedItem());
		if (val == null) {
		    return false;
        }
		return val.type == EssexPDFConverter.TO_PDF;
	}
	
	public boolean isToJPG() {
		EssexChoiceBoxItem val = ((EssexChoiceBoxItem)convertTypeBox.getSelectionModel().getSelectedItem());
		if (val == null) {
		    return false;
		}
		return val.type == EssexPDFConverter.TO_JPG;
	}
	
	// check for application updates
	public void updatesCheck(Boolean isOnStart) {
		// A startup check reports only a newer version. A manual check also reports "up to date"
		// and failures.
		Boolean showAfterwards = !isOnStart; // show "version is okay" and "updater is failed"
		
		// This local shadows the job field, so this task cannot be cancelled from the UI.
		Task job = new Task<Void>() {
			@Override protected Void call() throws Exception {
				String version = licenseEngine.getLatestVersion();
		    	
				// fail if can't get latest version
				if (version == null) {
					// Throwing moves the task to FAILED, which runs the onFailed handler below on
					// the FX thread.
					throw new Exception("Can't get latest version");
				}
				
		    	// check latest version and current version
		    	if (EssexApp.compareVersions(version, EssexApp.appVersion) > 0) {
					// logger and new version message
					logger.debug("New version is available: "+version+"; Current: "+EssexApp.appVersion+";");
					
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							showUpdateDialog(version);
						}
					});
					
				}
		    	else {
		    		if (showAfterwards) {
		    			Platform.runLater(new Runnable() {
							@Override
							public void run() {
								dialogs.showVersionIsOkDialog();
							}
						});
		    		}
		    	}
				
				return null;
			}
		};
		
		// report a failed check when it was requested manually
		job.setOnFailed(workerStateEvent -> {
			// show failure dialog
			if (showAfterwards) {
				dialogs.showErrorDialog(EssexLanguageBroker.getText("txt.updateFail", "There was an error while checking application version. Please, contact administrator."));
			}
		});
		
		Thread worker = new Thread(job);
		worker.start();	
	}
	
	// about application dialog
	public void showAboutDialog() {
		this.dialogs.showInformationMessage(EssexApp.appDetailName);
		// info text
		Label version = new Label(EssexLanguageBroker.getText("txt.version", "Version {0}", new Object[] {EssexApp.appVersion}));
        Hyperlink web = new Hyperlink(EssexLanguageBroker.getText("txt.aboutWebsite", "Website: {0}", new Object[] {"http://imagetool.example/"}));
        // With no action handler attached, fire() only marks the link as visited. Clicks are
        // handled by the mouse handler below.
        web.fire();
        web.setOnMouseClicked(mouseEvent -> {
            EssexApp.openWebpage("http://imagetool.example/");
		});
        Hyperlink email = new Hyperlink(EssexLanguageBroker.getText("txt.aboutEmail", "Email: {0}", new Object[] {"support@imagetool.example"}));
        email.fire();
        email.setOnMouseClicked(mouseEvent -> {
            EssexApp.openEmailClient("support@imagetool.example");
		});
        Label copyright = new Label(EssexLanguageBroker.getText("txt.aboutCopyright", "{0}. All rights reserved.", new Object[] {"\u00a9 Northwind Apps"}));
        // add info elements to container
        this.dialogs.getCenterVbox().getChildren().addAll(version, web, email, copyright);
	}
	
	// update dialog box
	public void showUpdateDialog(String new_version) {
		this.dialogs.showInformationMessage(EssexApp.appDetailName+" "+EssexApp.appVersion);
		
		// info text
		Label label = new Label(EssexLanguageBroker.getText("txt.newVersionAbl", "New application version {0} is available.", new Object[]{new_version}));
		Hyperlink hyperlink = new Hyperlink("http://imagetool.example/download");
		// Only marks the link as visited. The mouse handler below opens the page.
		hyperlink.fire();
		CheckBox checkbox = new CheckBox();
		checkbox.setText(EssexLanguageBroker.getText("txt.neverCheckForUpdates", "Never check for updates during start-up"));
		Boolean checkboxSelected = this.settings.getBoolean(this.checkUpdatesOnStartProp);
		if (checkboxSelected != null) {
			checkbox.setSelected(checkboxSelected);
		}
		checkbox.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean aBoolean2) {
				// A selected box stores true under neverCheckUpdateOnStart, which onLoaded reads
				// to skip the startup check.
				settings.set(checkUpdatesOnStartProp, observableValue.getValue());
			}
		});
		
		// open download page and quit
		hyperlink.setOnMouseClicked(mouseEvent -> {
			// Opens the download page and then quits the application.
			EssexApp.openWebpage("http://imagetool.example/download");
			Platform.exit();
		});

        // add info elements to container
        this.dialogs.getCenterVbox().getChildren().addAll(label, hyperlink, checkbox);
	}
	
	// shows license input
	public void showLicenseEnter() {
		String defaultKey = this.licenseEngine.getWorkingKey();
		if (defaultKey == null) {
			defaultKey = "";
		}
		this.dialogs.showLicenseInput(defaultKey);
		
		// activate events
		this.dialogs.getButtonOk().setOnMouseClicked(mouseEvent -> {
			String license = this.dialogs.licenseTextField.getText().trim();
			if (license.length() > 0) {
				// Blocks a second submit while doActivation runs synchronously on this thread.
				this.dialogs.getButtonOk().setDisable(true);
				this.dialogs.setDefaultEvents();
				
				if (this.licenseEngine.doActivation(license)) {
					// show activation success dialog
					this.dialogs.showInformationMessage(EssexApp.appDetailName, EssexLanguageBroker.getText("txt.licenseThanks", "Thank you for registering the software!")); // activation success
					if (this.statusBar != null) {
						this.statusBar.refreshData();
					}
				}
				else {
					// show activation error dialog
					this.dialogs.showInformationMessage(EssexApp.appDetailName, EssexLanguageBroker.getText("txt.licenseWrong", "Sorry, you have entered an invalid license key.")); // license is incorrect
					this.dialogs.getButtonOk().setText(EssexLanguageBroker.getText("txt.licenseTryAgain", "Try Again"));
					this.dialogs.getButtonCancel().setVisible(true);

					this.dialogs.getButtonOk().setOnMouseClicked(mouseEvent1 -> {
						this.dialogs.setDefaultEvents();
						this.dialogs.clear();
						// Deferred so the input dialog is rebuilt after the current click has been
						// handled.
						Platform.runLater(() -> {
							showLicenseEnter();
						});
					});
				}
			}
			// Runs after every OK click, including an empty key, which does nothing else.
			this.dialogs.getButtonOk().setDisable(false);
		});
	}
	
	/** shows completed dialog without license */
	public void showMergeCompletedNoLicense(String filesPath, int numFiles) {
		this.dialogs.showInformationMessage(EssexLanguageBroker.getText("txt.convertComplete", "Your file conversion is complete!"));
		
		// enable cancel button and edit ok text
		this.dialogs.getButtonCancel().setVisible(true);
		// Saved so Cancel can put back the original OK label, which is relabelled to "Purchase
		// license..." here.
		String okText = this.dialogs.getButtonOk().getText();
		this.dialogs.getButtonOk().setText(EssexLanguageBroker.getText("txt.purchaseLicense", "Purchase license..."));

		VBox box = new VBox();
		box.setSpacing(5);
		String fileWord = "file";
		
		// determine is it singular or multiple
		if (numFiles >= 2) {
			fileWord = "files";
		}
		Label filePath = new Label("The converted "+fileWord+" can be found here: "+filesPath);
		filePath.setWrapText(true);
		filePath.setAlignment(Pos.CENTER);
		filePath.setTextAlignment(TextAlignment.CENTER);

		Label label = new Label(EssexLanguageBroker.getText("txt.demoLimit", " The demo version of Multi PDF Converter will convert a maximum of 2 files. To remove the \"sample\" mark and begin converting unlimited files, please purchase a license key from our web store."));
		label.setWrapText(true);
		label.setAlignment(Pos.CENTER);
		label.setTextAlignment(TextAlignment.CENTER);
		
		box.getChildren().addAll(filePath, label);
		this.dialogs.getCenterVbox().getChildren().addAll(box);
		
		this.dialogs.getButtonOk().setOnMouseClicked(mouseEvent -> {
			navigateToPurchasePage();
		});
		
		this.dialogs.getButtonCancel().setOnMouseClicked(mouseEvent1 -> {
			this.dialogs.getButtonOk().setText(okText);
			this.dialogs.clear();
		});
	}
	
	@FXML
	public void handleAddFile(Event e) {
		FileChooser fileChooser = new FileChooser();
		// With no mode chosen yet, all three types are offered.
		if (isToJPG()) {
			// pdf files (*.pdf)
			String title = EssexLanguageBroker.getText("txt.selectFiles", "Select PDF Files"); // default pdf title
			FileChooser.ExtensionFilter pdf = new FileChooser.ExtensionFilter("PDF File (*.pdf)", "*.pdf");
			fileChooser.getExtensionFilters().add(pdf);
			fileChooser.setTitle(title);
		}
		else if (isToPDF()) {
			// jpg files
			FileChooser.ExtensionFilter jpg = new FileChooser.ExtensionFilter("JPG File (*.jpg)", "*.jpg");
			fileChooser.getExtensionFilters().add(jpg);
			// jpeg files (*.jpeg)
			FileChooser.ExtensionFilter jpeg = new FileChooser.ExtensionFilter("JPEG File (*.jpeg)", "*.jpeg");
			fileChooser.getExtensionFilters().add(jpeg);
			String title = EssexLanguageBroker.getText("txt.selectJpgFiles", "Select JPEG Files");	// jpg title
			fileChooser.setTitle(title);
		}
		else {
			// pdf files (*.pdf)
			FileChooser.ExtensionFilter pdf = new FileChooser.ExtensionFilter("PDF File (*.pdf)", "*.pdf");
			fileChooser.getExtensionFilters().add(pdf);
			// jpg files
			FileChooser.ExtensionFilter jpg = new FileChooser.ExtensionFilter("JPG File (*.jpg)", "*.jpg");
			fileChooser.getExtensionFilters().add(jpg);
			// jpeg files (*.jpeg)
			FileChooser.ExtensionFilter jpeg = new FileChooser.ExtensionFilter("JPEG File (*.jpeg)", "*.jpeg");
			fileChooser.getExtensionFilters().add(jpeg);
			String title = EssexLanguageBroker.getText("txt.selectAllFiles", "Select Files");	// default files title
			fileChooser.setTitle(title);
		}
		
		// check initial directory property
		String current_dir = this.settings.get(filesList.defaultChooseProp);
		if (current_dir != null) {
			File path = new File(current_dir);
			// A remembered folder is used only if it still exists and is a directory.
			if (path.exists() && path.isDirectory()) {
				fileChooser.setInitialDirectory(path);
			}
		}
			
		List<File> files = fileChooser.showOpenMultipleDialog(rootPane.getScene().getWindow());
	 
		// Null when the dialog is cancelled.
		if (files != null) {
			for (File toAdd : files) {
				filesList.addFileToList(toAdd);
			}
		}	
	}
	
	// return help page depend on OS
	public String getHelpUrl() {
		// Any non-Windows system is sent the mac page, with appVersion appended after the platform
		// tag.
		String arg = "?mac"+EssexApp.appVersion;
		if (EssexApp.isWindows()) {
			arg = "?win"+EssexApp.appVersion;
		}
		return "http://imagetool.example/help"+arg;
	}

	/** Disable all controls on lists */
	public void disableBasicControls() {
		filesList.setDisable(true);
		addFileBtn.setDisable(true);
		clearTableBtn.setDisable(true);
		removeItemBtn.setDisable(true);
		convertBtn.setDisable(true);
		openCheckbox.setDisable(true);
		helpBtn.setDisable(true);
		soundToggleBtn.setDisable(true);
	}

	/** play file-complete-process success sound */
	public void playSuccessSound() {
		if (! soundOn) {
			return;
		}
		try {
			Clip clip = AudioSystem.getClip();
			// Resolved relative to this class's package. Clip.open reads the data in, so the
			// stream can be closed straight after.
			AudioInputStream stream = AudioSystem.getAudioInputStream(getClass().getResource("media/completeSound.wav"));
			clip.open(stream);
			stream.close();
			// free the audio line once the sound has played
			clip.addLineListener(event -> {
				if (event.getType() == LineEvent.Type.STOP) {
					clip.close();
				}
			});
			clip.start();
		}
		catch (Exception e) {
			// Sound errors are only logged, so a missing file never interrupts the completion
			// dialog.
			this.logger.error(EssexApp.getStackTrace(e));
		}
	}

	/** Enable controls on lists */
	public void enableBasicControls() {
		filesList.setDisable(false);
		addFileBtn.setDisable(false);
		clearTableBtn.setDisable(false);
		convertBtn.setDisable(false);
		openCheckbox.setDisable(false);
		soundToggleBtn.setDisable(false);
		helpBtn.setDisable(false);
	}
	
	// works when something changes on files list
	public void onFilesListChange() {
		ObservableList items = filesList.getItems();
		
		// show clear table button
		if (items.size() == 0) {
			clearTableBtn.setDisable(true);
		}
		else {
			clearTableBtn.setDisable(false);
		}
		
		// show convert button
		if (items.size() >= 1) {
			convertBtn.setDisable(false);
		}
		else {
			convertBtn.setDisable(true);
		}
		
		// show drap and drop area
		if (items.size() == 0) {
			dragLabel.setVisible(true);
			dragOR.setVisible(true);
			dragBtn.setVisible(true);
			dragVbox.setVisible(true);
		}
		else {
			dragLabel.setVisible(false);
			dragOR.setVisible(false);
			dragBtn.setVisible(false);
			dragVbox.setVisible(false);
		}
		
		// save files list in settings
		if (this.preventFilesPropSave != true) {
			filesList.saveListInSettings();
		}
	}
	
	// Converts listView elements to String List
	public List<String> filesListToStringList() {
		List<String> files = new ArrayList<String>();
		
		// Full names, in list order, are what the converter receives.
		Iterator<EssexListCellVal> i = filesList.filesListData.iterator();
		while(i.hasNext()) {
		   EssexListCellVal cell = i.next();
		   files.add(cell.getFullName());
		}
		
		return files;
	}
	
	@FXML
	public void mergeFiles(Event e) {
		// get files list
		List<String> files = filesListToStringList();

		
		// directory select
		DirectoryChooser savePathDialog = new DirectoryChooser();
		String title = EssexLanguageBroker.getText("txt.saveAs", "Save Converted Files To...");
		savePathDialog.setTitle(title);
		String save_path = settings.get("resultSavePath");
		
		if (save_path != null) {
			File save_dir = new File(save_path);
			if (save_dir.exists() && save_dir.isDirectory()) {
				savePathDialog.setInitialDirectory(save_dir);
			}
		}
		File selectedFolder = savePathDialog.showDialog(rootPane.getScene().getWindow());
		
		// User has choose folder and not press cancel
		if (selectedFolder != null) {
			// determine converted path
			File resultFolder = MpcUtils.getConvertedPath(selectedFolder);
			
			logger.debug("Convert result folder: "+resultFolder.getPath());
			logger.debug("Path is writable: "+resultFolder.canWrite()+"; Path exists: "+resultFolder.exists());
			
			// File.canWrite is false for a path that does not exist. The result folder must
			// therefore already exist and be writable, or nothing is converted.
			if ((resultFolder.canWrite() == false) || ((resultFolder.exists() && resultFolder.canWrite() == false))) {		
				logger.error("Can't write to folder: "+resultFolder.getPath());
				dialogs.showErrorDialog(EssexLanguageBroker.getText("txt.fileWriteProtected", "File \"{0}\" is write protected or already opened! Can't save.", new Object[] {resultFolder.getPath()}));
				return;
			}
			
			// disable UI controls and start to convert
			progressBar.setVisible(true);
			cancelMergeBtn.setVisible(true);
			progressBarLabel.setVisible(true);
			disableBasicControls();		// disable buttons and show progress bar
			
			EssexPDFConverter converter = new EssexPDFConverter(
					resultFolder.getPath(), 
					files, 
					getMpcController(), 
					EssexLicense.getInstance().isActivated());
									
			// merge files job
			long mergeStartTime = System.currentTimeMillis() / 1000;

			try {
				// sub-process task
				job = new Task<Integer>() {
					@Override protected Integer call() throws Exception {
						// The mode is read from the choice box when the task runs, not when the
						// button is pressed.
						converter.convert(isToPDF());
						return 0;
					}
				};

				// set reset of UI controls when process is interrupted
				job.setOnFailed(new EventHandler<WorkerStateEvent>() {
					@Override
					public void handle(WorkerStateEvent workerStateEvent) {
						// show basic controls and hide cancel and progress label
						enableBasicControls();
						cancelMergeBtn.setVisible(false);
						progressBar.setVisible(false);
						progressBarLabel.setVisible(false);

						// show error dialog
						dialogs.showErrorDialog(EssexLanguageBroker.getText("txt.mergerError", "There were critical errors while converting. Converted file could be broken. Please, contact administrator."));

						// show error log
						Throwable exception = workerStateEvent.getSource().getException();
						logger.error("There was an error while merging: " + EssexApp.getStackTrace(exception));
					}
				});

				job.setOnSucceeded(workerStateEvent -> {
					// show success dialog when completed
					playSuccessSound();
					enableBasicControls();
					cancelMergeBtn.setVisible(false);
					progressBar.setVisible(false);
					progressBarLabel.setVisible(false);

					// check for broken files
					if (converter.broken.size() > 0) {
						// there are files that could not be converted
						dialogs.showInformationMessage(EssexApp.appDetailName, EssexLanguageBroker.getText("txt.mergeComplete", "Your file conversion is complete!"));
						String errorMessage = EssexLanguageBroker.getText("txt.brokenFiles", " Multi PDF Converter has detected a problem with one of your files. Please refer to our help page and try again")+" :";
						List<String> broken = converter.broken;
						for (int k = 0; k < broken.size(); k++) {
							File file = new File(broken.get(k));
							if (k == 0) {
								errorMessage += " "+file.getName();
							} else {
								errorMessage += ", "+file.getName();
							}
						}

						// show label
						Label label = new Label();
						label.setText(errorMessage);
						label.setWrapText(true);
						dialogs.getCenterVbox().getChildren().add(label);
					}
					else {
						// no broken files
						boolean isActivated = licenseEngine.isActivated();
						if (isActivated) {
							dialogs.showInformationMessage(EssexLanguageBroker.getText("txt.mergeComplete", "Your file conversion is complete!"));

							// determine convert time
							long secDiff = (System.currentTimeMillis() / 1000) - mergeStartTime;
							if (secDiff < 1)
								secDiff = 1;

							String fileWord = "file";
							if (files.size() >= 2) {
								fileWord = "files"; // plural
							}

							String timeMessage = EssexLanguageBroker.getText("txt.mergedInSeconds", "({0} {1} converted in {2} seconds!)", new Object[]{files.size(), fileWord, secDiff});
							String timeMessageSecondLessThan2 = EssexLanguageBroker.getText("txt.mergedInSecond", "({0} {1} converted in {2} second!)", new Object[]{files.size(), fileWord, secDiff});

							Label filePath = new Label("The converted " + fileWord + " can be found here: " + resultFolder.getPath());
							filePath.setWrapText(true);
							filePath.setAlignment(Pos.CENTER);
							filePath.setTextAlignment(TextAlignment.CENTER);
							Label label = new Label();
							label.setAlignment(Pos.CENTER);
							// show time mesage
							if (secDiff < 2) {
								label.setText(timeMessageSecondLessThan2);
							} else {
								label.setText(timeMessage);
							}

							dialogs.getCenterVbox().getChildren().addAll(filePath, label);
						} else {
							// show no activated message
							showMergeCompletedNoLicense(resultFolder.getPath(), files.size());
						}

						// open file if selected
						if (openCheckbox.isSelected()) {
							// open file here
							logger.debug("Running external command to open file, thread: " + Thread.currentThread().getName());
							EssexApp.systemOpenFile(resultFolder);
						}

						// save selected path
						settings.set("resultSavePath", resultFolder.getAbsolutePath());
					}
				});

				job.setOnCancelled(workerStateEvent -> {
					// job was cancelled
					logger.debug("Converting job has been canceled");
					dialogs.showInformationMessage(EssexApp.appDetailName, "Job has been canceled. It can take several seconds to clean-up.");

					// show basic controls and hide cancel and progress label
					enableBasicControls();
					cancelMergeBtn.setVisible(false);
					progressBar.setVisible(false);
					progressBarLabel.setVisible(false);
				});

				 // Assigned to the job field first, so cancelMergeBtn can cancel this task while
				 // it runs.
				 Thread executor = new Thread(job);
		         executor.start();
			} catch (Exception exc) {
				this.logger.error(EssexApp.getStackTrace(exc));
				dialogs.showErrorDialog(EssexLanguageBroker.getText("txt.mergerError", "There were errors while converting."));
			}
		}
	}

	private void navigateToPurchasePage() {
		// As in getHelpUrl, anything other than Windows gets the mac page.
		String platform = EssexApp.isWindows() ? "win" : "mac";
		final String url = "http://imagetool.example/plans?"+platform+EssexApp.appVersion;
		EssexApp.openWebpage(url);
	}
}
