/*
 * Converts between HTML and plain text, stripping markup with Html.fromHtml in legacy mode and
 * escaping with TextUtils.htmlEncode.
 */
package com.karmangames.freecell.utils;

import android.text.Html;
import android.text.TextUtils;

public abstract class HtmlUtils {
    /** Text of an HTML string without its tags. */
    public static String toPlainText(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /** Plain text escaped for use inside HTML. */
    public static String toHtml(String text) {
        return TextUtils.htmlEncode(text);
    }
}
