/*
 * Stand-in for the host platform API (not the platform itself): resource texts, returned as given.
 */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    public static String loadKDString(String text, String key, String module, Object... args) {
        return text;
    }

    public static LocaleString getLocaleString(String text, String key, String module) {
        LocaleString localeString = new LocaleString();
        localeString.setItem("zh_CN", text);
        return localeString;
    }
}
