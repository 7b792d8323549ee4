package app.ui

import app.settings.LocaleSettings
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * What the profile menu's language sheets report to it: kind 0 the language picked in
 * LanguageSheet (handleCallback with the picked name and the current one), kind 1 the close of
 * the CallbackHolder sheet. A new language is stored and the news, questions and info loaded
 * again in it; once they are loaded the activity starts again with its texts in that language
 * (onLoadingFinished), and loads the rest.
 */
class CallbackType(private val kind: Int, private val fragment: MenuFragment) : (Unit) -> Unit {

    fun handleCallback(item: Any?, title: String?) {
        fragment.languageSheet?.dismiss()
        val index = fragment.resources.getStringArray(R.array.languages_list).indexOf(item)
        if (kind != 0 || index < 0 || item == title) return
        LocaleSettings.setLanguage(fragment.resources.getStringArray(R.array.languages_codes)[index])
        val activity = fragment.activity as NewMainActivity
        activity.languageChanged = true
        activity.newsViewModel.loadNews()
        activity.faqViewModel.loadFaq()
        activity.infoViewModel.loadInfo()
    }

    override fun invoke(p1: Unit) {
        fragment.languageHolder?.dismiss()
    }
}
