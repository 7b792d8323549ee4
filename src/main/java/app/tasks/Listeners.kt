package app.tasks

import ru.rustore.sdk.core.tasks.OnFailureListener
import ru.rustore.sdk.core.tasks.OnSuccessListener

/**
 * The listeners of a RuStore task (ru.rustore.sdk.core.tasks). One success listener can take the
 * results of tasks of several types, so its result is Any?; a failure gets the Throwable.
 */
typealias SuccessListener = OnSuccessListener<Any?>

typealias FailureListener = OnFailureListener
