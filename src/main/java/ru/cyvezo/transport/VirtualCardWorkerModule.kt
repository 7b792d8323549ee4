package ru.cyvezo.transport

import javax.inject.Provider
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUWorker
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUWorkerImpl
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorkerImpl_Factory
import ru.cyvezo.transport.virtualcard.VirtualCipurseCryptoWorkerImpl
import ru.cyvezo.transport.virtualcard.WorkerCardStorage

/*
 * The virtual-card workers of the graph, kept apart from AppComponent because they need the
 * merged VirtualCipurseCardWorkerImpl: this file is in the build once that compiles.
 */

/**
 * The app's one virtual-card worker: VirtualCipurseCardWorkerImpl_Factory builds it and injects
 * the two DAOs of the database. Building it also hands it to CityExport as its card store.
 */
val AppComponent.virtualCardWorkerProvider: Provider<VirtualCipurseCardWorker>
    get() = scoped("virtualCardWorker") {
        val factory = VirtualCipurseCardWorkerImpl_Factory.create(cardProfileDaoProvider, cardTicketDaoProvider)
        Provider<VirtualCipurseCardWorker> {
            factory.get().also { cityExportProvider.get().cardStorage = WorkerCardStorage(it) }
        }
    }

/** A new APDU worker on each get: it keeps the state of one card session. */
val AppComponent.apduWorkerProvider: Provider<VirtualCipurseAPDUWorker>
    get() = Provider { VirtualCipurseAPDUWorkerImpl(virtualCardWorkerProvider.get(), VirtualCipurseCryptoWorkerImpl()) }
