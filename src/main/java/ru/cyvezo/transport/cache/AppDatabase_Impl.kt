/*
 * Defines the SQLite cache schema of twelve tables through Room and opens it. createOpenHelper
 * wraps a RoomOpenHelper delegate at schema version 5 that creates, drops and validates those
 * tables, then passes that callback to the SQLite open-helper factory from the configuration. When
 * the file opens, the delegate stores the connection and starts the invalidation tracker, which
 * watches all twelve tables so observers learn of writes. Seven DAO implementations are built
 * lazily, one per database instance, and each receives this database. clearAllTables empties every
 * table in one transaction and then checkpoints and vacuums the file.
 */
package ru.cyvezo.transport.cache

import androidx.room.util.dropFtsSyncTriggers
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.RoomOpenHelper.ValidationResult
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.room.util.TableInfo
import ru.cyvezo.transport.cache.banner.BannerDao
import ru.cyvezo.transport.cache.banner.BannerDao_Impl
import ru.cyvezo.transport.cache.blevcardticket.BleVCardTicketDao
import ru.cyvezo.transport.cache.blevcardticket.BleVCardTicketDao_Impl
import ru.cyvezo.transport.cache.cardprofile.CardProfileDao
import ru.cyvezo.transport.cache.cardprofile.CardProfileDao_Impl
import ru.cyvezo.transport.cache.faq.FaqDao
import ru.cyvezo.transport.cache.faq.FaqDao_Impl
import ru.cyvezo.transport.cache.map.MapDao
import ru.cyvezo.transport.cache.map.MapDao_Impl
import ru.cyvezo.transport.cache.news.NewsDao
import ru.cyvezo.transport.cache.news.NewsDao_Impl
import ru.cyvezo.transport.cache.sync.SyncDao
import ru.cyvezo.transport.cache.sync.SyncDao_Impl

@Suppress("DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first faqDao() call. Kotlin's default lazy is synchronized, so concurrent first
   * calls still share one FaqDao_Impl bound to this database. The other six DAO fields below work
   * the same way, each for its own DAO.
   */
  private val _faqDao: Lazy<FaqDao> = lazy {
    FaqDao_Impl(this)
  }

  private val _bannerDao: Lazy<BannerDao> = lazy {
    BannerDao_Impl(this)
  }

  private val _newsDao: Lazy<NewsDao> = lazy {
    NewsDao_Impl(this)
  }

  private val _mapDao: Lazy<MapDao> = lazy {
    MapDao_Impl(this)
  }

  private val _syncDao: Lazy<SyncDao> = lazy {
    SyncDao_Impl(this)
  }

  private val _cardProfileDao: Lazy<CardProfileDao> = lazy {
    CardProfileDao_Impl(this)
  }

  private val _bleVCardTicketDao: Lazy<BleVCardTicketDao> = lazy {
    BleVCardTicketDao_Impl(this)
  }

  /**
   * Room calls this once while building the database. It ties the schema callbacks below to a
   * SupportSQLiteOpenHelper and returns that helper. The file itself is not opened here.
   */
  public override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // The 5 passed to Delegate is the schema version. RoomOpenHelper compares it with the file's
    // stored version to decide whether to create the tables, run migrations or just validate and
    // open.
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object :
        RoomOpenHelper.Delegate(5) {
      // Runs on a fresh file, and again after dropAllTables during a destructive migration. IF NOT
      // EXISTS makes a repeated run harmless. Every table gets its own AUTOINCREMENT integer key
      // (fid, bid, nid, mid, and so on), so the plain id column is ordinary data and is not a key.
      public override fun createAllTables(db: SupportSQLiteDatabase) {
        // With AUTOINCREMENT, SQLite never reuses a key, even after rows are deleted. If the
        // highest fid ever issued was 57, the next insert gets 58 even when the table is empty.
        db.execSQL("CREATE TABLE IF NOT EXISTS `faq` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `answer` TEXT NOT NULL, `language` TEXT NOT NULL, `updated` INTEGER NOT NULL, `map` INTEGER NOT NULL, `region` INTEGER NOT NULL, `weight` INTEGER NOT NULL, `fid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        // The index is non-unique. It speeds lookups by id and language, but the schema does not
        // reject repeated (id, language) pairs; rows are told apart only by fid.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_faq_id_language` ON `faq` (`id`, `language`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `banner` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT NOT NULL, `picture` TEXT NOT NULL, `url` TEXT NOT NULL, `language` TEXT NOT NULL, `updated` INTEGER NOT NULL, `map` INTEGER NOT NULL, `region` INTEGER NOT NULL, `weight` INTEGER NOT NULL, `bid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_banner_id_language` ON `banner` (`id`, `language`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `news` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `created` INTEGER NOT NULL, `updated` INTEGER NOT NULL, `language` TEXT NOT NULL, `pinned` INTEGER NOT NULL, `read` INTEGER NOT NULL, `map` INTEGER NOT NULL, `region` INTEGER NOT NULL, `category` TEXT NOT NULL, `nid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_news_id_language` ON `news` (`id`, `language`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `map` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `language` TEXT NOT NULL, `updated` INTEGER NOT NULL, `region` INTEGER NOT NULL, `weight` INTEGER NOT NULL, `mid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_map_id_language` ON `map` (`id`, `language`)")
        // The map table gets two composite indexes, one on (id, language) and one on (id, region).
        // onValidateSchema expects both, so dropping either makes validation fail.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_map_id_region` ON `map` (`id`, `region`)")
        // map_feature stores both groupId and gid as separate non-null integers. Only (id,
        // groupId) is indexed, so lookups by gid scan the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `map_feature` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `filter` INTEGER NOT NULL, `display` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `gid` INTEGER NOT NULL, `fid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_map_feature_id_groupId` ON `map_feature` (`id`, `groupId`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `map_group` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `mid` INTEGER NOT NULL, `gid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_map_group_id_mid` ON `map_group` (`id`, `mid`)")
        // Map tags carry non-null REAL coordinates and are found through the single-column index
        // on mid.
        db.execSQL("CREATE TABLE IF NOT EXISTS `map_tag` (`name` TEXT NOT NULL, `address` TEXT NOT NULL, `description` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `status` INTEGER NOT NULL, `mid` INTEGER NOT NULL, `tid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_map_tag_mid` ON `map_tag` (`mid`)")
        // Each map_tag_ref row pairs a tid with an fid. No foreign keys are declared, so SQLite
        // neither checks that the paired rows exist nor removes ref rows when a tag or feature is
        // deleted; callers must keep them consistent.
        db.execSQL("CREATE TABLE IF NOT EXISTS `map_tag_ref` (`tid` INTEGER NOT NULL, `fid` INTEGER NOT NULL, `rid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_map_tag_ref_tid_fid` ON `map_tag_ref` (`tid`, `fid`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `region` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `batch` INTEGER NOT NULL, `language` TEXT NOT NULL, `weight` INTEGER NOT NULL, `rid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_region_id_name` ON `region` (`id`, `name`)")
        // sync has no index at all. Every query on it scans the table, and onValidateSchema
        // expects zero indices for it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync` (`number` TEXT NOT NULL, `sector` INTEGER NOT NULL, `time` INTEGER NOT NULL, `region` INTEGER NOT NULL, `sid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `card_profile` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `period` INTEGER NOT NULL, `issuePrice` INTEGER NOT NULL, `extendPrice` INTEGER NOT NULL, `color` INTEGER NOT NULL, `language` TEXT NOT NULL, `region` INTEGER NOT NULL, `pid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_card_profile_id_language` ON `card_profile` (`id`, `language`)")
        // Here number is INTEGER, unlike the TEXT number column in sync. The two tables are not
        // interchangeable on that column.
        db.execSQL("CREATE TABLE IF NOT EXISTS `vcard_ticket` (`number` INTEGER NOT NULL, `card` TEXT NOT NULL, `time` INTEGER NOT NULL, `device` INTEGER NOT NULL, `route` TEXT NOT NULL, `vehicleNumber` TEXT NOT NULL, `vehicleType` INTEGER NOT NULL, `ticket` TEXT NOT NULL, `region` INTEGER NOT NULL, `tid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_vcard_ticket_number_region` ON `vcard_ticket` (`number`, `region`)")
        // room_master_table holds the schema identity hash. dropAllTables does not drop it, so the
        // row survives destructive migrations and is rewritten on the next line.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed primary key keeps exactly one row and overwrites any
        // earlier hash. This string must equal the first hash given to RoomOpenHelper at the end
        // of createOpenHelper, or the identity check fails on a later open.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '03ec4524d2dd5c00810446b49dcdbf18')")
      }

      // Used for destructive migration. It drops the twelve data tables, so all cached rows are
      // lost, and then notifies callbacks. RoomOpenHelper then calls createAllTables to rebuild an
      // empty schema.
      public override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `faq`")
        db.execSQL("DROP TABLE IF EXISTS `banner`")
        db.execSQL("DROP TABLE IF EXISTS `news`")
        db.execSQL("DROP TABLE IF EXISTS `map`")
        db.execSQL("DROP TABLE IF EXISTS `map_feature`")
        db.execSQL("DROP TABLE IF EXISTS `map_group`")
        db.execSQL("DROP TABLE IF EXISTS `map_tag`")
        db.execSQL("DROP TABLE IF EXISTS `map_tag_ref`")
        db.execSQL("DROP TABLE IF EXISTS `region`")
        db.execSQL("DROP TABLE IF EXISTS `sync`")
        db.execSQL("DROP TABLE IF EXISTS `card_profile`")
        db.execSQL("DROP TABLE IF EXISTS `vcard_ticket`")
        // The callback list is read from the base-class field. A null list means none were
        // registered, and the loop is skipped. The indexed loop notifies callbacks in registration
        // order. onCreate and onOpen below follow the same pattern.
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_i: Int in _callbacks.indices) {
            _callbacks.get(_i).onDestructiveMigration(db)
          }
        }
      }

      // Runs after createAllTables on a fresh file. Registered callbacks therefore see empty
      // tables that already exist, and can seed them.
      public override fun onCreate(db: SupportSQLiteDatabase) {
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_i: Int in _callbacks.indices) {
            _callbacks.get(_i).onCreate(db)
          }
        }
      }

      // Called each time a connection is opened, after any create or migrate step. The order
      // matters: store the connection, set up change tracking on it, then run user callbacks.
      public override fun onOpen(db: SupportSQLiteDatabase) {
        // Stored before the tracker is set up and before callbacks run, so anything they trigger
        // through the base class uses this connection.
        mDatabase = db
        // Prepares the invalidation tracker on this connection before user callbacks run, so
        // writes made inside onOpen callbacks can already reach observers.
        internalInitInvalidationTracker(db)
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_i: Int in _callbacks.indices) {
            _callbacks.get(_i).onOpen(db)
          }
        }
      }

      // Runs before migrations. It removes full-text-search sync triggers so migration steps that
      // alter tables do not trip over them.
      public override fun onPreMigrate(db: SupportSQLiteDatabase) {
        dropFtsSyncTriggers(db)
      }

      // Left empty because this schema has no FTS tables or views to rebuild after a migration.
      public override fun onPostMigrate(db: SupportSQLiteDatabase) {
      }

      // Compares the file's real schema with the expected one, table by table in creation order.
      // The first mismatch returns at once, so the failure message describes only that table and
      // later tables go unchecked. A false result stops the database from opening.
      public override fun onValidateSchema(db: SupportSQLiteDatabase): ValidationResult {
        // The initial capacity equals the column count, 9. In each Column, the fourth argument is
        // the column's position in the primary key, with 0 meaning not in the key. So only fid has
        // 1.
        val _columnsFaq: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(9)
        _columnsFaq.put("id", TableInfo.Column("id", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFaq.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFaq.put("answer", TableInfo.Column("answer", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFaq.put("language", TableInfo.Column("language", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFaq.put("updated", TableInfo.Column("updated", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFaq.put("map", TableInfo.Column("map", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFaq.put("region", TableInfo.Column("region", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFaq.put("weight", TableInfo.Column("weight", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFaq.put("fid", TableInfo.Column("fid", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Capacity 0 means no foreign keys are expected. A file whose faq table declared one would
        // fail the comparison.
        val _foreignKeysFaq: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesFaq: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        // false marks the index as non-unique. The column list and the ASC order per column must
        // match what TableInfo.read finds in the file.
        _indicesFaq.add(TableInfo.Index("index_faq_id_language", false, listOf("id", "language"),
            listOf("ASC", "ASC")))
        val _infoFaq: TableInfo = TableInfo("faq", _columnsFaq, _foreignKeysFaq, _indicesFaq)
        // Reads the faq table as it actually exists in db: its columns, foreign keys and indices.
        val _existingFaq: TableInfo = TableInfo.read(db, "faq")
        // Equality covers the table name, columns, foreign keys and indices. A column whose name,
        // type, nullability or key position differs counts as a mismatch, and so does a missing or
        // extra index.
        if (!_infoFaq.equals(_existingFaq)) {
          // trimMargin strips the leading bars, giving "faq(...FaqItemDB).", a line " Expected:",
          // then the expected TableInfo, " Found:" and the actual one. This lets the two be
          // compared side by side in the error.
          return ValidationResult(false, """
              |faq(ru.cyvezo.transport.cache.faq.FaqItemDB).
              | Expected:
              |""".trimMargin() + _infoFaq + "\n Found:\n" + _existingFaq)
        }
        val _columnsBanner: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(11)
        _columnsBanner.put("id", TableInfo.Column("id", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBanner.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBanner.put("subtitle", TableInfo.Column("subtitle", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBanner.put("picture", TableInfo.Column("picture", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBanner.put("url", TableInfo.Column("url", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBanner.put("language", TableInfo.Column("language", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBanner.put("updated", TableInfo.Column("updated", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBanner.put("map", TableInfo.Column("map", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBanner.put("region", TableInfo.Column("region", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBanner.put("weight", TableInfo.Column("weight", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBanner.put("bid", TableInfo.Column("bid", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBanner: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesBanner: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesBanner.add(TableInfo.Index("index_banner_id_language", false, listOf("id",
            "language"), listOf("ASC", "ASC")))
        val _infoBanner: TableInfo = TableInfo("banner", _columnsBanner, _foreignKeysBanner,
            _indicesBanner)
        val _existingBanner: TableInfo = TableInfo.read(db, "banner")
        if (!_infoBanner.equals(_existingBanner)) {
          return ValidationResult(false, """
              |banner(ru.cyvezo.transport.cache.banner.BannerItemDB).
              | Expected:
              |""".trimMargin() + _infoBanner + "\n Found:\n" + _existingBanner)
        }
        val _columnsNews: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(12)
        _columnsNews.put("id", TableInfo.Column("id", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNews.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNews.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNews.put("created", TableInfo.Column("created", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNews.put("updated", TableInfo.Column("updated", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNews.put("language", TableInfo.Column("language", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNews.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNews.put("read", TableInfo.Column("read", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNews.put("map", TableInfo.Column("map", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNews.put("region", TableInfo.Column("region", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNews.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNews.put("nid", TableInfo.Column("nid", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNews: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesNews: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesNews.add(TableInfo.Index("index_news_id_language", false, listOf("id", "language"),
            listOf("ASC", "ASC")))
        val _infoNews: TableInfo = TableInfo("news", _columnsNews, _foreignKeysNews, _indicesNews)
        val _existingNews: TableInfo = TableInfo.read(db, "news")
        if (!_infoNews.equals(_existingNews)) {
          return ValidationResult(false, """
              |news(ru.cyvezo.transport.cache.news.NewsItemDB).
              | Expected:
              |""".trimMargin() + _infoNews + "\n Found:\n" + _existingNews)
        }
        val _columnsMap: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(7)
        _columnsMap.put("id", TableInfo.Column("id", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMap.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMap.put("language", TableInfo.Column("language", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMap.put("updated", TableInfo.Column("updated", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMap.put("region", TableInfo.Column("region", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMap.put("weight", TableInfo.Column("weight", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMap.put("mid", TableInfo.Column("mid", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMap: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        // Capacity 2 matches the two indexes that createAllTables builds on map.
        val _indicesMap: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(2)
        _indicesMap.add(TableInfo.Index("index_map_id_language", false, listOf("id", "language"),
            listOf("ASC", "ASC")))
        _indicesMap.add(TableInfo.Index("index_map_id_region", false, listOf("id", "region"),
            listOf("ASC", "ASC")))
        val _infoMap: TableInfo = TableInfo("map", _columnsMap, _foreignKeysMap, _indicesMap)
        val _existingMap: TableInfo = TableInfo.read(db, "map")
        if (!_infoMap.equals(_existingMap)) {
          return ValidationResult(false, """
              |map(ru.cyvezo.transport.cache.map.MapItemDB).
              | Expected:
              |""".trimMargin() + _infoMap + "\n Found:\n" + _existingMap)
        }
        val _columnsMapFeature: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(7)
        _columnsMapFeature.put("id", TableInfo.Column("id", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMapFeature.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMapFeature.put("filter", TableInfo.Column("filter", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMapFeature.put("display", TableInfo.Column("display", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMapFeature.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMapFeature.put("gid", TableInfo.Column("gid", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMapFeature.put("fid", TableInfo.Column("fid", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMapFeature: HashSet<TableInfo.ForeignKey> =
            HashSet<TableInfo.ForeignKey>(0)
        val _indicesMapFeature: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesMapFeature.add(TableInfo.Index("index_map_feature_id_groupId", false, listOf("id",
            "groupId"), listOf("ASC", "ASC")))
        val _infoMapFeature: TableInfo = TableInfo("map_feature", _columnsMapFeature,
            _foreignKeysMapFeature, _indicesMapFeature)
        val _existingMapFeature: TableInfo = TableInfo.read(db, "map_feature")
        if (!_infoMapFeature.equals(_existingMapFeature)) {
          return ValidationResult(false, """
              |map_feature(ru.cyvezo.transport.cache.map.MapFeatureItemDB).
              | Expected:
              |""".trimMargin() + _infoMapFeature + "\n Found:\n" + _existingMapFeature)
        }
        val _columnsMapGroup: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(4)
        _columnsMapGroup.put("id", TableInfo.Column("id", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMapGroup.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMapGroup.put("mid", TableInfo.Column("mid", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMapGroup.put("gid", TableInfo.Column("gid", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMapGroup: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesMapGroup: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesMapGroup.add(TableInfo.Index("index_map_group_id_mid", false, listOf("id", "mid"),
            listOf("ASC", "ASC")))
        val _infoMapGroup: TableInfo = TableInfo("map_group", _columnsMapGroup,
            _foreignKeysMapGroup, _indicesMapGroup)
        val _existingMapGroup: TableInfo = TableInfo.read(db, "map_group")
        if (!_infoMapGroup.equals(_existingMapGroup)) {
          return ValidationResult(false, """
              |map_group(ru.cyvezo.transport.cache.map.MapGroupItemDB).
              | Expected:
              |""".trimMargin() + _infoMapGroup + "\n Found:\n" + _existingMapGroup)
        }
        val _columnsMapTag: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(8)
        _columnsMapTag.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMapTag.put("address", TableInfo.Column("address", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMapTag.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMapTag.put("lat", TableInfo.Column("lat", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMapTag.put("lng", TableInfo.Column("lng", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMapTag.put("status", TableInfo.Column("status", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMapTag.put("mid", TableInfo.Column("mid", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMapTag.put("tid", TableInfo.Column("tid", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMapTag: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesMapTag: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        // map_tag's only index covers the single column mid, so both lists have one entry.
        _indicesMapTag.add(TableInfo.Index("index_map_tag_mid", false, listOf("mid"),
            listOf("ASC")))
        val _infoMapTag: TableInfo = TableInfo("map_tag", _columnsMapTag, _foreignKeysMapTag,
            _indicesMapTag)
        val _existingMapTag: TableInfo = TableInfo.read(db, "map_tag")
        if (!_infoMapTag.equals(_existingMapTag)) {
          return ValidationResult(false, """
              |map_tag(ru.cyvezo.transport.cache.map.MapTagItemDB).
              | Expected:
              |""".trimMargin() + _infoMapTag + "\n Found:\n" + _existingMapTag)
        }
        val _columnsMapTagRef: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(3)
        _columnsMapTagRef.put("tid", TableInfo.Column("tid", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMapTagRef.put("fid", TableInfo.Column("fid", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMapTagRef.put("rid", TableInfo.Column("rid", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMapTagRef: HashSet<TableInfo.ForeignKey> =
            HashSet<TableInfo.ForeignKey>(0)
        val _indicesMapTagRef: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesMapTagRef.add(TableInfo.Index("index_map_tag_ref_tid_fid", false, listOf("tid",
            "fid"), listOf("ASC", "ASC")))
        val _infoMapTagRef: TableInfo = TableInfo("map_tag_ref", _columnsMapTagRef,
            _foreignKeysMapTagRef, _indicesMapTagRef)
        val _existingMapTagRef: TableInfo = TableInfo.read(db, "map_tag_ref")
        if (!_infoMapTagRef.equals(_existingMapTagRef)) {
          return ValidationResult(false, """
              |map_tag_ref(ru.cyvezo.transport.cache.map.MapTagRefItemDB).
              | Expected:
              |""".trimMargin() + _infoMapTagRef + "\n Found:\n" + _existingMapTagRef)
        }
        val _columnsRegion: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(6)
        _columnsRegion.put("id", TableInfo.Column("id", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRegion.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRegion.put("batch", TableInfo.Column("batch", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRegion.put("language", TableInfo.Column("language", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRegion.put("weight", TableInfo.Column("weight", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRegion.put("rid", TableInfo.Column("rid", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRegion: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesRegion: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesRegion.add(TableInfo.Index("index_region_id_name", false, listOf("id", "name"),
            listOf("ASC", "ASC")))
        val _infoRegion: TableInfo = TableInfo("region", _columnsRegion, _foreignKeysRegion,
            _indicesRegion)
        val _existingRegion: TableInfo = TableInfo.read(db, "region")
        if (!_infoRegion.equals(_existingRegion)) {
          return ValidationResult(false, """
              |region(ru.cyvezo.transport.cache.map.RegionItemDB).
              | Expected:
              |""".trimMargin() + _infoRegion + "\n Found:\n" + _existingRegion)
        }
        val _columnsSync: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(5)
        _columnsSync.put("number", TableInfo.Column("number", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSync.put("sector", TableInfo.Column("sector", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSync.put("time", TableInfo.Column("time", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSync.put("region", TableInfo.Column("region", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSync.put("sid", TableInfo.Column("sid", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSync: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        // Capacity 0 with nothing added: sync must have no indices. An index created on it by
        // other code would fail validation.
        val _indicesSync: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoSync: TableInfo = TableInfo("sync", _columnsSync, _foreignKeysSync, _indicesSync)
        val _existingSync: TableInfo = TableInfo.read(db, "sync")
        if (!_infoSync.equals(_existingSync)) {
          return ValidationResult(false, """
              |sync(ru.cyvezo.transport.cache.sync.SyncItemDB).
              | Expected:
              |""".trimMargin() + _infoSync + "\n Found:\n" + _existingSync)
        }
        val _columnsCardProfile: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(9)
        _columnsCardProfile.put("id", TableInfo.Column("id", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCardProfile.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCardProfile.put("period", TableInfo.Column("period", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCardProfile.put("issuePrice", TableInfo.Column("issuePrice", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCardProfile.put("extendPrice", TableInfo.Column("extendPrice", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCardProfile.put("color", TableInfo.Column("color", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCardProfile.put("language", TableInfo.Column("language", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCardProfile.put("region", TableInfo.Column("region", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCardProfile.put("pid", TableInfo.Column("pid", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCardProfile: HashSet<TableInfo.ForeignKey> =
            HashSet<TableInfo.ForeignKey>(0)
        val _indicesCardProfile: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesCardProfile.add(TableInfo.Index("index_card_profile_id_language", false,
            listOf("id", "language"), listOf("ASC", "ASC")))
        val _infoCardProfile: TableInfo = TableInfo("card_profile", _columnsCardProfile,
            _foreignKeysCardProfile, _indicesCardProfile)
        val _existingCardProfile: TableInfo = TableInfo.read(db, "card_profile")
        if (!_infoCardProfile.equals(_existingCardProfile)) {
          return ValidationResult(false, """
              |card_profile(ru.cyvezo.transport.cache.cardprofile.CardProfileItemDB).
              | Expected:
              |""".trimMargin() + _infoCardProfile + "\n Found:\n" + _existingCardProfile)
        }
        val _columnsVcardTicket: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(10)
        _columnsVcardTicket.put("number", TableInfo.Column("number", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVcardTicket.put("card", TableInfo.Column("card", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVcardTicket.put("time", TableInfo.Column("time", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVcardTicket.put("device", TableInfo.Column("device", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVcardTicket.put("route", TableInfo.Column("route", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVcardTicket.put("vehicleNumber", TableInfo.Column("vehicleNumber", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVcardTicket.put("vehicleType", TableInfo.Column("vehicleType", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVcardTicket.put("ticket", TableInfo.Column("ticket", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVcardTicket.put("region", TableInfo.Column("region", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // This tid is vcard_ticket's own AUTOINCREMENT key. It has no link to the tid column of
        // map_tag or map_tag_ref.
        _columnsVcardTicket.put("tid", TableInfo.Column("tid", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVcardTicket: HashSet<TableInfo.ForeignKey> =
            HashSet<TableInfo.ForeignKey>(0)
        val _indicesVcardTicket: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesVcardTicket.add(TableInfo.Index("index_vcard_ticket_number_region", false,
            listOf("number", "region"), listOf("ASC", "ASC")))
        val _infoVcardTicket: TableInfo = TableInfo("vcard_ticket", _columnsVcardTicket,
            _foreignKeysVcardTicket, _indicesVcardTicket)
        val _existingVcardTicket: TableInfo = TableInfo.read(db, "vcard_ticket")
        if (!_infoVcardTicket.equals(_existingVcardTicket)) {
          return ValidationResult(false, """
              |vcard_ticket(ru.cyvezo.transport.cache.blevcardticket.BleVCardTicketItemDB).
              | Expected:
              |""".trimMargin() + _infoVcardTicket + "\n Found:\n" + _existingVcardTicket)
        }
        // Reached only when all twelve tables matched, so the open can go ahead.
        return ValidationResult(true, null)
      }
    }, "03ec4524d2dd5c00810446b49dcdbf18", "5d89956334f3f1e7e4b6686e77a2132f")
    // The configuration carries the context, the file name from Room's configuration, and the
    // callback built above. A null name gives an in-memory database that is lost when closed.
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration =
        SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build()
    // The factory comes from Room's configuration, so callers can swap the SQLite implementation.
    // The helper is returned unopened; the file opens on first readable or writable access, and
    // the callbacks above fire at that point.
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
    return _helper
  }

  /**
   * Builds the tracker that Room uses to tell observers which tables changed after a write.
   */
  public override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because this schema has no FTS shadow tables and no views.
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap<String, Set<String>>(0)
    // The names must match those in createAllTables. Writes to a table left out of this list would
    // not notify observers of that table.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "faq", "banner", "news", "map",
        "map_feature", "map_group", "map_tag", "map_tag_ref", "region", "sync", "card_profile",
        "vcard_ticket")
  }

  /**
   * Empties all twelve tables but keeps the schema and the stored identity hash. DELETE does not
   * reset AUTOINCREMENT counters, so new keys continue after the highest ones issued before the
   * clear.
   */
  public override fun clearAllTables() {
    // Throws on the main thread, because the deletes, checkpoint and vacuum block on disk I/O.
    super.assertNotMainThread()
    // Opens the file first if it is not open yet, which runs the create, migrate or validate path
    // above.
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      // Starts the transaction through the base class rather than on _db directly, so Room's own
      // transaction handling applies to these deletes.
      super.beginTransaction()
      _db.execSQL("DELETE FROM `faq`")
      _db.execSQL("DELETE FROM `banner`")
      _db.execSQL("DELETE FROM `news`")
      _db.execSQL("DELETE FROM `map`")
      _db.execSQL("DELETE FROM `map_feature`")
      _db.execSQL("DELETE FROM `map_group`")
      _db.execSQL("DELETE FROM `map_tag`")
      _db.execSQL("DELETE FROM `map_tag_ref`")
      _db.execSQL("DELETE FROM `region`")
      _db.execSQL("DELETE FROM `sync`")
      _db.execSQL("DELETE FROM `card_profile`")
      _db.execSQL("DELETE FROM `vcard_ticket`")
      // Marks success only after every DELETE has run. If any of them throws, this is skipped,
      // endTransaction rolls back, and all tables stay as they were.
      super.setTransactionSuccessful()
    } finally {
      // Commits or rolls back. It runs in finally, so the transaction is always closed even when a
      // DELETE throws.
      super.endTransaction()
      // A FULL checkpoint copies write-ahead-log pages into the main file. The cursor is closed at
      // once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      // SQLite refuses VACUUM inside a transaction. If the caller still holds an outer
      // transaction, the vacuum is skipped and the freed pages stay in the file.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  /**
   * Maps each DAO interface to the type-converter classes its implementation declares, so Room can
   * check them against the converters supplied when the database is built.
   */
  public override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: HashMap<Class<*>, List<Class<*>>> = HashMap<Class<*>,
        List<Class<*>>>()
    _typeConvertersMap.put(FaqDao::class.java, FaqDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BannerDao::class.java, BannerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NewsDao::class.java, NewsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MapDao::class.java, MapDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncDao::class.java, SyncDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CardProfileDao::class.java, CardProfileDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BleVCardTicketDao::class.java,
        BleVCardTicketDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because no auto-migration specs are used.
   */
  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: HashSet<Class<out AutoMigrationSpec>> =
        HashSet<Class<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list because no auto-migrations are declared. Any change of schema version
   * must come from migrations supplied in Room's configuration.
   */
  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reading value creates the FaqDao_Impl on the first call. Every later call returns that same
   * instance.
   */
  public override fun faqDao(): FaqDao = _faqDao.value

  public override fun bannerDao(): BannerDao = _bannerDao.value

  public override fun newsDao(): NewsDao = _newsDao.value

  public override fun mapDao(): MapDao = _mapDao.value

  public override fun syncDao(): SyncDao = _syncDao.value

  public override fun cardProfileDao(): CardProfileDao = _cardProfileDao.value

  /**
   * Same lazy pattern as the other accessors: one BleVCardTicketDao_Impl per database instance,
   * created on first use.
   */
  public override fun bleVCardTicketDao(): BleVCardTicketDao = _bleVCardTicketDao.value
}
