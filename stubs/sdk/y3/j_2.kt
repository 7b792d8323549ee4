// Stand-in for a VK push SDK internal value class kept under its machine name y3.j_2 (the SDK is
// served by no public registry): whether the push service's test mode is on, as PushBridge.fromJson
// (kind 14) reads it from the SDK's file store. Constructor only.
package y3

class j_2(val testModeEnabled: Boolean)
