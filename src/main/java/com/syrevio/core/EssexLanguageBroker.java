/*
 * Loads a UTF-8 properties stream into a shared static bundle and pushes its translations into a
 * JavaFX scene and its menus. Keys of the form "id.<nodeId>" set the text of labeled scene nodes,
 * and keys of the form "menu.<id>" set the text of menu items passed in separately. The getText
 * methods look up prefixed keys for code-built strings, falling back to a default and optionally
 * filling MessageFormat placeholders. All state is static, so a language must load successfully
 * before scene updates or lookups return translations.
 */
package com.syrevio.core;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;

import org.apache.log4j.Logger;

public class EssexLanguageBroker {

    /**
     * Replaced only when a stream parses, so after a failed load the previous bundle and language
     * name stay in effect.
     */
    public static ResourceBundle currentBundle;
    public static String currentLanguage;
    public static Logger logger = EssexApp.logger;
    /**
     * Shared by menu and getText lookups so each missing key is logged at most once per run.
     */
    public static ArrayList<String> keysWithNoTranslation = new ArrayList<>();
    /**
     * Prepended only in getText(String), not to the "id." or "menu." keys applied to the scene.
     */
    public static String keyPrefix = "";

    public static void switchLanguage(String name, InputStream stream, Scene scene){
        loadLanguage(name, stream);
        setCurrentLanguage(scene);
    }

    public static void switchLanguage(String name, InputStream stream, Scene scene, ArrayList<MenuItem> menuItems){
        loadLanguage(name, stream);
        setCurrentLanguage(scene, menuItems);
    }

    public static void loadLanguage(String name, InputStream stream){

        logger.debug("Loading language: " + name);

        try {

            // If reading fails, the exception is logged and switchLanguage goes on to reapply the
            // previously loaded language.
            currentBundle = new PropertyResourceBundle(new InputStreamReader(stream, "UTF-8"));
            currentLanguage = name;

        } catch (Exception e) {

            logger.error(EssexApp.getStackTrace(e));

        }

    }

    public static void setCurrentLanguage(Scene scene){
        setCurrentLanguage(scene, new ArrayList<MenuItem>());
    }

    public static void setCurrentLanguage(Scene scene, ArrayList<MenuItem> menuItems){

        if(currentBundle==null || currentLanguage==null){
            logger.error("currentBundle or currentLanguage is null");
            return;
        }

        Enumeration<String> keys = currentBundle.getKeys();

        // Keys of the form "id.<nodeId>" translate the scene node with that id
        while (keys.hasMoreElements()) {

            final String key = keys.nextElement();

            if (key.startsWith("id.")) {

                // For example, key "id.okButton" becomes the CSS selector "#okButton".
                String lookupID = "#" + key.replace("id.", "");
                Node elm = scene.lookup(lookupID);

                if (elm != null) {
                    try {
                        // A node that is not Labeled throws ClassCastException here, which is
                        // logged, and the loop moves on to the next key.
                        Labeled elmWithText = (Labeled) elm;
                        elmWithText.setText(currentBundle.getString(key));
                        logger.debug("setText for " + key + ", language " + currentLanguage);

                    } catch (Exception e) {

                        logger.error(EssexApp.getStackTrace(e));

                    }

                } else {
                    logger.debug("no elm with key " + key + ", language " + currentLanguage);
                }
            }

        }

        for (MenuItem item : menuItems) {

            String id = item.getId();

            // Items without an id cannot be matched to a key and are skipped silently.
            if (id != null) {

                String key = "menu." + id;

                if (currentBundle.containsKey(key)) {

                    item.setText(currentBundle.getString(key));
                    logger.debug("setText for " + key + ", language " + currentLanguage);

                } else {
                    if(!keysWithNoTranslation.contains(key)) {
                        logger.error("Translation not found for key: " + key);
                        keysWithNoTranslation.add(key);
                    }
                }

            }

        }

    }

    public static String getText(String key, String defaultText) {

        String result = getText(key);

        return result == null ? defaultText : result;

    }

    public static String getText(String key, String defaultText, Object... list){

        String txt = getText(key, defaultText);
        // For example, the text "Saved {0} files" with argument 3 gives "Saved 3 files"; the
        // default text is formatted too, so its single quotes act as MessageFormat quoting.
        MessageFormat format = new MessageFormat(txt);

        return format.format(list);

    }

    public static String getText(String key) {

        String k = keyPrefix + key;

        if(currentBundle != null && currentBundle.containsKey(k)){

            return currentBundle.getString(k);

        } else {

            // Log each missing key only once
            if (!keysWithNoTranslation.contains(k)) {
                logger.error("Translation not found for key: " + k);
                keysWithNoTranslation.add(k);
            }

        }

        return null;

    }

}
