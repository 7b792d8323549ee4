package ru.cyvezo.transport

/**
 * The factories of the news and operations lists' paging sources (ArgRunnable kinds 2 and 3): the
 * graph they take the backend facade from.
 */
class NewsListProvider(@JvmField val component: ViewModelFactoryProvider)

class OperationsListProvider(@JvmField val component: ViewModelFactoryProvider)
