package nl.bririvel.backend.models;

/**
 * Gson maps the JSON field success onto this field.
 */
public class BooleanResponse {
    /**
     * When the field is missing from the JSON this stays false, so absence reads as failure.
     */
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
