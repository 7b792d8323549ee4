/*
 * Writes the value into the preferences under the key, or removes the key when the value is null.
 */
package app.datastore.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal suspend fun MutablePreferences.putOrRemovePreference(
    key: Preferences.Key<Any>,
    value: Any?
) {
    if (value != null) {
        this[key] = value
    } else {
        this.remove(key)
    }
}
