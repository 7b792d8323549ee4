package helpers

/** The session helper under the name ViewModelFactoryProvider gives it (AppComponent.viewModelStoreProvider). */
typealias ViewModelStoreProvider = session.SessionHelper
