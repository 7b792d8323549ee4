package main

import app.background.InternetCheckAction
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.ServerConnectViewModel

/**
 * Launch block of the server check: runs InternetCheckAction in the view model's scope, so the check
 * stops when the view model is cleared.
 */
class ServerConnectTask(private val model: ServerConnectViewModel) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        InternetCheckAction(model).run()
    }
}
