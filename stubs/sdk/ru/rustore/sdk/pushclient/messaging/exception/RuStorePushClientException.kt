// Stand-in for the RuStore push SDK's client error (the SDK is served by no public registry): an
// exception and its message.
package ru.rustore.sdk.pushclient.messaging.exception

class RuStorePushClientException(message: String) : Exception(message)
