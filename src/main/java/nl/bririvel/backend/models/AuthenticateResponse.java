/*
 * Gson target for the login answer. The SerializedName keys map the snake_case JSON, and username
 * matches its key by field name. A key that is missing leaves 0 or null.
 */
package nl.bririvel.backend.models;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to GRANT_ACCESS_TOKEN; expires_in is in seconds.
 */
public class AuthenticateResponse {
    @SerializedName("access_token")
    String accessToken;
    @SerializedName("expires_in")
    long expiresIn;
    @SerializedName("user_id")
    long userId;
    String username;

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public long getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }
}
