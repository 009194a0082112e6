/*
 * Takes the text's chars as ISO-8859-1 bytes and decodes those bytes as Windows-1257. If either
 * charset is unsupported, the input is returned unchanged.
 */
package lv.welronor.ecremv.lib.base.events;

import java.io.UnsupportedEncodingException;

import lv.welronor.ecremv.lib.base.UiLanguage;

public class StringConverter {

    public static String convertToUtf8(String str) {
        return convertToUtf8(UiLanguage.LV, str);
    }

    public static String convertToUtf8(UiLanguage uiLanguage, String str) {
        try {
            return new String(str.getBytes("ISO-8859-1"), "Windows-1257");
        } catch (UnsupportedEncodingException e1) {
            return str;
        }
    }

}
