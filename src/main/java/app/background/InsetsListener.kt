package app.background

/** The profile under the name the pages it opens use for their host (EditEmailCoroutine, EmailEditFragment …). */
typealias InsetsListener = app.ui.ProfileFragment
