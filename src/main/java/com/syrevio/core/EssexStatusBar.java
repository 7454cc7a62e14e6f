/*
 * Adds a small label to the bottom-left corner of the given AnchorPane. The label shows the
 * licence status and the app version. The constructor fills the label once through getData and
 * then starts a JavaFX Timeline that calls refreshData every interval seconds, for as long as the
 * application runs.
 */
package com.syrevio.core;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.util.Duration;

public class EssexStatusBar {
    private Label label = new Label();
    /**
     * This value is read only when the constructor builds the timer, so changing it afterwards
     * does not change the refresh period.
     */
    public Integer interval = 30;


    public EssexStatusBar(AnchorPane rootPane){
        Font defaultFont = Font.getDefault();
        label.setText(this.getData());
        label.setFont(Font.font(defaultFont.getName(), 10));
        AnchorPane.setBottomAnchor(label, 0.0);
        AnchorPane.setLeftAnchor(label, 0.0);
        rootPane.getChildren().add(label);
        activateTimer();
    }

    private void activateTimer(){
        // The Timeline runs the handler on the JavaFX application thread, where changing the
        // label's text is allowed.
        Timeline worker = new Timeline(new KeyFrame(Duration.seconds(this.interval), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                refreshData();
            }
        }));
        worker.setCycleCount(Animation.INDEFINITE);
        worker.play();
    }

    public void refreshData(){
        this.label.setText(this.getData());
    }

    /**
     * When the licence is active the text reads like "Status: Active; Version {0}", and otherwise
     * only the version part is shown. Memory use is written to the debug log but never shown in
     * the label, so 268435456 bytes of total memory would be logged as 256M.
     */
    public String getData(){
        String val = "";
        if(EssexLicense.getInstance().isActivated()){
            val += EssexLanguageBroker.getText("sys.barStatus", "Status: {0}", "Active") + "; ";
        }

        long total=Runtime.getRuntime().totalMemory();
        long mem_usage = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
        EssexApp.logger.debug("Memory usage: " + (mem_usage/(1024*1024)) + "M of " + (total/(1024*1024)));
        val += EssexLanguageBroker.getText("txt.version", "Version {0}", EssexApp.appVersion);
        return val;
    }
}
