/*
 * Orders JSONObjects by their "id" string parsed as an int, in ascending order.
 */
package net.welnetix.core.v2.util.menu.base;

import android.util.Log;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comparador que permite ordenar objetos JSONObject en base a su "id"
 *
 */
public class CategoryJsonComparatorById implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject lhs, JSONObject rhs) {
        int lIds = 0;
        int rIds = 0;
        try {
            lIds = Integer.parseInt(lhs.getString("id"));
            rIds = Integer.parseInt(rhs.getString("id"));
        } catch (JSONException e) {
            Log.e("JSON","Error", e);
        } catch (NumberFormatException e) {
            Log.e("JSON","Error", e);
        }
        // Ids "7" and "3" give 4, so 7 sorts after 3. If the left id fails to parse, both values
        // stay 0 and the pair compares as equal.
        return lIds - rIds;
    }
}
