/*
 * Checks and activates a license key against a remote HTTP service, taking the key first from an
 * encrypted file beside the jar and then from the app settings. checkValidate picks a key, stores
 * it as workingKey and asks the server for its status through getKeyStatus, which sends the
 * request with post and parses the reply in _connection. doActivation does the same against the
 * activation endpoint and saves accepted keys to the settings. When a request fails for lack of
 * network, isNoNetwork is set, and isActivated later weighs it with the stored "noNetworkUse"
 * setting to decide whether a known key counts offline. getInstance hands out one shared instance,
 * so all callers share this state.
 */
package com.syrevio.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javafx.scene.web.WebEngine;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Class for working with remote licencing
 *
 * To configure debug server host use "host" field
 *
 */
public class EssexLicense {
    /**
     * Shared instance, created by the first getInstance call and reused after that.
     */
    private static EssexLicense
            _instance = null
            ;
    /**
     * Base URL that every request method puts before its endpoint path, for example host +
     * "/validate/" + the app signature.
     */
    public String
            host = "https://license.docsuite.example"
            ;
    /**
     * licenseSettingsKey names the settings entry where doActivation stores an accepted key and
     * checkValidate reads it; workingKey is the last key checkValidate tried and stays null until
     * then.
     */
    private String
            licenseSettingsKey = "license"
            ,workingKey
            ;
    private Logger
            logger = EssexApp.logger
            ;
    /**
     * isNoNetwork is set by get on an unknown host and by post on an unknown host or a timeout;
     * nothing in this class sets it back to false.
     */
    private boolean
            isLicenseFile = false
            ,isNoNetwork = false
            ;
    /**
     * Starts undefined; checkValidate changes it only to a valid status, while doActivation stores
     * whatever status the server returns.
     */
    private String
            currentStatus = EssexLicenseStatus.STATUS_UNDEFINED
            ;
    /**
     * Connect and read timeout in milliseconds (10 seconds), used by both get and post.
     */
    private Integer
            defaultTimeout = 10000
            ;

    public static EssexLicense getInstance(){
        if( _instance == null ){
            _instance = new EssexLicense();
        }
        return _instance;
    }

    public void setHost( String host ){
        this.host = host;
    }

    /**
     * Returns null for every failure: a missing or unreadable file, a decryption or JSON error,
     * missing "license"/"application" fields or a foreign signature. Exceptions are logged and
     * swallowed.
     */
    public String getLicenseKeyFromFile(){

        String keyFileName = getExpectedKeyFileName();
        String exePath = EssexApp.getJarWorkingFolder();

        File licenseKeyFile = new File( exePath, keyFileName );

        logger.debug("Check for license key file at: "+licenseKeyFile.getPath());

        if( licenseKeyFile.exists() && licenseKeyFile.isFile() ){

            if( licenseKeyFile.canRead() ){

                try {
                    String encryptedContent = FileUtils.readFileToString( licenseKeyFile );
                    String decrypted = EssexApp.base64AesDecrypt( encryptedContent );
                    logger.debug( "Decoded license file: "+decrypted );
                    JSONObject licenseFile = new JSONObject( decrypted );

                    if( !licenseFile.has("license") || !licenseFile.has("application") ){
                        logger.error("Provided license key file has wrong structure, no license/application found");
                        return null;
                    }

                    String application = licenseFile.getString( "application" );

                    // A key file made for another application signature is rejected even if its
                    // key is well formed.
                    if( !EssexApp.appSignature.equals( application ) ){
                        logger.error("Provided license key file has wrong application signature");
                        return null;
                    }

                    String licenseKey = licenseFile.getString( "license" );

                    logger.debug( "Using license key from file: "+licenseKey );

                    return licenseKey;

                }catch (Exception ioe ){
                    logger.error( EssexApp.getStackTrace( ioe ) );
                }

            }else{
                logger.error( "License key file was found but is not readable " + licenseKeyFile.getPath() );
            }

        }

        return null;

    }

    public String getStatus(){
        return currentStatus;
    }

    /**
     * The name is "el", then the first 8 hex digits of the upper-cased MD5 of the app signature,
     * then ".key"; a digest starting "3F2A9C01..." gives "el3F2A9C01.key".
     */
    public String getExpectedKeyFileName(){

        String signature = DigestUtils.md5Hex( EssexApp.appSignature ).toUpperCase();
        return "el" + signature.substring( 0, 8 ) + ".key";

    }

    /**
     * With a working key and a failed network request, the first such check stores noNetworkUse=on
     * and returns true. A later offline check that finds the setting already on returns false.
     * Otherwise an "activated" status returns true and turns a present setting off.
     */
    public boolean isActivated(){

        String noNetworkUse = EssexApp.settings.get( "noNetworkUse" );

        if( this.workingKey != null && isNoNetwork ){

            EssexApp.settings.set( "noNetworkUse", "on" );

            if( noNetworkUse != null && noNetworkUse.equals("on") ) {
                logger.debug( "It seems that there is no internet connection, but key exists, but noNetworkUse is on, assuming: not-activated" );
                return false;
            }

            logger.debug( "It seems that there is no internet connection, but key exists, assuming: activated" );
            return true;

        }else if( currentStatus.equals( EssexLicenseStatus.STATUS_ACTIVATED ) ){

            if( noNetworkUse != null ){
                EssexApp.settings.set( "noNetworkUse", "off" );
            }
            return true;

        }

        return false;

    }

    /**
     * Tries the file key before the settings key; the first one the server reports as "activated"
     * sets currentStatus and ends the search. workingKey keeps the last key tried even if it was
     * invalid, which the offline branch of isActivated depends on. If neither key is valid,
     * currentStatus is left as it was.
     */
    public void checkValidate(){

        String keyFromFile = getLicenseKeyFromFile();
        String keyFromSettings = EssexApp.settings.get( this.licenseSettingsKey );

        logger.debug( "Key from file: " + keyFromFile + ", key from settings: " + keyFromSettings );

        String status;

        if( keyFromFile != null ){

            this.workingKey = keyFromFile;

            status = getKeyStatus( keyFromFile );

            if( isStatusValid( status ) ){
                this.currentStatus = status;
                return;
            }else{
                logger.error("Invalid status for key from file: " + keyFromFile + ", " + status );
            }
        }

        if( keyFromSettings != null ){

            this.workingKey = keyFromSettings;

            status = getKeyStatus( keyFromSettings );

            if( isStatusValid( status ) ){
                this.currentStatus = status;
                return;
            }else{
                logger.error("Invalid status for key from settings: " + keyFromSettings + ", " + status );
            }
        }

        logger.debug("No valid key found to check validation");

    }

    public String getWorkingKey(){
        return this.workingKey;
    }

    /**
     * Only "activated" passes; "waiting", "expired" and the overflow statuses all count as
     * invalid.
     */
    public boolean isStatusValid( String status ){
        return EssexLicenseStatus.STATUS_ACTIVATED.equals( status );
    }

    public boolean isKeyValid( String key ){

        String status = getKeyStatus( key );

        return isStatusValid( status );

    }

    /**
     * Posts the key to host/validate/<signature> and returns the "status" field of the reply. It
     * returns undefined when post yields null or the field is missing.
     */
    public String getKeyStatus( String key ){

        String uri = host + "/validate/" + EssexApp.appSignature;

        logger.info("Getting key " + key + " status" );

        JSONObject response = post( uri, key );

        try{

            if( response != null ){
                String status = response.getString( "status" );
                logger.debug("Key " + key + " has status: " + status );
                return status;
            }

        }catch( Exception e ){
            logger.error( EssexApp.getStackTrace( e ) );
        }

        return EssexLicenseStatus.STATUS_UNDEFINED;

    }

    /**
     * Clears currentStatus before posting, so a failed request cannot leave an older "activated"
     * status behind. A "waiting" key is saved to the settings but usually makes this method return
     * false, since isActivated accepts only "activated" unless its offline branch applies.
     */
    public boolean doActivation( String key ){

        String uri = host + "/activation/" + EssexApp.appSignature;

        logger.info( "Calling activation" );

        currentStatus = EssexLicenseStatus.STATUS_UNDEFINED;

        JSONObject response = post( uri, key );

        if( response == null ){
            return false;
        }

        try {

            currentStatus = response.getString( "status" );

            if (
                    currentStatus.equals( EssexLicenseStatus.STATUS_ACTIVATED )
                        ||
                    currentStatus.equals( EssexLicenseStatus.STATUS_WAITING_FOR_ACTIVATION )
                ){
                logger.debug( "License " + key + " has been activated successfully" );
                EssexApp.settings.set( licenseSettingsKey, key );
            }

        }catch ( Exception e ){
            logger.error( EssexApp.getStackTrace( e ) );
        }

        return this.isActivated();

    }

    /**
     * A failed request gives a null response; the resulting NullPointerException is caught here,
     * so the method returns null.
     */
    public String getLatestVersion(){

        String uri = this.host + "/update/" + EssexApp.appSignature;
        JSONObject response = this.get( uri );

        try {
            return response.getString("version");
        }catch ( Exception e ){
            logger.error( EssexApp.getStackTrace( e ) );
            return null;
        }

    }

    /**
     * Reads the "ga" field from host/ga/; a failed request ends in null, as in getLatestVersion.
     */
    public String getGA(){

        String uri = this.host + "/ga/";
        JSONObject response = this.get( uri );

        try {
            return response.getString("ga");
        }catch ( Exception e ){
            logger.error( EssexApp.getStackTrace( e ) );
            return null;
        }

    }

    /**
     * The "License Key:" marker is searched in the serialized page, but the key is taken from the
     * DOM. The loop returns on its first pass, so only the first <pre> element's first line is
     * used. It returns null when the marker or any <pre> is missing.
     */
    public String findKeyWebEngine( WebEngine webEngine ){

        Document doc = webEngine.getDocument();
        String lookupLicenseStr = "License Key:";

        String html = (String) webEngine.executeScript("document.documentElement.outerHTML");

        if( html.contains( lookupLicenseStr ) ){

            logger.debug("Found license key: stmt in response html");

            NodeList elements = doc.getElementsByTagName("pre");

            for ( int i = 0; i < elements.getLength(); i++ ){

                String text = elements.item(i).getTextContent().trim();

                final String[] keys = text.split("\\r?\\n");

                String licenseKey = keys[0];

                logger.debug( "Found the next first key in response html: " + licenseKey );

                return licenseKey;

            }

        }

        return null;

    }

    /**
     * Only an unknown host sets isNoNetwork here; a timeout arrives as an IOException and is only
     * logged.
     */
    public JSONObject get( String uri )
    {
        try {

            logger.info( "g request init" );

            URL url = new URL(uri);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(defaultTimeout);
            conn.setReadTimeout(defaultTimeout);
            conn.setRequestProperty("User-Agent", EssexApp.appName + " " + EssexApp.appVersion);

            return _connection( conn );

        } catch ( UnknownHostException uhe ){
            logger.error( "Bad host" );
            logger.error( EssexApp.getStackTrace( uhe ) );
            isNoNetwork = true;
        } catch ( MalformedURLException e ) {
            logger.error( EssexApp.getStackTrace( e ) );
        } catch ( IOException e ){
            logger.error( EssexApp.getStackTrace( e ) );
        }

        return null;

    }

    /**
     * Sends the form body key=<Base64 of key>&uhid=...&uuid=.... A null key throws
     * NullPointerException out of this method, since only network and I/O exceptions are caught.
     */
    public JSONObject post( String uri, String key )
    {
        try {

            String uhid = EssexApp.getHardwareUniqueIdent();
            String uuid = EssexApp.getUserUniqeIdent();

            logger.debug( "Uhid: "+uhid + " " + "Uuid: " + uuid );
            logger.info( "p request init" );

            URL url = new URL( uri );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(defaultTimeout);
            conn.setReadTimeout(defaultTimeout);
            conn.setDoOutput(true);
            conn.setAllowUserInteraction( false );

            conn.setRequestMethod( "POST" );

            conn.setRequestProperty( "User-Agent", EssexApp.appName + " " + EssexApp.appVersion );
            conn.setRequestProperty( "Content-Type", "application/json" );
            // setRequestProperty replaces the earlier value, so the request is sent as
            // form-urlencoded, not JSON.
            conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );

            // Encodes with the platform default charset; the key "ABC" becomes "QUJD".
            byte[] encodedBytes = Base64.encodeBase64( key.getBytes() );
            String license_key = new String( encodedBytes );

            String input = "key="+license_key;

            input += "&uhid="+uhid;
            input += "&uuid="+uuid;

            // Getting the output stream opens the connection, so every header must be set before
            // this line.
            OutputStream os = conn.getOutputStream();
            os.write( input.getBytes() );
            os.flush();

            return _connection( conn );

        } catch ( UnknownHostException uhe ){
            logger.error( EssexApp.getStackTrace( uhe ) );
            isNoNetwork = true;
        } catch ( SocketTimeoutException te ){
            logger.error( EssexApp.getStackTrace( te ) );
            isNoNetwork = true;
        } catch ( MalformedURLException e ) {
            logger.error( EssexApp.getStackTrace( e ) );
        } catch ( IOException e ){
            logger.error( EssexApp.getStackTrace( e ) );
        }

        return null;

    }

    /**
     * On 200 it reads the input stream, otherwise the error stream, so JSON in an error reply is
     * still parsed. Only the first line is read. It must be an object holding a "response" object;
     * a missing stream or a JSON error yields null.
     */
    private JSONObject _connection( HttpURLConnection conn ){

        try {

            InputStream is = null;

            if( conn.getResponseCode() == 200 ){
                is = conn.getInputStream();
            } else {
                logger.error( "Bad response code: " + conn.getResponseCode() );
                is = conn.getErrorStream();
            }

            if( is == null ){
                return null;
            }

            BufferedReader br = new BufferedReader( new InputStreamReader( is ) );
            String output = br.readLine();
            logger.info( "Remote request response: " + output );

            conn.disconnect();

            try {

                JSONObject json = new JSONObject( output );
                // A reply without a "response" object throws JSONException, which the catch below
                // turns into null.
                return json.getJSONObject("response");

            } catch ( JSONException e ){
                logger.error( EssexApp.getStackTrace( e ) );
            }

        } catch( IOException e ){
            logger.error( EssexApp.getStackTrace( e ) );
        }

        return null;

    }

}
