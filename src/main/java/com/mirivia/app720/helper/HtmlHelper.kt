package com.mirivia.app720.helper

object HtmlHelper {
    /**
     * Formats the body of FORMATTED sheets, whose text keeps its line breaks.
     */
    val formatter = Formatter()

    class Formatter {
        fun format(html: String): String = html.replace("\r\n", "\n").replace("\n", "<br>")
    }
}
