package app.errors

/** A failed BLE scan, the cause its result stream is closed with. */
class ScanErrorEvent(val error: ScanError) : Exception("BLE scan failed: ${error.name}")
