// Stand-in for a VK push SDK internal value class kept under its machine name h3.b_2 (the SDK is
// served by no public registry): the last push token handed to the app and whether it was
// delivered, as PushBridge.fromJson (kind 5) reads it from the SDK's file store. Constructor only.
package h3

class b_2(val lastDeliveredPushToken: String, val delivered: Boolean)
