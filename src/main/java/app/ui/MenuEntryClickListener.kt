/*
 * Turns a click on a menu entry into an action, chosen by the integer code the listener was built
 * with, and works on the MenuFragment that owns the entry. Most codes first call
 * SecureSettings.checkUserIdStored(). When it returns true, the click goes to the parent
 * ProfileFragment. When it returns false, the click falls back to the sign-up screen or a snackbar
 * on NewMainActivity. Codes 2 and 3 open language pickers, and they keep the open dialog in fields
 * on the fragment so that a second click replaces it rather than stacking a new one. Other codes
 * start coroutine objects in a lifecycleScope.
 */
package app.ui

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.background.FavoriteListCoroutine
import app.background.HistoryCoroutine
import app.background.LogoutCoroutine
import app.background.NotificationsCoroutine
import app.background.ReviewsCoroutine
import app.background.SettingsCoroutine
import app.settings.LocaleSettings
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import app.settings.SecureSettings

// Click handler for the menu entries; action selects which entry was clicked.
class MenuEntryClickListener(@JvmField val action: Int, @JvmField val fragment: MenuFragment) : View.OnClickListener {

    /**
     * The fragment must have a parent fragment of type ProfileFragment and sit in a
     * NewMainActivity. Otherwise requireParentFragment() or the cast throws, so this listener only
     * fits menus hosted that way.
     */
    override fun onClick(v: View) {
        // Codes 0, 1, 6, 14 and 15 all take the same path, and so do 16, 17 and any unlisted code,
        // which reaches else.
        when (action) {
            0 -> if (SecureSettings.checkUserIdStored()) (fragment.requireParentFragment() as ProfileFragment)
                .onProfileAction() else (fragment.requireActivity() as NewMainActivity).openSignUp(false)
            1 -> if (SecureSettings.checkUserIdStored()) (fragment.requireParentFragment() as ProfileFragment)
                .onProfileAction() else (fragment.requireActivity() as NewMainActivity).openSignUp(false)
            2 -> {
                // A language sheet left visible from an earlier click is dismissed before the
                // field is overwritten, so only one stays on screen.
                if (fragment.languageSheet != null && fragment.languageSheet!!.isVisible) fragment.languageSheet?.dismiss()
                // The language name is looked up by building a resource name at runtime. If
                // languageCode() returns "ru", the lookup is for a string resource named
                // ruLanguage. getIdentifier returns 0 when no such resource exists, and
                // getString(0) then throws Resources.NotFoundException.
                val languages = fragment.resources.getStringArray(R.array.languages_list).toCollection(ArrayList<Any?>())
                // Localized name of the currently selected language
                val languageName = fragment.resources.getString(
                    fragment.resources.getIdentifier(
                        LocaleSettings.languageCode() + "Language",
                        "string",
                        fragment.requireContext().packageName
                    )
                )
                // The sheet gets the activity's current language index, that language's display
                // name and the full list from R.array.languages_list.
                fragment.languageSheet = LanguageSheet(
                    (fragment.activity as NewMainActivity).currentLanguageIndex(),
                    languageName,
                    languages
                )
                // The callback is set before show(), so the sheet has it from the start. Code 0
                // here and code 1 below let CallbackType tell the two pickers apart.
                fragment.languageSheet!!.callback = CallbackType(0, fragment)
                fragment.languageSheet!!.show(fragment.mFragmentManager, "LanguageBottomSheetDialogFragment")
            }
            3 -> {
                if (fragment.languageHolder != null && fragment.languageHolder!!.isVisible) fragment.languageHolder?.dismiss()
                fragment.languageHolder = CallbackHolder((fragment.activity as NewMainActivity).currentLanguageIndex(), false)
                // With isCancelable false, a back press or an outside tap does not close this
                // dialog. Only its own callback path can dismiss it.
                fragment.languageHolder!!.isCancelable = false
                fragment.languageHolder!!.callback = CallbackType(1, fragment)
                // Both pickers use the same fragment tag.
                fragment.languageHolder!!.show(fragment.mFragmentManager, "LanguageBottomSheetDialogFragment")
            }
            4 -> if (SecureSettings.checkUserIdStored()) {
                val profileFragment = fragment.requireParentFragment() as ProfileFragment
                // The coroutine runs in the ProfileFragment's lifecycleScope, so it is cancelled
                // when that fragment's lifecycle is destroyed. When no stored user id is found, a
                // snackbar appears instead of the sign-up screen.
                profileFragment.lifecycleScope.launch { NotificationsCoroutine(profileFragment).run() }
            } else (fragment.requireActivity() as NewMainActivity).showSnackbarMessage()
            5 -> if (SecureSettings.checkUserIdStored()) {
                val profileFragment = fragment.requireParentFragment() as ProfileFragment
                profileFragment.lifecycleScope.launch { FavoriteListCoroutine(profileFragment).run() }
            } else (fragment.requireActivity() as NewMainActivity).showSnackbarMessage()
            6 -> if (SecureSettings.checkUserIdStored()) (fragment.requireParentFragment() as ProfileFragment)
                .onProfileAction() else (fragment.requireActivity() as NewMainActivity).openSignUp(false)
            7 -> if (SecureSettings.checkUserIdStored()) {
                val profileFragment = fragment.requireParentFragment() as ProfileFragment
                // The coroutine object is passed directly as the launch block, so
                // SettingsCoroutine, HistoryCoroutine and ReviewsCoroutine must match launch's
                // block type.
                profileFragment.lifecycleScope.launch(block = SettingsCoroutine(profileFragment, null))
            } else (fragment.requireActivity() as NewMainActivity).showSnackbarMessage()
            8 -> if (SecureSettings.checkUserIdStored()) {
                val profileFragment = fragment.requireParentFragment() as ProfileFragment
                profileFragment.lifecycleScope.launch(block = HistoryCoroutine(profileFragment, null))
            } else (fragment.requireActivity() as NewMainActivity).showSnackbarMessage()
            9 -> if (SecureSettings.checkUserIdStored()) {
                val profileFragment = fragment.requireParentFragment() as ProfileFragment
                profileFragment.lifecycleScope.launch(block = ReviewsCoroutine(profileFragment, null))
            } else (fragment.requireActivity() as NewMainActivity).showSnackbarMessage()
            // Logout skips the stored-id check and always launches LogoutCoroutine.
            10 -> {
                val profileFragment = fragment.requireParentFragment() as ProfileFragment
                profileFragment.lifecycleScope.launch(block = LogoutCoroutine(profileFragment, null))
            }
            // Codes 11 and 12 launch the same MenuCoroutine in the menu fragment's own scope, not
            // in the parent's scope.
            11 -> fragment.lifecycleScope.launch(block = MenuCoroutine(fragment, null))
            12 -> fragment.lifecycleScope.launch(block = MenuCoroutine(fragment, null))
            // Code 13 opens sign-up without checking for a stored user id.
            13 -> (fragment.requireActivity() as NewMainActivity).openSignUp(false)
            14 -> if (SecureSettings.checkUserIdStored()) (fragment.requireParentFragment() as ProfileFragment)
                .onProfileAction() else (fragment.requireActivity() as NewMainActivity).openSignUp(false)
            15 -> if (SecureSettings.checkUserIdStored()) (fragment.requireParentFragment() as ProfileFragment)
                .onProfileAction() else (fragment.requireActivity() as NewMainActivity).openSignUp(false)
            16 -> if (SecureSettings.checkUserIdStored()) (fragment.requireParentFragment() as ProfileFragment)
                .onOtherAction() else (fragment.requireActivity() as NewMainActivity).openSignUp(false)
            17 -> if (SecureSettings.checkUserIdStored()) (fragment.requireParentFragment() as ProfileFragment)
                .onOtherAction() else (fragment.requireActivity() as NewMainActivity).openSignUp(false)
            else -> if (SecureSettings.checkUserIdStored()) (fragment.requireParentFragment() as ProfileFragment)
                .onOtherAction() else (fragment.requireActivity() as NewMainActivity).openSignUp(false)
        }
    }
}
