/*
 * Holds the attempt count and the icon and alpha values for the signup profile step, and cleans
 * the names typed there.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.R

class SignupProfileFragmentViewModel(
    cityExport: CityExport
) : ViewModel() {

    val attemptCount = MutableLiveData(0)
    val successIconRes = MutableLiveData(R.drawable.baseline_check_24)
    val failureIconRes = MutableLiveData(R.drawable.baseline_error_24)
    val dimmedAlpha = MutableLiveData(0.3f)
    val fullAlpha = MutableLiveData(0.4f)

    /**
     * Trims the name, then drops each char classed as a surrogate, a non-spacing mark or another
     * symbol. An emoji made of a surrogate pair is removed whole, and " Ana " becomes "Ana". An
     * empty name is returned unchanged.
     */
    fun sanitizeName(name: String): String {
        if (name.isEmpty()) return name
        val clear = StringBuilder()
        for (c in name.trim().toCharArray()) {
            when (Character.getType(c)) {
                Character.SURROGATE.toInt(), Character.NON_SPACING_MARK.toInt(), Character.OTHER_SYMBOL.toInt() -> {
                    // Убираем суррогаты, комбинируемые знаки и прочие символы
                }

                else -> {
                    clear.append(c)
                }
            }
        }
        return clear.toString()
    }
}
