// Stand-in for the VK push SDK's com.vk.push.common.HostInfoProvider (the SDK is served by no
// public registry): the scheme and host of the push service a client talks to. Only the members
// app.di.PushBridge implements.
package com.vk.push.common

interface HostInfoProvider {
    fun getScheme(): String
    fun getHost(): String
}
