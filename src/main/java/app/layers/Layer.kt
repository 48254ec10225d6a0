/*
 * Holds one row's profile section, number text and checked flag, which starts as checked.
 */
package app.layers

import app.vallerio.Section

class Layer {
    var profile: Section? = null
    var number: String? = null
    var selected = true
}
