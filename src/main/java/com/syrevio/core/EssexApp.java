/*
 * Holds the core's shared static state and helpers: a logger created at class load with a console
 * appender at DEBUG, the settings object and the identity strings that callers assign before use.
 * Other helpers open targets with the operating system's handler, format stack traces, compare
 * dotted version numbers, extract file extensions, decrypt Base64 AES text with a key derived from
 * appSignature, and build hardware and user identifiers. The decrypt helper needs appSignature to
 * be set first, and getUserUniqeIdent needs settings to be set first.
 */
package com.syrevio.core;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Shared state and helpers of the core: logger, settings, application identity
 *
 */
public class EssexApp {
    public static String LOG_PATTERN = "%d{ISO8601} %-5p [%t] %m%n";
    /**
     * Static fields initialise in textual order, so LOG_PATTERN already holds its value when
     * createLogger reads it.
     */
    public static Logger logger = createLogger();
    public static EssexSettings settings;
    public static String
            logPath
            ,appName
            ,appDetailName
            ,appVersion
            ,appSignature
            ;
    public static String userIdentProp = "uuid";

    private static Logger createLogger(){
        Logger log = Logger.getLogger(EssexApp.class);
        log.setLevel(Level.DEBUG);
        log.addAppender(new ConsoleAppender(new PatternLayout(LOG_PATTERN)));
        return log;
    }

    public static String getJarWorkingFolder(){
        try {
            // The code source is either a jar file or a classes folder: a folder is returned as it
            // is, a jar yields its parent folder, and any failure falls back to the current
            // working directory.
            File location = new File(EssexApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return location.isDirectory() ? location.getPath() : location.getParent();
        } catch (Exception e) {
            logger.error(getStackTrace(e));
            return new File("").getAbsolutePath();
        }
    }

    public static boolean isWindows(){
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    private static boolean isMac(){
        return System.getProperty("os.name").toLowerCase().startsWith("mac");
    }

    // hand a file, folder or url to the system's opener
    private static void systemOpen(String target){
        // Each platform's command passes the target to the system's default handler; the process
        // is started without waiting for it, and a start failure is only logged.
        String[] command;
        if (isWindows()) {
            command = new String[]{"rundll32", "url.dll,FileProtocolHandler", target};
        } else if (isMac()) {
            command = new String[]{"open", target};
        } else {
            command = new String[]{"xdg-open", target};
        }
        try {
            logger.debug("Opening: " + target);
            new ProcessBuilder(command).start();
        } catch (IOException e) {
            logger.error(getStackTrace(e));
        }
    }

    public static void systemOpenFile(File file){
        systemOpen(file.getAbsolutePath());
    }

    public static void openWebpage(String url){
        systemOpen(url);
    }

    public static void openEmailClient(String address){
        systemOpen("mailto:" + address);
    }

    public static String getStackTrace(Throwable throwable){
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String strJoin(String[] parts, String separator){
        return String.join(separator, parts);
    }

    /** @return above 0 when a is newer than b, 0 when equal, below 0 when older */
    public static int compareVersions(String a, String b){
        // Parts missing from the shorter version count as zero, so "1.2" equals "1.2.0", and parts
        // compare as numbers, so "1.10" is newer than "1.9"; a non-numeric part throws
        // NumberFormatException.
        String[] partsA = a.trim().split("\\.");
        String[] partsB = b.trim().split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            long numA = i < partsA.length ? Long.parseLong(partsA[i]) : 0;
            long numB = i < partsB.length ? Long.parseLong(partsB[i]) : 0;
            if (numA != numB) {
                return Long.compare(numA, numB);
            }
        }
        return 0;
    }

    public static String getExtension(String fileName){
        int dot = fileName.lastIndexOf('.');
        // Returns the text after the last dot in lower case: "Photo.JPG" gives "jpg", "a.tar.gz"
        // gives "gz", and a name without a dot gives an empty string.
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
    }

    public static String base64AesDecrypt(String encrypted) throws GeneralSecurityException{
        // The key is the first 16 bytes of the SHA-256 digest of appSignature, which makes it
        // AES-128; a wrong key or damaged input surfaces as a GeneralSecurityException.
        byte[] key = Arrays.copyOf(DigestUtils.sha256(appSignature), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return new String(cipher.doFinal(Base64.decodeBase64(encrypted.trim())), StandardCharsets.UTF_8);
    }

    public static String getHardwareUniqueIdent(){
        // Concatenates the OS name, the architecture, the host name and the hex MAC address of
        // every interface that has one, then hashes the result to 32 hex digits; if a lookup
        // fails, the part gathered so far is still hashed.
        StringBuilder ident = new StringBuilder(System.getProperty("os.name") + System.getProperty("os.arch"));
        try {
            ident.append(InetAddress.getLocalHost().getHostName());
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac != null) {
                    ident.append(Hex.encodeHexString(mac));
                }
            }
        } catch (IOException e) {
            logger.error(getStackTrace(e));
        }
        return DigestUtils.md5Hex(ident.toString());
    }

    public static String getUserUniqeIdent(){
        // The first call generates a random UUID and sets it under userIdentProp; later calls
        // return whatever settings holds for that key.
        String ident = settings.get(userIdentProp);
        if (ident == null) {
            ident = UUID.randomUUID().toString();
            settings.set(userIdentProp, ident);
        }
        return ident;
    }
}
