/*
 * Two static lookup tables keyed by node remark and filled once when the class loads: one maps
 * remarks to flag drawables, the other to region name strings.
 */
package app.config;

import io.github.alrerel.igniter.R;

import java.util.HashMap;

/** Flag drawables and region names of the known node remarks. */
public class ResourceIds {
    /**
     * A lookup for any remark other than jp, de or us returns null in both maps.
     */
    public static final HashMap<String, Integer> ids = new HashMap<>();
    public static final HashMap<String, Integer> nameToResId = new HashMap<>();

    static {
        ids.put("jp", R.drawable.flag_jp);
        ids.put("de", R.drawable.flag_de);
        ids.put("us", R.drawable.flag_us);
        nameToResId.put("jp", R.string.region_jp);
        nameToResId.put("de", R.string.region_de);
        nameToResId.put("us", R.string.region_us);
    }
}
