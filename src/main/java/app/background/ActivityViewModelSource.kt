package app.background

import ru.cyvezo.transport.activity.CardWidgetConfigureActivity

// Отдаёт фабрику, хранилище или extras ViewModel активности в зависимости от branch.
class ActivityViewModelSource(
    private val activity: CardWidgetConfigureActivity,
    private val branch: Int
) : () -> Any {
  override fun invoke(): Any {
    // Branch 0 returns the factory, 1 the store, and any other value the creation extras.
    return when (branch) {
      0 -> activity.defaultViewModelProviderFactory
      1 -> activity.viewModelStore
      else -> activity.defaultViewModelCreationExtras
    }
  }
}
