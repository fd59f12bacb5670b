/*
 * Gson model of a JSON object whose items array holds id and title pairs.
 */
package nl.bririvel.backend.models;

import java.util.List;

public class SimpleListResponse {
    public List<Item> items;

    public class Item {
        public int id;
        public String title;
    }
}
