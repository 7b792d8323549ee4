package ru.cyvezo.transport.api.repository

import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.app.AppItem
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.type

/** Devices linked to the signed-in user. */
class DeviceRepository(private val api: ApiClient) {
    suspend fun loadDevices(): List<AppItem> =
        api.get<List<AppItem>>("user/devices", type<List<AppItem>>()).require()

    /**
     * Records this device (its backend device id) as used now in region group groupId and answers the
     * user's devices.
     */
    suspend fun syncDevices(groupId: Int): List<AppItem> =
        api.post<List<AppItem>>(
            "user/devices/sync", mapOf("group" to groupId, "device_id" to api.deviceId), type<List<AppItem>>()
        ).require()

    /** Unlinks the device with this id and answers the devices left. */
    suspend fun removeDevice(id: Int): List<AppItem> =
        api.delete<List<AppItem>>("user/devices/$id", type<List<AppItem>>()).require()
}
