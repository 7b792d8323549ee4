// Stand-in for the RuStore push SDK's notification of a message (the SDK is served by no public
// registry): its title and body. Constructor only.
package ru.rustore.sdk.pushclient.messaging.model

class Notification(val title: String?, val body: String?)
