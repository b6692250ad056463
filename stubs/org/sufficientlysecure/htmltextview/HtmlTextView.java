/*
 * STAND-IN, not the real library. html-textview (org.sufficientlysecure:html-textview) is not
 * served here. This file carries the real library's names with only the members the project
 * calls, written for this project on the platform's android.text.Html and LinkMovementMethod.
 */
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView that shows HTML, with clickable links. */
public class HtmlTextView extends TextView {

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the HTML, with its images from imageGetter (may be null). */
    @SuppressWarnings("deprecation")
    public void setHtml(String html, Html.ImageGetter imageGetter) {
        String source = html != null ? html : "";
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
        } else {
            spanned = Html.fromHtml(source, imageGetter, null);
        }
        setText(withoutTrailingWhiteSpace(spanned));
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Html.fromHtml ends a closing paragraph with blank lines; they are dropped. */
    private static CharSequence withoutTrailingWhiteSpace(Spanned text) {
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(0, end);
    }
}
