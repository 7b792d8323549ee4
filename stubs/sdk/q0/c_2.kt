// Stand-in for the RuStore push SDK's message (ru.rustore RemoteMessage, kept under its machine name
// q0.c_2; the SDK is served by no public registry): its data (c) and its notification (d, an
// A3.a_2 or null). Constructor only.
package q0

class c_2(val c: Map<String, String>, val d: Any?)
