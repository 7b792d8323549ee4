package app.ui

import ru.cyvezo.transport.fragment.SaveTicketTask

/** The ticket dialog's name for storing the ticket it just read. */
typealias CardTicketCoroutine = SaveTicketTask
