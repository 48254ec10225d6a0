/*
 * Companion helpers return HTML fragments as strings: a table cell, a red-font table cell and a
 * faded half-width rule.
 */
package app.design

class HtmlFormat {
    companion object HtmlTags {
        fun wrapCell(content: Any): String = "<td >${content}</td>"

        fun wrapRedCell(content: Any): String = "<td ><font color=\"red\">${content}</font></td>"

        fun horizontalRule(): String = "<hr class=\"fade\" width=\"50%\">"
    }
}
