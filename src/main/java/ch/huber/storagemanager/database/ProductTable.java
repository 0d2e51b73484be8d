/*
 * Defines the SQLite layout of the products table and migrates older product tables to it.
 * onCreate builds the current layout in one statement, while onUpgrade runs every versioned step
 * whose threshold is above oldVersion, in ascending order, so a database several versions behind
 * passes through each later step in turn. Later steps rely on earlier ones: the step below 16
 * reads the storagearea column that the step below 13 adds. An instance wraps a database handle
 * for queries such as counting rows, and addColumn is the shared helper the migrations use to
 * append columns with a default.
 */
package ch.huber.storagemanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.settings.Settings;

public class ProductTable {
    /**
     * The raw SQL in onUpgrade and addColumn writes the literal name products instead of this
     * constant, so renaming the table means changing those statements too.
     */
    public final static String TABLE_NAME = "products";

    public final static String ID = "_id";
    public final static String TITLE = "title";
    public final static String DESCRIPTION = "description";
    public final static String EAN_CODE = "ean_code";
    public final static String ARTICLE_NR = "articleNr";
    public final static String UNIT = "unit";
    public final static String COLOR = "color";
    public final static String SIZE = "size";
    public final static String CATEGORY = "category";
    /**
     * Differs from the legacy TEXT column storage_area; an upgraded database keeps both, while a
     * fresh one has only this INTEGER column.
     */
    public final static String STORAGE_AREA = "storagearea";
    public final static String PURCHASE_PRICE = "purchase_price";
    public final static String SALE_PRICE = "sale_price";
    public final static String USE_DEFAULT_TAX = "use_default_tax";
    public final static String TAX = "tax";
    /**
     * Differs from the legacy INTEGER column min_stock_level, which upgraded databases still carry
     * next to this one.
     */
    public final static String MIN_STOCK_LEVEL = "minStockLevel";
    public final static String PICTURE_FILE_NAME = "picture_file_name";
    public final static String ARCHIVE = "archive";
    public final static String STOCK = "stock";

    public final static String CUSTOM_ATTR_1 = "customAttr1";
    public final static String CUSTOM_ATTR_2 = "customAttr2";
    public final static String CUSTOM_ATTR_3 = "customAttr3";

    private SQLiteDatabase db;
    private final Context context;

    /**
     * Upgraded tables get their newer columns appended in migration order, so column positions
     * differ from this statement and rows must be read by column name, never by index.
     */
    private final static String TABLE_CREATE = "create table " +
            TABLE_NAME + "(" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            TITLE + " TEXT, " +
            DESCRIPTION + " TEXT, " +
            EAN_CODE + " TEXT, " +
            ARTICLE_NR + " TEXT, " +
            UNIT + " TEXT, " +
            COLOR + " TEXT, " +
            SIZE + " TEXT, " +
            CUSTOM_ATTR_1 + " TEXT, " +
            CUSTOM_ATTR_2 + " TEXT, " +
            CUSTOM_ATTR_3 + " TEXT, " +
            CATEGORY + " INTEGER, " +
            STORAGE_AREA + " INTEGER, " +
            PURCHASE_PRICE + " REAL, " +
            SALE_PRICE + " REAL, " +
            USE_DEFAULT_TAX + " INTEGER, " +
            TAX + " REAL, " +
            MIN_STOCK_LEVEL + " REAL, " +
            PICTURE_FILE_NAME + " TEXT, " +
            ARCHIVE + " INTEGER, " +
            STOCK + " REAL );";

    /**
     * Builds the final layout directly, so a new database needs none of the onUpgrade steps.
     */
    public static void onCreate(Context context, SQLiteDatabase db){
        db.execSQL(TABLE_CREATE);
        Log.d("DB-UPDATE", "ProductTable - creation successful");
    }

    public ProductTable(SQLiteDatabase db, Context context) {
        this.context = context;
        this.db = db;
    }

    /**
     * Obtains its writable handle from the DatabaseOpenHelper instance returned by getInstance for
     * this context.
     */
    public ProductTable(Context context) {
        this(DatabaseOpenHelper.getInstance(context).getWritableDatabase(), context);
    }

    /**
     * Counts every row with no filter, archived products included.
     */
    public long countRecords() {
        return DatabaseUtils.queryNumEntries(db, TABLE_NAME);
    }

    // Update/Upgrade
    public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        // Converts category from a stored title to an integer id: the titles are parked in a
        // helper table keyed by product _id, the table is rebuilt with an integer category, and
        // each title is then looked up in product_categories.
        if (oldVersion < 3) {
            // 1.) Erstelle Hilfstabelle
            db.execSQL("CREATE TABLE product_helptable (_id INTEGER PRIMARY KEY, category TEXT);");

            // 2.) Übertrage Kategorie
            db.execSQL("INSERT INTO product_helptable (_id, category) SELECT _id, category FROM products");

            // 3.) Lege temporäre Sicherhungskopie an
            db.execSQL("CREATE TABLE tmp_products AS SELECT * FROM products");
            // The drop must follow the copy, because the next statement recreates a table under
            // the same name.
            db.execSQL("DROP TABLE IF EXISTS products");

            // 4.) Erstelle Tabelle neu, aber category im Datentyp Integer
            db.execSQL("CREATE TABLE products (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT, ean_code TEXT, " +
                        "color TEXT, category INTEGER, storage_area TEXT, purchase_price REAL, sale_price REAL, use_default_tax INTEGER, tax REAL, min_stock_level INTEGER);");

            // 5.) Daten von tmp_products wieder zurückspielen
            db.execSQL("INSERT INTO products SELECT _id, title, description, ean_code, color, COALESCE(NULL,0), storage_area, purchase_price, sale_price, use_default_tax, tax, min_stock_level FROM tmp_products");
            // After the reinsert every row holds category 0 from the COALESCE, and the loop below
            // overwrites it only where a title matches.
            db.execSQL("DROP TABLE IF EXISTS tmp_products");

            // 6.) Kategorie-IDs anhand der Hilfstabelle in products übertragen
            Cursor produktCursor = db.query(ProductTable.TABLE_NAME, null, null, null, null, null, null);
            for (produktCursor.moveToFirst(); !produktCursor.isAfterLast(); produktCursor.moveToNext()) {
                // The row is loaded into a Product and written back whole through its content
                // values, keyed by the same id.
                Product product = new Product(produktCursor);

                // Ersetze Eintrag Kategorie(TXT) mit (Kategorie_ID)
                Cursor hCursor = db.query("product_helptable", null, "_id=" + product.getId(), null, null, null, null);
                hCursor.moveToFirst();
                if (!hCursor.isAfterLast()) {
                    // A null category text becomes the string "null" here, which then only matches
                    // a category with that literal title.
                    String categoryTitle = String.valueOf(hCursor.getString(hCursor.getColumnIndex(ProductTable.CATEGORY)));
                    Cursor kategorieCursor = db.query("product_categories", null, "title=?", new String[] {categoryTitle}, null, null, null);
                    kategorieCursor.moveToFirst();
                    // With no matching category the product keeps category 0.
                    if (!kategorieCursor.isAfterLast()) {
                        ProductCategory k = new ProductCategory(kategorieCursor);
                        product.setCategory(k.getId());
                    }
                    kategorieCursor.close();
                }
                hCursor.close();
                db.update(ProductTable.TABLE_NAME, product.getContentValues(), "_id=" + product.getId(), null);
            }
            produktCursor.close();

            // 7.) Lösche Hilfstabelle
            db.execSQL("DROP TABLE IF EXISTS product_helptable");
        }

        // Adds unit and minStockLevel, then rewrites each row so unit takes the app's configured
        // product unit and the legacy integer min_stock_level is copied into the new REAL column.
        if(oldVersion < 6) {
            // add new attribute
            String productUnit = Settings.getProductUnit(context);
            // The '' default only holds until the loop below replaces it on each row.
            addColumn(db, UNIT, "TEXT", "''");
            db.execSQL("ALTER TABLE products ADD COLUMN minStockLevel REAL DEFAULT 0.0");

            Cursor produktCursor = db.query(ProductTable.TABLE_NAME, null, null, null, null, null, null);
            for (produktCursor.moveToFirst(); !produktCursor.isAfterLast(); produktCursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                // The id is written back unchanged, since the update targets that same id.
                cv.put(ProductTable.ID, produktCursor.getLong(produktCursor.getColumnIndex("_id")));
                cv.put(ProductTable.TITLE, produktCursor.getString(produktCursor.getColumnIndex("title")));
                cv.put(ProductTable.DESCRIPTION, produktCursor.getString(produktCursor.getColumnIndex("description")));
                cv.put(ProductTable.EAN_CODE, produktCursor.getString(produktCursor.getColumnIndex("ean_code")));
                cv.put(ProductTable.UNIT, productUnit);
                cv.put(ProductTable.COLOR, produktCursor.getString(produktCursor.getColumnIndex("color")));
                cv.put(ProductTable.CATEGORY, produktCursor.getLong(produktCursor.getColumnIndex("category")));
                cv.put("storage_area", produktCursor.getString(produktCursor.getColumnIndex("storage_area")));

                cv.put(ProductTable.PURCHASE_PRICE, produktCursor.getFloat(produktCursor.getColumnIndex("purchase_price")));
                cv.put(ProductTable.SALE_PRICE, produktCursor.getFloat(produktCursor.getColumnIndex("sale_price")));

                cv.put(ProductTable.USE_DEFAULT_TAX, produktCursor.getInt(produktCursor.getColumnIndex("use_default_tax")));
                cv.put(ProductTable.TAX, produktCursor.getFloat(produktCursor.getColumnIndex("tax")));

                // The legacy value was stored as INTEGER, so it is read as int and cast, e.g. 5
                // becomes 5.0.
                cv.put(ProductTable.MIN_STOCK_LEVEL, (float) produktCursor.getInt(produktCursor.getColumnIndex("min_stock_level")));

                long id = produktCursor.getLong(produktCursor.getColumnIndex("_id"));
                db.update(ProductTable.TABLE_NAME, cv, "_id=" + id, null);
            }
            produktCursor.close();
        }

        if(oldVersion < 9) {
            addColumn(db, PICTURE_FILE_NAME, "TEXT", "''");
        }

        // Moves the storage location from free text in the legacy storage_area column to a numeric
        // id in storagearea that refers to rows of the storage_area table, creating areas that do
        // not exist yet.
        if(oldVersion < 13) {
            addColumn(db, STORAGE_AREA, "INTEGER", "0");
            Cursor produktCursor = db.query(ProductTable.TABLE_NAME, null, null, null, null, null, null);
            for (produktCursor.moveToFirst(); !produktCursor.isAfterLast(); produktCursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put(ProductTable.ID, produktCursor.getLong(produktCursor.getColumnIndex(ID)));
                cv.put(ProductTable.TITLE, produktCursor.getString(produktCursor.getColumnIndex(TITLE)));
                cv.put(ProductTable.DESCRIPTION, produktCursor.getString(produktCursor.getColumnIndex(DESCRIPTION)));
                cv.put(ProductTable.EAN_CODE, produktCursor.getString(produktCursor.getColumnIndex(EAN_CODE)));
                cv.put(ProductTable.UNIT, produktCursor.getString(produktCursor.getColumnIndex(UNIT)));
                cv.put(ProductTable.COLOR, produktCursor.getString(produktCursor.getColumnIndex(COLOR)));
                cv.put(ProductTable.CATEGORY, produktCursor.getLong(produktCursor.getColumnIndex(CATEGORY)));

                // Stays 0 when the product has no area name, marking it as unassigned.
                long storageAreaId = 0;
                String storageAreaName = produktCursor.getString(produktCursor.getColumnIndex("storage_area"));
                if(!storageAreaName.isEmpty()) {
                    // The lookup runs per product against the live table, so an area inserted for
                    // an earlier product is found and reused by later products with the same name,
                    // never inserted twice.
                    Cursor storageAreaCursor = db.query("storage_area", null, "name=?", new String[] {storageAreaName}, null, null, null);
                    storageAreaCursor.moveToFirst();
                    if (!storageAreaCursor.isAfterLast()) {
                        storageAreaId = storageAreaCursor.getLong(storageAreaCursor.getColumnIndex("_id"));
                    } else {
                        ContentValues storageAreaCV = new ContentValues();
                        storageAreaCV.put("name", storageAreaName);

                        // next free number: highest existing nr + 1, or 1 if none exist
                        Cursor maxNrCursor = db.query("storage_area", null, null, null, null, null, "nr DESC", "1");
                        maxNrCursor.moveToFirst();
                        // With existing areas numbered 2 and 7, the nr DESC order with limit 1
                        // returns 7, so the new area gets 8.
                        long nr = 1;
                        if (!maxNrCursor.isAfterLast()) {
                            nr = maxNrCursor.getLong(maxNrCursor.getColumnIndex("nr")) + 1;
                        }
                        maxNrCursor.close();

                        storageAreaCV.put("nr", nr);
                        // The row id returned by the insert becomes the product's storagearea
                        // reference.
                        storageAreaId = db.insert("storage_area", null, storageAreaCV);
                    }

                    storageAreaCursor.close();
                }
                cv.put(ProductTable.STORAGE_AREA, storageAreaId);
                cv.put(ProductTable.PURCHASE_PRICE, produktCursor.getFloat(produktCursor.getColumnIndex(PURCHASE_PRICE)));
                cv.put(ProductTable.SALE_PRICE, produktCursor.getFloat(produktCursor.getColumnIndex(SALE_PRICE)));

                cv.put(ProductTable.USE_DEFAULT_TAX, produktCursor.getInt(produktCursor.getColumnIndex(USE_DEFAULT_TAX)));
                cv.put(ProductTable.TAX, produktCursor.getFloat(produktCursor.getColumnIndex(TAX)));

                cv.put(ProductTable.MIN_STOCK_LEVEL, (float) produktCursor.getInt(produktCursor.getColumnIndex(MIN_STOCK_LEVEL)));

                long id = produktCursor.getLong(produktCursor.getColumnIndex(ID));
                db.update(ProductTable.TABLE_NAME, cv, "_id=" + id, null);
            }
            produktCursor.close();
        }

        if(oldVersion < 15) {
            // Existing products start unarchived with 0.
            addColumn(db, ARCHIVE, "INTEGER", "0");
        }

        // Creates one productStorageArea link row per product from its storagearea id; products
        // with 0 or a negative value are linked to the temporary default area id held in Settings
        // instead. The storagearea column itself is left as it was.
        if(oldVersion < 16) {
            Cursor produktCursor = db.query(ProductTable.TABLE_NAME, null, null, null, null, null, null);
            for (produktCursor.moveToFirst(); !produktCursor.isAfterLast(); produktCursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                cv.put("productId", produktCursor.getLong(produktCursor.getColumnIndex(ID)));

                Long storageAreaId = produktCursor.getLong(produktCursor.getColumnIndex(STORAGE_AREA));
                // The id column is INTEGER with default 0, so 0 here means the text-to-id step
                // found no area name for this product.
                if(storageAreaId > 0) {
                    cv.put("storageAreaId", storageAreaId);
                } else {
                    cv.put("storageAreaId", Settings.getTmpDefaultStorageAreaId(context));
                }
                db.insert("productStorageArea", null, cv);
            }
            produktCursor.close();
        }

        if(oldVersion < 18) {
            addColumn(db, SIZE, "TEXT", "''");
        }

        if(oldVersion < 19) {
            // Every existing row starts at stock 0, and the Settings flag set next marks that
            // stock must be recalculated; this migration never fills in real values.
            addColumn(db, STOCK, "REAL", "0");
            Settings.setRecalculateStock(context, true);
        }

        if(oldVersion < 23) {
            addColumn(db, ARTICLE_NR, "TEXT", "''");
        }

        if(oldVersion < 27) {
            // The three custom attributes are added together and each defaults to an empty string.
            addColumn(db, CUSTOM_ATTR_1, "TEXT", "''");
            addColumn(db, CUSTOM_ATTR_2, "TEXT", "''");
            addColumn(db, CUSTOM_ATTR_3, "TEXT", "''");
        }

        // Logged only after every applicable step has run without throwing.
        Log.d("DB-UPDATE", "ProductTable - update successful");
    }

    /**
     * Name, type and default are joined unquoted into the SQL, so a text default must carry its
     * own quotes, as the callers' '' does; rows already present take that default value.
     */
    private static void addColumn(SQLiteDatabase db, String columnName, String dataType, String defaultValue) {
        db.execSQL("ALTER TABLE products ADD COLUMN " + columnName + " " + dataType + " DEFAULT " + defaultValue);
    }
}
