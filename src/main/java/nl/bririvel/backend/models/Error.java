/*
 * Gson model of an error body with an error code string and a message read from error_description.
 * GsonRequest.deliverError decodes failed response bodies into it and logs the message.
 */
package nl.bririvel.backend.models;

import com.google.gson.annotations.SerializedName;

public class Error {

    String error;
    @SerializedName("error_description")
    String message;

    public Error(String error, String message) {
        this.error = error;
        this.message = message;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
