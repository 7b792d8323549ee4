/*
 * Extras that starts with every entry of the given extras, none by default.
 */
package app.extras

class MutableExtras(initialExtras: Extras = Extras.EMPTY) : Extras() {

    init {
        values.putAll(initialExtras.values)
    }

}
