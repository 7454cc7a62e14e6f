/*
 * Runs one dialog inside the window over an AnchorPane. The dialog pane comes from FXML and is
 * laid over the root, every other enabled child is disabled while it shows, and all of it is
 * restored when it is dismissed. Each show method first calls clear() to reset the title, buttons,
 * handlers, anchors and center box, then fills the center VBox, then calls show(). Controls are
 * found by CSS id through the scene captured at construction. Web page dialogs load a URL tagged
 * with a _ga value, which is cached in app settings or fetched on a background thread, and they
 * watch the loaded page for a license key that can be activated from a separate window.
 */
package com.syrevio.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

public class EssexDialogs {

    /**
     * A single field reused by every license prompt; clear() empties it, so read its text before
     * the dialog is cleared.
     */
    public TextField licenseTextField = new TextField();
    public AnchorPane rootPane;
    public Scene scene;
    /**
     * Holds the nodes that show() disabled itself; clear() re-enables only these, so nodes that
     * were already disabled stay disabled.
     */
    private List<Node> elmDisabled = new ArrayList<>();
    @FXML
    public BorderPane dialogPane;
    /**
     * Saved in the constructor so that clear() can undo the stretching done by the web page
     * dialog.
     */
    public double defaultRightAnchor, defaultLeftAnchor;
    public double defaultHeight;
    public EssexLicense licenseEngine;
    /**
     * Settings key under which the fetched _ga value is cached.
     */
    public String _ga_prop = "_ga";


    public EssexDialogs(AnchorPane rootPane) {

        try {
            // Passing this as controller lets FXMLLoader inject dialogPane, so the load must come
            // before any use of dialogPane below; a load failure is rethrown unchecked without its
            // cause.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("EssexDialogs.fxml"));
            loader.setController(this);
            rootPane.getChildren().add(loader.load());
        } catch (Exception e) {
            throw new RuntimeException("Can not load dialogs fxml");
        }

        this.rootPane = rootPane;
        dialogPane.setVisible(false);
        // The getters look controls up through this scene, so rootPane must already belong to a
        // scene when the constructor runs.
        scene = rootPane.getScene();
        getButtonCancel().setVisible(false);
        licenseEngine = EssexLicense.getInstance();

        defaultRightAnchor = AnchorPane.getRightAnchor(dialogPane);
        defaultLeftAnchor = AnchorPane.getLeftAnchor(dialogPane);
        defaultHeight = dialogPane.getHeight();

        setDefaultEvents();

    }

    public void showInformationMessage(String top){
        clear();
        getLabelTop().setText(top);
        show();
    }

    public void showInformationMessage(String top, String message){

        clear();

        Label mbox = new Label();
        mbox.setText(message);
        mbox.setAlignment(Pos.CENTER);
        mbox.setTextAlignment(TextAlignment.CENTER);
        mbox.setWrapText(true);

        // The inner call runs clear() again, which empties the center box, so the message label is
        // added only after it returns.
        showInformationMessage(top);
        getCenterVbox().getChildren().add(mbox);

    }


    public void showLicenseInput(String defaultKey){
        clear();
        getButtonCancel().setVisible(true);
        // The key is prefilled here; licenseTextField holds whatever the user enters until the
        // next clear().
        licenseTextField.setText(defaultKey);
        getLabelTop().setText(EssexLanguageBroker.getText("sys.productInfo", "Product Registration"));

        HBox area = new HBox();
        area.setAlignment(Pos.CENTER);
        area.setSpacing(5);
        Label label = new Label(EssexLanguageBroker.getText("sys.entLicKey", "Enter license key: "));
        area.getChildren().addAll(label, licenseTextField);

        getCenterVbox().getChildren().addAll(area);

        show();
    }

    public void showOpenWebPageDialog(String url, String _ga, String btnName){

        clear();
        getButtonOk().setText(btnName);
        // Appends the value as a query parameter, URL-encoded as UTF-8: a URL with no '?' gets
        // "?_ga=" and one that already has a query gets "&_ga=". With a null value the URL is left
        // unchanged.
        if(_ga != null)
            url += ( url.contains("?") ? "&" : "?" ) + "_ga=" + URLEncoder.encode(_ga, StandardCharsets.UTF_8);

        // Stretches the dialog across the full width and raises its bottom edge by 8% of the root
        // height, e.g. 48 px on a 600 px root; clear() restores the saved side anchors and drops
        // the bottom one.
        double height = rootPane.getHeight()*0.08;
        AnchorPane.setRightAnchor(dialogPane, 0d);
        AnchorPane.setLeftAnchor(dialogPane, 0d);
        AnchorPane.setBottomAnchor(dialogPane, height);

        final WebView webView = new WebView();
        final WebEngine webEngine = webView.getEngine();
        // Offer activation whenever a license key shows up in the loaded page
        webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                // Runs on every load-state transition, not only on success, and asks the license
                // engine to search the current page; a null result means there is nothing to
                // offer.
                final String key = licenseEngine.findKeyWebEngine(webEngine);
                if(key!=null) {
                    // The prompt is built in a new Stage rather than in this dialog, so the web
                    // page stays open behind it.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {

                            final Stage st = new Stage();
                            st.setTitle("License key detected");

                            Label mbox = new Label();
                            mbox.setText("Would you like to activate license key "+key+"?");
                            mbox.setAlignment(Pos.CENTER);
                            mbox.setTextAlignment(TextAlignment.CENTER);
                            mbox.setWrapText(true);

                            VBox vbox = new VBox(10);
                            vbox.setAlignment(Pos.CENTER);
                            vbox.setPadding(new Insets(20, 20, 20, 20));

                            Button btn_ok = new Button();
                            Button btn_close = new Button();
                            btn_ok.setText("Yes");
                            btn_close.setText("No, not now");
                            HBox hbox = new HBox(10);
                            hbox.setAlignment(Pos.BOTTOM_RIGHT);
                            hbox.setPadding(new Insets(20, 20, 20, 20));
                            hbox.getChildren().addAll(btn_ok, btn_close);

                            btn_close.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    st.close();
                                }
                            });

                            btn_ok.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    st.close();
                                    // Closes the prompt first, then passes the detected key to the
                                    // license engine.
                                    licenseEngine.doActivation(key);
                                }
                            });

                            vbox.getChildren().addAll(mbox, hbox);

                            st.setScene(new Scene(vbox, 400, 100));
                            st.show();

                        }
                    });
                }
            }
        });
        webView.setCache(false);
        getCenterVbox().getChildren().add(webView);
        show();

        EssexApp.logger.debug("Loading url for web view " + url);
        // The listener was attached before loading starts, so no state change of this load is
        // missed.
        webEngine.load(url);

    }

    public void showDialogWithGa(String url){
        showDialogWithGa(url, "Close");
    }

    public void showDialogWithGa(final String url, final String btnName){

       // With a cached value the page opens at once on the calling thread; otherwise the value is
       // fetched off the FX thread.
       String ga = EssexApp.settings.get(_ga_prop);

       if(ga!=null){

           showOpenWebPageDialog(url, ga, btnName);

       } else {

           Task job = new Task<Void>() {
               @Override
               public Void call() throws Exception {

                   // getGA runs on the worker thread. The dialog is queued back onto the FX thread
                   // even when it returns null, and in that case the URL is loaded without a _ga
                   // parameter.
                   final String ga = licenseEngine.getGA();

                   Platform.runLater(new Runnable() {
                       @Override
                       public void run() {
                           showOpenWebPageDialog(url, ga, btnName);
                       }
                   });

                   // Only a non-null value is cached, so a null result means another fetch on the
                   // next call.
                   if(ga!=null)
                       EssexApp.settings.set(_ga_prop, ga);

                   return null;
               }
           };

           // Task delivers this on the FX thread when call() throws. If getGA threw, no web page
           // dialog was queued and this error message shows instead.
           job.setOnFailed(new EventHandler<WorkerStateEvent>() {
               @Override
               public void handle(WorkerStateEvent workerStateEvent) {
                   showErrorDialog(EssexLanguageBroker.getText("txt.gaCheckFail", "There was an error while checking ga. Please, contact administrator."));
               }
           });

           // Each uncached call starts its own thread, and no reference to it is kept.
           Thread worker = new Thread(job);
           worker.start();
       }

    }

    /**
     * setOnMouseClicked replaces any earlier handler, so this restores the default where either
     * button just closes the dialog; clear() calls it to drop any handler set since the last show.
     */
    public void setDefaultEvents(){

        Button okBtn = getButtonOk();
        okBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                clear();
            }
        });

        Button cancelBtn = getButtonCancel();
        cancelBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                clear();
            }
        });

    }

    public Button getButtonOk(){
        // lookup returns null when no node in the scene has this id, and the cast throws if the
        // node has another type.
        return (Button) scene.lookup("#dialog_button_ok");
    }

    public Button getButtonCancel(){
        return (Button) scene.lookup("#dialog_button_cancel");
    }

    public Label getLabelTop(){
        return (Label) scene.lookup("#dialog_label_top");
    }

    public VBox getCenterVbox(){
        return (VBox) scene.lookup("#dialog_center_vbox");
    }

    public BorderPane getBottomBorderPane(){
        return (BorderPane) scene.lookup("#dialog_bottom_border_pane");
    }

    public void show(){

        elmDisabled.clear();

        // Disable the rest of the UI, remembering what to re-enable in clear()
        for(Node elm : rootPane.getChildren()){
            // Only nodes that are enabled now get disabled and recorded, so any earlier disabled
            // state survives clear().
            if(!elm.isDisabled()) {
                elm.setDisable(true);
                elmDisabled.add(elm);
            }
        }

        // If the loop disabled the dialog pane itself, this re-enables it so its buttons stay
        // usable.
        dialogPane.setDisable(false);
        dialogPane.setVisible(true);

    }

    public void clear(){

        // A second clear() in a row finds the list already emptied below and re-enables nothing.
        for(Node elm : elmDisabled)
            elm.setDisable(false);

        getButtonCancel().setVisible(false);
        getButtonCancel().setText(EssexLanguageBroker.getText("sys.dialogBtnCancel", "Cancel"));
        getButtonOk().setText(EssexLanguageBroker.getText("sys.dialogBtnOk", "Ok"));
        setDefaultEvents();

        licenseTextField.setText("");
        getLabelTop().setText("");
        getCenterVbox().getChildren().clear();
        elmDisabled.clear();

        AnchorPane.setRightAnchor(dialogPane, defaultRightAnchor);
        AnchorPane.setLeftAnchor(dialogPane, defaultLeftAnchor);
        // Removing the bottom anchor lets the pane fall back to the preferred height set next.
        AnchorPane.setBottomAnchor(dialogPane, null);
        dialogPane.setPrefHeight(defaultHeight);

        dialogPane.setVisible(false);

    }

    public void showDebugDialog(){
        showInformationMessage(EssexLanguageBroker.getText("sys.debugInfo", "This dialog was deprecated"));
    }

    public void showErrorDialog(String message){
        showInformationMessage(EssexLanguageBroker.getText("sys.error", "Error"), message);
    }

    public void showVersionIsOkDialog(){

        // The title is the app's detail name and version joined by a space; the two labels are
        // added after the inner clear() and show() have run.
        showInformationMessage(EssexApp.appDetailName + " " + EssexApp.appVersion);

        Label label = new Label(EssexLanguageBroker.getText("sys.noUpdates", "No updates available."));
        // appName is passed as the argument for the {0} placeholder in the localized text.
        Label label2 = new Label(EssexLanguageBroker.getText("sys.latestVersion", "Good news, you are running the latest version of {0} ", new String[]{EssexApp.appName}));
        label2.setWrapText(true);
        label2.setAlignment(Pos.CENTER);

        getCenterVbox().getChildren().addAll(label,label2);

    }

}
