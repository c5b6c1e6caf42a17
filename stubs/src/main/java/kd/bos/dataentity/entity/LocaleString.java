/*
 * Stand-in for the host platform API (not the platform itself): a text in several languages; the
 * locale value is the first language's text.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString {

    private final Map<String, String> items = new LinkedHashMap<>();

    public void setItem(String lang, String text) {
        items.put(lang, text);
    }

    public String getLocaleValue() {
        return items.isEmpty() ? null : items.values().iterator().next();
    }
}
