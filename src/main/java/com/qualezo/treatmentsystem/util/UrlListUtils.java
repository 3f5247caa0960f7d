/*
 * Filters a list down to the entries that start with http, keeping their order and any duplicates.
 */
package com.qualezo.treatmentsystem.util;

import java.util.ArrayList;
import java.util.List;

public class UrlListUtils {

    //取出图片地址(以http开头的条目)
    public static ArrayList<String> toUrlList(List<String> list) {
        ArrayList<String> urls = new ArrayList<>();
        if (list != null) {
            for (String s : list) {
                // Null entries are skipped, and a null list gives an empty result. https also
                // matches, but uppercase HTTP does not.
                if (s != null && s.startsWith("http")) urls.add(s);
            }
        }
        return urls;
    }
}
