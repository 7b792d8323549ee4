/*
 * Declares the ticket store's operations in the compiled form of Kotlin suspend functions: each
 * takes a Continuation and returns Object, so a coroutine caller suspends until
 * BleVCardTicketDao_Impl finishes the query or write and resumes it with the result.
 */
package ru.cyvezo.transport.cache.blevcardticket;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import java.util.List;

public abstract class BleVCardTicketDao {
	public abstract Object getTickets(int region, String card, Continuation<? super
			List<BleVCardTicketItemDB>> $completion);

	public abstract Object insertTicket(BleVCardTicketItemDB item,
			Continuation<? super Unit> $completion);

	public abstract Object deleteTicketsOlderThan(long thresholdTime,
			Continuation<? super Unit> $completion);

	public abstract Object updateTicket(int number, String card, int device, String route, int region,
			String vehicleNumber, int vehicleType, String ticket, long time,
			Continuation<? super Integer> $completion);
}
