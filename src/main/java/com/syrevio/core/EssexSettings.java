/*
 * Keeps program settings in a JSON file and in the JSONObject held in settingsJson. The
 * constructor reads the whole file as UTF-8 into that object. Each typed set call puts one value
 * and then calls save, which rewrites the whole file at filePath. The getters return null instead
 * of throwing whenever the lookup raises JSONException, for example on a missing key.
 */
package com.syrevio.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EssexSettings {
    public JSONObject settingsJson;
    public String filePath;


    /**
     * filePath is kept so that save writes back to the same file the settings were read from.
     */
    public EssexSettings(String jsonFilePath){
        this.filePath=jsonFilePath;
        this.settingsJson = loadJson(jsonFilePath);

    }

    /**
     * A missing or unreadable file stops construction with a RuntimeException. Malformed JSON
     * gives an empty object instead, so the next save replaces the file's content with {}.
     */
    private JSONObject loadJson(String path){
        try {
            BufferedReader settings_stream = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), "UTF-8"));
            String json = IOUtils.toString(settings_stream);
            EssexApp.logger.debug("Loaded json: " + json);
            settings_stream.close();
            return new JSONObject(json);
        }catch (IOException e){
            throw new RuntimeException("Cannot read file: " + path);
        }catch (JSONException e){
            EssexApp.logger.error("Bad JSON was found, return new object");
            return new JSONObject();
        }
    }


    public void save(){
        try {
            EssexApp.logger.debug("Saving to: " + this.filePath);
            // The false append flag truncates the file, so each save replaces the whole content
            // rather than adding to it.
            Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(this.filePath), false), "UTF-8"));
            String json = this.settingsJson.toString();
            EssexApp.logger.debug("Data to save: " + json);
            out.append(json);
            out.flush();
            out.close();
        }catch (IOException e){
            EssexApp.logger.error("Cannot save: " + e.toString());
            throw new RuntimeException("Cannot save to file: " + this.filePath);
        }
    }

    /**
     * A failed put is only printed, and save still runs with the unchanged object. Every call
     * writes the file, so setting three keys means three full writes.
     */
    public void set(String key,String value){
        try {
            this.settingsJson.put(key,value);
        }catch (JSONException e){
            e.printStackTrace();
        }
        this.save();
    }
    public void set(String key,JSONArray value){
        try {
            this.settingsJson.put(key,value);
        }catch (JSONException e){
            e.printStackTrace();
        }
        this.save();
    }
    public void set(String key,Boolean value){
        try {
            this.settingsJson.put(key,value);
        }catch (JSONException e){
            e.printStackTrace();
        }
        this.save();
    }

    public String get(String key){
        try{
            return this.settingsJson.getString(key);
        }catch (JSONException e){
            return null;
        }
    }
    /**
     * The Boolean wrapper lets null mean a failed lookup, which callers can tell apart from a
     * stored false.
     */
    public Boolean getBoolean(String key){
        try{
            return this.settingsJson.getBoolean(key);
        }catch (JSONException e){
            return null;
        }
    }
    public JSONArray getArray(String key){
        try {
            return this.settingsJson.getJSONArray(key);
        }catch (JSONException e){
            return null;
        }
    }
}
