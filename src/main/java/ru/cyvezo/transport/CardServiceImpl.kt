package ru.cyvezo.transport

/** The binder CardService hands to a partner app; its calls are CardServiceStub's transactions. */
class CardServiceImpl(@JvmField val service: CardService) : CardServiceStub()
