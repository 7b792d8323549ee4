// Stand-in for the VK push SDK's com.vk.push.core.filedatastore.JsonDeserializer (the SDK is served
// by no public registry): turns one JSON record of the SDK's file store back into its value. Only
// the member app.di.PushBridge implements.
package com.vk.push.core.filedatastore

import org.json.JSONObject

interface JsonDeserializer<T> {
    fun fromJson(json: JSONObject): T
}
