package app.ble

import app.bluetooth.BluetoothHandle
import app.events.ScanFlowHolder
import app.flow.ScanFlowCollector
import app.scan.ScanRequest
import kotlinx.coroutines.channels.ProducerScope

/**
 * Собирает результаты сканирования из общего потока
 * и передаёт их слушателю.
 *
 * @param bluetooth BLE-адаптер
 * @param filters Фильтры сканирования
 * @param listener Получатель результатов
 */
internal suspend fun collectScanResults(
    bluetooth: BluetoothHandle,
    filters: List<ScanFilterModel>,
    listener: ProducerScope<ScanRequest>,
) {
    // Suspends until the shared results flow completes or this coroutine is cancelled. Each item
    // goes through ScanFlowCollector with these filters.
    ScanFlowHolder.results.collect(
        ScanFlowCollector(
            bluetooth = bluetooth,
            filters = filters,
            listener = listener,
        ),
    )
}
