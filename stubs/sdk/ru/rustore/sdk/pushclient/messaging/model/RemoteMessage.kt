// Stand-in for the RuStore push SDK's message (the SDK is served by no public registry): its data and
// its notification (or null). Constructor only.
package ru.rustore.sdk.pushclient.messaging.model

class RemoteMessage(val data: Map<String, String>, val notification: Notification?)
