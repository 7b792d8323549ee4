// Stand-in for a VK push SDK internal value class kept under its machine name y3.q_2 (the SDK is
// served by no public registry): the id of the last push notification, as PushBridge.fromJson
// (its default kind) reads it from the SDK's file store. Constructor only.
package y3

class q_2(val notificationId: Int)
