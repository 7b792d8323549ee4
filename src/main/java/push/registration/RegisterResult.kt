/*
 * Pairs a push registration result with the AppInfo of its host.
 */
package push.registration

import com.vk.push.common.AppInfo
import com.vk.push.core.push.RegisterForPushesResult

internal data class RegisterResult(
    val innerResult: RegisterForPushesResult,
    val host: AppInfo,
)
