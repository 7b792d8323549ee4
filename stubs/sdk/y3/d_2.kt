// Stand-in for a VK push SDK internal value class kept under its machine name y3.d_2 (the SDK is
// served by no public registry): the master host's default key, as PushBridge.fromJson (kind 13)
// reads it from the SDK's file store. Constructor only.
package y3

class d_2(val defaultKey: String)
