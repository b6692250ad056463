/*
 * STAND-IN, not the real library. html-textview (org.sufficientlysecure:html-textview) is not
 * served here. This file carries the real library's names with only the members the project
 * calls, written for this project.
 *
 * The real class fetches each <img> over HTTP; this one fetches nothing and gives an empty
 * drawable, so a body's images take no room and its text shows as usual.
 */
package org.sufficientlysecure.htmltextview;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

public class HtmlHttpImageGetter implements Html.ImageGetter {

    /** @param textView the view that shows the HTML (unused: nothing is fetched) */
    public HtmlHttpImageGetter(TextView textView) {
    }

    @Override
    public Drawable getDrawable(String source) {
        Drawable empty = new ColorDrawable(Color.TRANSPARENT);
        empty.setBounds(0, 0, 0, 0);
        return empty;
    }
}
