package app.ui

/** Where a card page's sliding warning panel is: hidden, shown, or on its way up or down. */
enum class PanelState { HIDE, SHOW, SLIDEUP, SLIDEDOWN }
