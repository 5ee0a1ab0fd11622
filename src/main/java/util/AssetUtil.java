/*
 * Joins a folder and a name with the platform separator; a null folder gives the bare name.
 */
package util;

import java.io.File;

public class AssetUtil {
    public static String joinPath(String dir, String name) {
        return new File(dir, name).getPath();
    }
}
