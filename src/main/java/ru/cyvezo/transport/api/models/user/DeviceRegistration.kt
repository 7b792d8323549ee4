package ru.cyvezo.transport.api.models.user

import com.google.gson.annotations.SerializedName

/** Answer of a push-token registration: the id the backend gave this device. */
data class DeviceRegistration(
    @SerializedName("device_id") val deviceId: String
)
