package app.ui

/** The profile's pages under the names their callers use. */
typealias EditEmailFragment = EmailEditFragment
typealias NotificationSettingsFragment = screens.SettingsFragment
typealias LanguageSheet = LanguageBottomSheetFragment2
typealias CallbackHolder = LanguageBottomSheetFragment
