package app.di

/**
 * The generated equals compares the same three fields this custom hashCode combines.
 */
data class MigrationDtoVer1(
        val eventData: Map<*, *>,
        val uuid: String,
        val eventName: String,
)
{
    // Hashed in the order uuid, eventName, eventData.
    override fun hashCode(): Int = (uuid.hashCode() * 31 + eventName.hashCode()) * 31 + eventData.hashCode()

    // The uuid is printed in its MetricsEventUuid wrapper form.
    override fun toString(): String =
            "MigrationDtoVer1(uuid=" + "MetricsEventUuid(value=$uuid)" + ", eventName=$eventName, eventData=$eventData)"
}
