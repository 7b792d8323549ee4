// Stand-in for the RuStore review SDK (ru.rustore.sdk.review), which no public registry serves: only the call the
// app makes. Nothing in this build creates a manager (the activity holds none), so no review flow runs through it.
package ru.rustore.sdk.review

import ru.rustore.sdk.core.tasks.Task

interface RuStoreReviewManager {
    fun requestReviewFlow(): Task<Any?>
}
