package ru.cyvezo.transport

import javax.inject.Provider
import ru.cyvezo.transport.utils.MigrationHelperImpl

/*
 * The migration helper of the graph (SplashFragmentViewModel), apart from AppComponent until
 * MigrationHelperImpl is in the build.
 */

val AppComponent.migrationHelperProvider: Provider<MigrationHelperImpl>
    get() = scoped("migrationHelper") { Provider { MigrationHelperImpl(application) } }
