package app.background

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import ru.cyvezo.transport.activity.NewMainActivity

/** Launches the store's review flow once the request for it succeeds (CardActionClickListener kind 7). */
class ReviewFlowListener(val activity: NewMainActivity) : OnCompleteListener<ReviewInfo>,
    ru.rustore.sdk.core.tasks.OnSuccessListener<Any?> {
    override fun onComplete(task: Task<ReviewInfo>) {
        if (task.isSuccessful) activity.reviewManager?.launchReviewFlow(activity, task.result)
    }

    override fun onSuccess(result: Any?) {}
}
