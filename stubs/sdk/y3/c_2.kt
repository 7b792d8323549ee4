// Stand-in for a VK push SDK internal value class kept under its machine name y3.c_2 (the SDK is
// served by no public registry): the master host of the push service, its package name and public
// key, as PushBridge.fromJson (kind 12) reads it from the SDK's file store. Constructor only.
package y3

class c_2(val hostPackageName: String, val hostPublicKey: String)
