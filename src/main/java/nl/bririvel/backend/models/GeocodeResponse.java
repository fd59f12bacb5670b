/*
 * Mirrors only the nesting that leads to the coordinates. A caller reads
 * getResults().get(0).getGeometry().getLocation(). results is null when the JSON has no such key.
 */
package nl.bririvel.backend.models;

import java.util.List;

/**
 * The geocoder's JSON: results[].geometry.location.lat/lng; other fields are ignored.
 */
public class GeocodeResponse {
    List<Geocode> results;

    public List<Geocode> getResults() {
        return results;
    }

    public static class Geocode {
        Geometry geometry;

        public Geometry getGeometry() {
            return geometry;
        }
    }

    public static class Geometry {
        Location location;

        public Location getLocation() {
            return location;
        }
    }

    public static class Location {
        /**
         * Degrees, as doubles, read straight from lat and lng.
         */
        double lat;
        double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
