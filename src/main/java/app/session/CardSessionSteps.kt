package app.session

import ru.cyvezo.transport.virtualcard.ble.DevSettings

/** The packet kinds of the validator's replies, in the order BleResponseHandler numbers them. */
enum class PacketType { AUTH, APDU, TICKET }

// The session's steps as BleResponseHandler names them.
fun CardSession.finishSession() = close()
fun CardSession.sendResponse(data: ByteArray) = sendData(data)
fun CardSession.nextStep() = start()
fun BleClient.send(data: ByteArray) = writeForStage(data)
fun DevSettings.getBleMode() = bleMode
