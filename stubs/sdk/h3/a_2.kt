// Stand-in for a VK push SDK internal value class kept under its machine name h3.a_2 (the SDK is
// served by no public registry): the push token, as PushBridge.fromJson (kind 4) reads it from the
// SDK's file store. Constructor only.
package h3

class a_2(val pushToken: String)
