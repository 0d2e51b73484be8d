/*
 * Small stateless device and text helpers: a camera-feature check, a network check, and an address
 * formatter that joins non-empty parts with a chosen separator.
 */
package ch.huber.storagemanager.helper.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UtilsHelper {

    public static boolean isPhoneWithCamera(Context context) {
        // FEATURE_CAMERA_ANY counts front, back or external cameras.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active default network this returns null, which is reported as offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A network that is still connecting already counts as online.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Each empty part is skipped without a separator, so none appears at the start or is doubled.
     * For example, with separator ", " and the values "CH", "", "Main", "5", "Bern", "3000", the
     * result is "CH, Main, 5 Bern, 3000". Every part after country must be non-null because
     * isEmpty is called on it.
     */
    public static String getAddress(String separator, String country, String state, String streetName, String streetNumber, String city, String postCode) {
        String address = "";

        address += country;

        if ((!address.isEmpty()) && (!state.isEmpty())) {
            address += separator + state;
        } else {
            address += state;
        }

        if ((!address.isEmpty()) && (!streetName.isEmpty())) {
            address += separator + streetName;
        } else {
            address += streetName;
        }

        if ((!address.isEmpty()) && (!streetNumber.isEmpty())) {
            address += separator + streetNumber;
        } else {
            address += streetNumber;
        }

        if ((!address.isEmpty()) && (!city.isEmpty())) {
            // City follows a street number after a single space, but follows other parts after the
            // separator.
            if (streetNumber.isEmpty()) {
                address += separator + city;
            } else {
                address += " " + city;
            }
        } else {
            address += city;
        }

        if ((!address.isEmpty()) && (!postCode.isEmpty())) {
            address += separator + postCode;
        } else {
            address += postCode;
        }

        return address;
    }
}
