/*
 * Status strings the license server returns; EssexLicense compares the reply's "status" field
 * against these values.
 */
package com.syrevio.core;

public class EssexLicenseStatus {
    public static String STATUS_ACTIVATED = "activated";
    public static String STATUS_WAITING_FOR_ACTIVATION = "waiting";
    public static String STATUS_EXPIRED = "expired";
    public static String STATUS_USERS_OVERFLOW = "uuid_overflow";
    public static String STATUS_UHID_OVERFLOW = "uhid_overflow";
    public static String STATUS_UNDEFINED = "undefined";
}
