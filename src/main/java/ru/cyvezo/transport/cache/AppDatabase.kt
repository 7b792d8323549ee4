package ru.cyvezo.transport.cache

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import ru.cyvezo.transport.cache.banner.BannerDao
import ru.cyvezo.transport.cache.banner.BannerItemDB
import ru.cyvezo.transport.cache.blevcardticket.BleVCardTicketDao
import ru.cyvezo.transport.cache.blevcardticket.BleVCardTicketItemDB
import ru.cyvezo.transport.cache.cardprofile.CardProfileDao
import ru.cyvezo.transport.cache.cardprofile.CardProfileItemDB
import ru.cyvezo.transport.cache.faq.FaqDao
import ru.cyvezo.transport.cache.faq.FaqItemDB
import ru.cyvezo.transport.cache.map.MapDao
import ru.cyvezo.transport.cache.map.MapFeatureItemDB
import ru.cyvezo.transport.cache.map.MapGroupItemDB
import ru.cyvezo.transport.cache.map.MapItemDB
import ru.cyvezo.transport.cache.map.MapTagItemDB
import ru.cyvezo.transport.cache.map.MapTagRefItemDB
import ru.cyvezo.transport.cache.map.RegionItemDB
import ru.cyvezo.transport.cache.news.NewsDao
import ru.cyvezo.transport.cache.news.NewsItemDB
import ru.cyvezo.transport.cache.sync.SyncDao
import ru.cyvezo.transport.cache.sync.SyncItemDB

/**
 * Local cache of the app. The schema (version 5, twelve tables) is the one AppDatabase_Impl creates and validates;
 * there is no annotation processor, so AppDatabase_Impl and the DAO _Impl classes are the implementation.
 */
@Database(
    entities = [
        FaqItemDB::class, BannerItemDB::class, NewsItemDB::class, MapItemDB::class, MapFeatureItemDB::class,
        MapGroupItemDB::class, MapTagItemDB::class, MapTagRefItemDB::class, RegionItemDB::class, SyncItemDB::class,
        CardProfileItemDB::class, BleVCardTicketItemDB::class
    ],
    version = 5,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun faqDao(): FaqDao
    abstract fun bannerDao(): BannerDao
    abstract fun newsDao(): NewsDao
    abstract fun mapDao(): MapDao
    abstract fun syncDao(): SyncDao
    abstract fun cardProfileDao(): CardProfileDao
    abstract fun bleVCardTicketDao(): BleVCardTicketDao

    companion object {
        const val DATABASE_NAME = "app_cache.db"

        @Volatile
        private var instance: AppDatabase? = null

        /**
         * One database per process. The tables are a cache of server data, so a schema change without a migration
         * rebuilds them empty instead of failing the open.
         */
        @JvmStatic
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DATABASE_NAME)
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
