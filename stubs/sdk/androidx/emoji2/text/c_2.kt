// Stand-in for a class of the VK push SDK's dependency graph that R8 merged and left under the
// machine name androidx.emoji2.text.c_2 (it is not part of androidx.emoji2; the SDK is served by no
// public registry). app.di.PushBridge's secondary constructor takes one; nothing else of it is used.
package androidx.emoji2.text

class c_2
