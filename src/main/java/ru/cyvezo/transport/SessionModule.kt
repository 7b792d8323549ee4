package ru.cyvezo.transport

import javax.inject.Provider
import session.SessionHelper

/*
 * The session helper of the graph (ProfileViewModel), apart from AppComponent until SessionHelper
 * is in the build. ViewModelFactoryProvider reads it as viewModelStoreProvider.
 */

val AppComponent.viewModelStoreProvider: Provider<SessionHelper>
    get() = scoped("sessionHelper") { Provider { SessionHelper(cityExportProvider.get()) } }
