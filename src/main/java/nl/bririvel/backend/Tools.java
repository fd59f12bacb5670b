/*
 * Builds an HTTP Basic Authorization value: "user:password" Base64-encoded without line breaks,
 * prefixed by "Basic ".
 */
package nl.bririvel.backend;

import android.util.Base64;

public class Tools {
    public static String getBasicAuthenticationHeaderValue(String usr, String pwd) {
        String s = usr + ":" + pwd;
        byte[] b = s.getBytes();

        return "Basic " + new String(Base64.encode(b, Base64.NO_WRAP));
    }
}
