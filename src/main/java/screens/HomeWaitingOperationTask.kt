package screens

/**
 * The home screen's note about an operation that waits (showWaitingOperationNotification): the same
 * task as the card screen's, run on the home model (a WaitingOperationModel).
 */
typealias HomeWaitingOperationTask = WaitingOperationTask
