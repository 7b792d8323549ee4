package app.ui

import ru.cyvezo.transport.R

/** Создаёт фрагмент настроек разработчика и добавляет его в дочерний менеджер фрагментов с анимацией и записью в стек возврата; ошибки игнорируются. */
internal suspend fun openDevSettings(host: OverlayPermissionFragment) {
    // Any failure, for example committing after state has been saved, is swallowed, and nothing
    // opens.
    try {
        host.devSettingsFragment = BleSettingsFragment()
        val manager = host.getChildFragmentManager()
        val transaction = manager.beginTransaction()
        // Only enter and exit animations are set. Popping the back stack entry runs without
        // animation.
        transaction.setCustomAnimations(R.anim.fragment_slide_right_in, R.anim.fragment_slide_left_out)
        transaction.add(
            R.id.fragment_container_2,
            host.devSettingsFragment,
            "dev_settings_fragment"
        )
        transaction.addToBackStack("dev_settings")
        transaction.commit()
    } catch (e: Exception) {
    }
}
