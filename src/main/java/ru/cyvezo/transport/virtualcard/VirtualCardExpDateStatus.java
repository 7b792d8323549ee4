/*
 * Maps each expiry state of a virtual card to an integer code read through getStatus. Declaration
 * order differs from code order, so ordinal() is not the code: EXPIRED has code -2 but ordinal 0.
 */
package ru.cyvezo.transport.virtualcard;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum VirtualCardExpDateStatus {
   EXPIRED(-2),
   NO_LIMIT(0),
   AVAILABLE(1),
   LIMITED(-1);

   private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
   private final int status;

   private VirtualCardExpDateStatus(int status) {
      this.status = status;
   }

   public static EnumEntries<VirtualCardExpDateStatus> getEntries() {
      return $ENTRIES;
   }

   public final int getStatus() {
      return this.status;
   }
}
