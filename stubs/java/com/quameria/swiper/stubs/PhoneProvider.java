// Stands in for the phone's system content providers that the app reads and erases: MediaStore
// ("media": images, video, audio, thumbnails), Telephony ("sms", "mms" with part/addr and part
// files, "mms-sms" conversations and threadID), ContactsContract ("com.android.contacts") and
// CallLog ("call_log"). One SQLite database (in memory) holds all their tables. Test code only.
package com.quameria.swiper.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's system providers, backed by one SQLite database.
 *
 * <pre>
 * PhoneProvider phone = PhoneProvider.register(ctx);          // in each test's setup
 * ctx.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);   // seed rows
 * ... run the app ...
 * System.out.println(phone.dumpText());                       // what is left
 * </pre>
 *
 * Rules: the URI path picks the table, a trailing number picks the _id, and selection, args,
 * projection and sort order (which may end in "limit n"; a "limit" query parameter works too) go
 * to SQLite as they are. Tables are created on first use with their usual columns; any other
 * column named by an insert, update, query or selection is added on the fly (so an unknown
 * column reads as NULL). Deletes cascade as on a phone: a message takes its parts (and part
 * files) and addresses, a media row takes its file and thumbnails, a contact takes its raw
 * contacts and their data; threads without messages are dropped.
 */
public class PhoneProvider extends ContentProvider {

    public static final String[] AUTHORITIES =
            {"media", "sms", "mms", "mms-sms", "com.android.contacts", "call_log"};

    public static final String MIME_NAME = "vnd.android.cursor.item/name";
    public static final String MIME_PHONE = "vnd.android.cursor.item/phone_v2";
    public static final String MIME_EMAIL = "vnd.android.cursor.item/email_v2";

    /** Declared columns of each table (all tables also get "_id INTEGER PRIMARY KEY"). */
    private static final Map<String, String> SCHEMA = new LinkedHashMap<>();

    static {
        String media = "_data TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, "
                + "date_added INTEGER, date_modified INTEGER, datetaken INTEGER, "
                + "width INTEGER, height INTEGER, bucket_display_name TEXT";
        SCHEMA.put("images", media + ", orientation INTEGER");
        SCHEMA.put("video", media + ", duration INTEGER, resolution TEXT");
        SCHEMA.put("audio", media + ", duration INTEGER, artist TEXT, album TEXT");
        SCHEMA.put("video_thumbnails", "_data TEXT, video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER");
        SCHEMA.put("image_thumbnails", "_data TEXT, image_id INTEGER, kind INTEGER, width INTEGER, height INTEGER");
        SCHEMA.put("sms", "thread_id INTEGER, address TEXT, person INTEGER, date INTEGER, "
                + "date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, "
                + "status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, "
                + "body TEXT, service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, "
                + "error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0");
        SCHEMA.put("pdu", "thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, msg_box INTEGER, "
                + "read INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, "
                + "exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, "
                + "rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT, d_rpt INTEGER, "
                + "locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, seen INTEGER DEFAULT 0, creator TEXT");
        SCHEMA.put("part", "mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cd TEXT, "
                + "fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT");
        SCHEMA.put("addr", "msg_id INTEGER, contact_id INTEGER, address TEXT, type INTEGER, charset INTEGER");
        // the counts, snippet and read state of a thread are computed by the conversations view
        SCHEMA.put("threads", "date INTEGER DEFAULT 0, recipient_ids TEXT, type INTEGER DEFAULT 0");
        SCHEMA.put("canonical_addresses", "address TEXT");
        SCHEMA.put("contacts", "display_name TEXT, has_phone_number INTEGER DEFAULT 0, starred INTEGER DEFAULT 0");
        SCHEMA.put("raw_contacts", "contact_id INTEGER, display_name TEXT, account_name TEXT, "
                + "account_type TEXT, deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0");
        StringBuilder data = new StringBuilder("raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0");
        for (int i = 1; i <= 15; i++) data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        SCHEMA.put("data", data.toString());
        SCHEMA.put("calls", "number TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER DEFAULT 1, "
                + "name TEXT, numbertype INTEGER, numberlabel TEXT, is_read INTEGER DEFAULT 0, countryiso TEXT");
    }

    private static final Map<String, String> MEDIA_TABLES = new HashMap<>();
    private static final Map<String, Integer> SMS_BOXES = new HashMap<>();
    private static final Map<String, Integer> MMS_BOXES = new HashMap<>();

    static {
        MEDIA_TABLES.put("images/media", "images");
        MEDIA_TABLES.put("video/media", "video");
        MEDIA_TABLES.put("audio/media", "audio");
        MEDIA_TABLES.put("video/thumbnails", "video_thumbnails");
        MEDIA_TABLES.put("images/thumbnails", "image_thumbnails");
        String[] sms = {"inbox", "sent", "draft", "outbox", "failed", "queued"};
        for (int i = 0; i < sms.length; i++) SMS_BOXES.put(sms[i], i + 1);
        String[] mms = {"inbox", "sent", "drafts", "outbox"};
        for (int i = 0; i < mms.length; i++) MMS_BOXES.put(mms[i], i + 1);
    }

    private static final Pattern NO_SUCH_COLUMN =
            Pattern.compile("no such column: ([A-Za-z_][A-Za-z0-9_]*)(?![.\\w])");
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private static volatile PhoneProvider current;

    private SQLiteDatabase db;
    private File partDir;
    private final Map<String, Set<String>> columns = new HashMap<>();

    /**
     * Creates one provider, attaches it to the context and registers it with Robolectric's
     * ContentResolver for all of {@link #AUTHORITIES}. Call it again in each test (Robolectric
     * forgets registered providers between tests); each call starts with an empty phone and
     * shuts the previous one down.
     */
    public static PhoneProvider register(Context context) {
        PhoneProvider previous = current;
        if (previous != null) previous.shutdown();
        PhoneProvider provider = new PhoneProvider();
        ProviderInfo info = new ProviderInfo();
        info.authority = TextUtils.join(";", AUTHORITIES);
        info.name = PhoneProvider.class.getName();
        info.packageName = context.getPackageName();
        info.applicationInfo = context.getApplicationInfo();
        info.exported = true;
        provider.attachInfo(context, info);
        for (String authority : AUTHORITIES) {
            ShadowContentResolver.registerProviderInternal(authority, provider);
        }
        current = provider;
        return provider;
    }

    /** The provider last registered, or null. */
    public static PhoneProvider current() {
        return current;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        partDir = new File(getContext().getCacheDir(), "phone-provider-parts");
        return true;
    }

    /** Closes the database; the provider is unusable afterwards. */
    @Override
    public synchronized void shutdown() {
        if (db != null && db.isOpen()) db.close();
    }

    // ------------------------------------------------------------------ routing

    private enum Kind { TABLE, CONVERSATIONS, THREAD_ID, PHONE_LOOKUP }

    private static final class Route {
        Kind kind = Kind.TABLE;
        String table;
        Long id;
        /** column = value conditions the path implies (e.g. mid of mms/5/part); set on insert. */
        final Map<String, Object> fixed = new LinkedHashMap<>();
        /** conversations of content://sms: SMS only. */
        boolean smsOnly;
        String arg;

        Route table(String t) {
            table = t;
            return this;
        }
    }

    private static boolean isNumber(String s) {
        return s != null && s.matches("\\d+");
    }

    /** Sets the id from segment i if there is one; false if that segment is not a number. */
    private static boolean idAt(Route r, List<String> s, int i) {
        if (s.size() <= i) return true;
        if (s.size() > i + 1 || !isNumber(s.get(i))) return false;
        r.id = Long.parseLong(s.get(i));
        return true;
    }

    private static Route route(Uri uri) {
        Route r = route(uri.getAuthority(), uri.getPathSegments());
        if (r == null) throw new IllegalArgumentException("Unknown URI " + uri);
        return r;
    }

    private static Route route(String authority, List<String> s) {
        Route r = new Route();
        int n = s.size();
        String s0 = n > 0 ? s.get(0) : null;
        String s1 = n > 1 ? s.get(1) : null;
        switch (String.valueOf(authority)) {
            case "media": {
                // <volume>/<images|video|audio>/<media|thumbnails>[/<id>]; the volume is ignored
                if (n < 3) return null;
                String t = MEDIA_TABLES.get(s.get(1) + "/" + s.get(2));
                return t != null && idAt(r.table(t), s, 3) ? r : null;
            }
            case "sms":
                r.table("sms");
                if (n == 0) return r;
                if (isNumber(s0)) return idAt(r, s, 0) ? r : null;
                if ("conversations".equals(s0)) {
                    r.kind = Kind.CONVERSATIONS;
                    r.smsOnly = true;
                    return conversation(r, s);
                }
                if (SMS_BOXES.containsKey(s0)) {
                    r.fixed.put("type", SMS_BOXES.get(s0));
                    return idAt(r, s, 1) ? r : null;
                }
                return null;
            case "mms":
                r.table("pdu");
                if (n == 0) return r;
                if ("part".equals(s0)) return idAt(r.table("part"), s, 1) ? r : null;
                if (isNumber(s0)) {
                    if (n == 1) return idAt(r, s, 0) ? r : null;
                    if ("part".equals(s1) || "addr".equals(s1)) {
                        boolean part = "part".equals(s1);
                        r.table(part ? "part" : "addr").fixed.put(part ? "mid" : "msg_id", Long.parseLong(s0));
                        return idAt(r, s, 2) ? r : null;
                    }
                    return null;
                }
                if (MMS_BOXES.containsKey(s0)) {
                    r.fixed.put("msg_box", MMS_BOXES.get(s0));
                    return idAt(r, s, 1) ? r : null;
                }
                return null;
            case "mms-sms":
                if ("conversations".equals(s0)) {
                    r.kind = Kind.CONVERSATIONS;
                    return conversation(r, s);
                }
                if ("threadID".equals(s0) && n == 1) {
                    r.kind = Kind.THREAD_ID;
                    return r;
                }
                if ("canonical-addresses".equals(s0) || "canonical-address".equals(s0)) {
                    return idAt(r.table("canonical_addresses"), s, 1) ? r : null;
                }
                return null;
            case "com.android.contacts":
                if ("contacts".equals(s0) || "raw_contacts".equals(s0)) {
                    return idAt(r.table(s0), s, 1) ? r : null;
                }
                if ("data".equals(s0)) {
                    r.table("data");
                    if ("phones".equals(s1) || "emails".equals(s1)) {
                        r.fixed.put("mimetype", "phones".equals(s1) ? MIME_PHONE : MIME_EMAIL);
                        return idAt(r, s, 2) ? r : null;
                    }
                    return idAt(r, s, 1) ? r : null;
                }
                if ("phone_lookup".equals(s0) && n == 2) {
                    r.kind = Kind.PHONE_LOOKUP;
                    r.arg = s1;
                    return r;
                }
                return null;
            case "call_log":
                return "calls".equals(s0) && idAt(r.table("calls"), s, 1) ? r : null;
            default:
                return null;
        }
    }

    private static Route conversation(Route r, List<String> s) {
        if (s.size() == 1) return r;
        if (s.size() == 2 && isNumber(s.get(1))) {
            r.fixed.put("thread_id", Long.parseLong(s.get(1)));
            return r;
        }
        return null;
    }

    // ------------------------------------------------------------------ schema

    private void ensureTable(String table) {
        if (columns.containsKey(table)) return;
        String declared = SCHEMA.get(table);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + (declared == null ? "" : ", " + declared) + ")");
        Set<String> cols = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) cols.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        columns.put(table, cols);
    }

    private void addColumn(String table, String column, Object sample) {
        ensureTable(table);
        if (columns.get(table).contains(column)) return;
        String type = sample instanceof Long || sample instanceof Integer || sample instanceof Short
                || sample instanceof Byte || sample instanceof Boolean ? " INTEGER"
                : sample instanceof Double || sample instanceof Float ? " REAL"
                : sample instanceof String ? " TEXT" : "";
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + type);
        columns.get(table).add(column);
    }

    private void addColumns(String table, ContentValues values) {
        ensureTable(table);
        for (String key : values.keySet()) addColumn(table, key, values.get(key));
    }

    /** Runs op; whenever SQLite names a column the table lacks, adds it and runs op again. */
    private <T> T withColumns(String table, Supplier<T> op) {
        ensureTable(table);
        for (int attempt = 0; ; attempt++) {
            try {
                return op.get();
            } catch (SQLiteException e) {
                Matcher m = NO_SUCH_COLUMN.matcher(String.valueOf(e.getMessage()));
                if (attempt > 100 || !m.find() || columns.get(table).contains(m.group(1))) throw e;
                addColumn(table, m.group(1), null);
            }
        }
    }

    private static String where(Route r, String selection) {
        List<String> parts = new ArrayList<>();
        if (r.id != null) parts.add("_id = " + r.id);
        for (Map.Entry<String, Object> e : r.fixed.entrySet()) {
            Object v = e.getValue();
            parts.add(e.getKey() + " = " + (v instanceof Number ? v : DatabaseUtils.sqlEscapeString(String.valueOf(v))));
        }
        if (!TextUtils.isEmpty(selection)) parts.add("(" + selection + ")");
        return parts.isEmpty() ? null : TextUtils.join(" AND ", parts);
    }

    private static String select(String projection, String from, String where, String sort, String limit) {
        return "SELECT " + projection + " FROM " + from
                + (where == null ? "" : " WHERE " + where)
                + (TextUtils.isEmpty(sort) ? "" : " ORDER BY " + sort)
                + (TextUtils.isEmpty(limit) ? "" : " LIMIT " + limit);
    }

    /** Copies the rows out, so the cursor does not depend on the database afterwards. */
    private static Cursor copy(Cursor c) {
        try {
            MatrixCursor out = new MatrixCursor(c.getColumnNames(), Math.max(c.getCount(), 1));
            while (c.moveToNext()) out.addRow(row(c));
            return out;
        } finally {
            c.close();
        }
    }

    private static Object[] row(Cursor c) {
        Object[] row = new Object[c.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            switch (c.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER: row[i] = c.getLong(i); break;
                case Cursor.FIELD_TYPE_FLOAT: row[i] = c.getDouble(i); break;
                case Cursor.FIELD_TYPE_STRING: row[i] = c.getString(i); break;
                case Cursor.FIELD_TYPE_BLOB: row[i] = c.getBlob(i); break;
                default: row[i] = null;
            }
        }
        return row;
    }

    private List<Long> ids(String table, String where, String[] args) {
        return withColumns(table, () -> {
            List<Long> ids = new ArrayList<>();
            try (Cursor c = db.rawQuery(select("_id", table, where, null, null), args)) {
                while (c.moveToNext()) ids.add(c.getLong(0));
            }
            return ids;
        });
    }

    private static String in(List<Long> ids) {
        return "(" + TextUtils.join(",", ids) + ")";
    }

    // ------------------------------------------------------------------ query

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        Route r = route(uri);
        String limit = uri.getQueryParameter("limit");
        switch (r.kind) {
            case THREAD_ID:
                MatrixCursor c = new MatrixCursor(new String[]{"_id"}, 1);
                c.addRow(new Object[]{threadIdFor(uri.getQueryParameters("recipient"))});
                return c;
            case CONVERSATIONS:
                return view(conversationsSql(r.smsOnly), projection, where(r, selection), selectionArgs, sortOrder, limit);
            case PHONE_LOOKUP:
                return view(phoneLookupSql(r.arg), projection, selection, selectionArgs, sortOrder, limit);
            default:
                String cols = projection == null ? "*" : TextUtils.join(", ", projection);
                String sql = select(cols, r.table, where(r, selection), sortOrder, limit);
                return withColumns(r.table, () -> copy(db.rawQuery(sql, selectionArgs)));
        }
    }

    /** Queries a computed view; plain column names it lacks read as NULL. */
    private Cursor view(String[] viewSql, String[] projection, String where, String[] args, String sort, String limit) {
        Set<String> known = new HashSet<>(Arrays.asList(viewSql[1].split(",")));
        String cols = "*";
        if (projection != null) {
            List<String> p = new ArrayList<>();
            for (String col : projection) {
                p.add(IDENTIFIER.matcher(col).matches() && !known.contains(col) ? "NULL AS " + col : col);
            }
            cols = TextUtils.join(", ", p);
        }
        return copy(db.rawQuery(select(cols, "(" + viewSql[0] + ")", where, sort, limit), args));
    }

    /**
     * One row per thread that has messages: _id (= thread_id), date (ms; the latest message's),
     * message_count, snippet (latest message's body or subject), read (1 if all read),
     * recipient_ids (from threads), has_attachment (1 if it has MMS).
     */
    private String[] conversationsSql(boolean smsOnly) {
        for (String t : new String[]{"sms", "pdu", "threads"}) ensureTable(t);
        String messages = "SELECT thread_id, date, body AS snippet, read, 0 AS att FROM sms"
                + (smsOnly ? "" : " UNION ALL SELECT thread_id, date * 1000, sub, read, 1 FROM pdu");
        String sql = "SELECT m.thread_id AS _id, m.thread_id AS thread_id, MAX(m.date) AS date, "
                + "COUNT(*) AS message_count, m.snippet AS snippet, 0 AS snippet_cs, "
                + "(SUM(CASE WHEN m.read = 0 THEN 1 ELSE 0 END) = 0) AS read, "
                + "t.recipient_ids AS recipient_ids, CASE WHEN t.type IS NULL THEN 0 ELSE t.type END AS type, "
                + "0 AS error, (SUM(m.att) > 0) AS has_attachment, 0 AS archived "
                + "FROM (" + messages + ") m LEFT JOIN threads t ON t._id = m.thread_id "
                + "WHERE m.thread_id IS NOT NULL GROUP BY m.thread_id";
        return new String[]{sql, "_id,thread_id,date,message_count,snippet,snippet_cs,read,recipient_ids,"
                + "type,error,has_attachment,archived"};
    }

    private static String digits(String sqlExpr) {
        String e = sqlExpr;
        for (String ch : new String[]{" ", "-", "(", ")", "."}) e = "REPLACE(" + e + ", '" + ch + "', '')";
        return e;
    }

    /** Contacts having a phone number equal to the given one (ignoring spaces, dashes, brackets, dots). */
    private String[] phoneLookupSql(String number) {
        for (String t : new String[]{"contacts", "raw_contacts", "data"}) ensureTable(t);
        String normalized = number == null ? "" : number.replaceAll("[ ()\\-.]", "");
        String sql = "SELECT c._id AS _id, c._id AS contact_id, c.display_name AS display_name, "
                + "d.data1 AS number, d.data2 AS type, d.data3 AS label, c.has_phone_number AS has_phone_number "
                + "FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON c._id = r.contact_id "
                + "WHERE d.mimetype = '" + MIME_PHONE + "' AND " + digits("d.data1") + " = "
                + DatabaseUtils.sqlEscapeString(normalized) + " GROUP BY c._id";
        return new String[]{sql, "_id,contact_id,display_name,number,type,label,has_phone_number"};
    }

    /** Telephony.Threads.getOrCreateThreadId: the thread whose recipients are exactly these. */
    private long threadIdFor(List<String> recipients) {
        ensureTable("canonical_addresses");
        ensureTable("threads");
        TreeSet<Long> ids = new TreeSet<>();
        for (String address : recipients) {
            Long id = null;
            // the same number written with other separators is the same recipient
            String sql = "SELECT _id FROM canonical_addresses WHERE " + digits("address") + " = ?";
            try (Cursor c = db.rawQuery(sql, new String[]{address.replaceAll("[ ()\\-.]", "")})) {
                if (c.moveToFirst()) id = c.getLong(0);
            }
            if (id == null) {
                ContentValues v = new ContentValues();
                v.put("address", address);
                id = db.insertOrThrow("canonical_addresses", null, v);
            }
            ids.add(id);
        }
        String recipientIds = TextUtils.join(" ", ids);
        try (Cursor c = db.rawQuery("SELECT _id FROM threads WHERE recipient_ids = ?", new String[]{recipientIds})) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues v = new ContentValues();
        v.put("recipient_ids", recipientIds);
        v.put("date", System.currentTimeMillis());
        v.put("type", ids.size() > 1 ? 1 : 0);
        return db.insertOrThrow("threads", null, v);
    }

    // ------------------------------------------------------------------ insert / update

    @Override
    public synchronized Uri insert(Uri uri, ContentValues initial) {
        Route r = route(uri);
        if (r.kind != Kind.TABLE || r.id != null) throw new IllegalArgumentException("Cannot insert into " + uri);
        ContentValues values = initial == null ? new ContentValues() : new ContentValues(initial);
        for (Map.Entry<String, Object> e : r.fixed.entrySet()) {
            if (!values.containsKey(e.getKey())) putObject(values, e.getKey(), e.getValue());
        }
        fillDefaults(r.table, values);
        addColumns(r.table, values);
        long id = db.insertOrThrow(r.table, "_id", values);
        afterInsert(r.table, id, values);
        if ("part".equals(r.table)) {
            registerPartStreams(id);
            return Uri.parse("content://mms/part/" + id);
        }
        return Uri.withAppendedPath(uri.buildUpon().clearQuery().build(), String.valueOf(id));
    }

    private static void putObject(ContentValues values, String key, Object v) {
        if (v instanceof Long) values.put(key, (Long) v);
        else if (v instanceof Integer) values.put(key, (Integer) v);
        else values.put(key, String.valueOf(v));
    }

    private void fillDefaults(String table, ContentValues values) {
        long now = System.currentTimeMillis();
        switch (table) {
            case "sms":
                if (!values.containsKey("date")) values.put("date", now);
                if (values.get("thread_id") == null && values.getAsString("address") != null) {
                    values.put("thread_id", threadIdFor(Arrays.asList(values.getAsString("address"))));
                }
                break;
            case "pdu":
                if (!values.containsKey("date")) values.put("date", now / 1000);
                break;
            case "images":
            case "video":
            case "audio":
                String path = values.getAsString("_data");
                if (path != null) {
                    File f = new File(path);
                    if (!values.containsKey("_display_name")) values.put("_display_name", f.getName());
                    if (!values.containsKey("_size") && f.isFile()) values.put("_size", f.length());
                }
                if (!values.containsKey("date_added")) values.put("date_added", now / 1000);
                if (!values.containsKey("date_modified")) values.put("date_modified", now / 1000);
                break;
            case "raw_contacts":
                if (values.get("contact_id") == null) {
                    ensureTable("contacts");
                    ContentValues c = new ContentValues();
                    c.put("display_name", values.getAsString("display_name"));
                    values.put("contact_id", db.insertOrThrow("contacts", null, c));
                }
                break;
            default:
        }
    }

    /** A name or phone data row updates its contact, as the aggregator does. */
    private void afterInsert(String table, long id, ContentValues values) {
        if (!"data".equals(table) || values.get("raw_contact_id") == null) return;
        String mime = values.getAsString("mimetype");
        String rawId = String.valueOf(values.getAsLong("raw_contact_id"));
        ensureTable("raw_contacts");
        ensureTable("contacts");
        String contactOf = "_id = (SELECT contact_id FROM raw_contacts WHERE _id = " + rawId + ")";
        if (MIME_NAME.equals(mime) && values.getAsString("data1") != null) {
            ContentValues name = new ContentValues();
            name.put("display_name", values.getAsString("data1"));
            db.update("raw_contacts", name, "_id = " + rawId, null);
            db.update("contacts", name, contactOf, null);
        } else if (MIME_PHONE.equals(mime)) {
            ContentValues has = new ContentValues();
            has.put("has_phone_number", 1);
            db.update("contacts", has, contactOf, null);
        }
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Route r = route(uri);
        if (r.kind != Kind.TABLE) throw new IllegalArgumentException("Cannot update " + uri);
        if (values == null || values.size() == 0) return 0;
        addColumns(r.table, values);
        String where = where(r, selection);
        return withColumns(r.table, () -> db.update(r.table, values, where, selectionArgs));
    }

    // ------------------------------------------------------------------ delete

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Route r = route(uri);
        switch (r.kind) {
            case CONVERSATIONS:
                // the selection is applied to the messages (sms, and pdu unless content://sms)
                String where = where(r, selection);
                int count = deleteRows("sms", where, selectionArgs);
                if (!r.smsOnly) count += deleteRows("pdu", where, selectionArgs);
                return count;
            case TABLE:
                return deleteRows(r.table, where(r, selection), selectionArgs);
            default:
                throw new IllegalArgumentException("Cannot delete " + uri);
        }
    }

    private int deleteRows(String table, String where, String[] args) {
        List<Long> ids = ids(table, where, args);
        if (ids.isEmpty()) return 0;
        String idsIn = "_id IN " + in(ids);
        if (columns.get(table).contains("_data")) {
            try (Cursor c = db.rawQuery("SELECT _data FROM " + table + " WHERE " + idsIn, null)) {
                while (c.moveToNext()) {
                    if (c.getString(0) != null) new File(c.getString(0)).delete();
                }
            }
        }
        int count = db.delete(table, idsIn, null);
        switch (table) {
            case "pdu":
                deleteRows("part", "mid IN " + in(ids), null);
                deleteRows("addr", "msg_id IN " + in(ids), null);
                break;
            case "video":
                deleteRows("video_thumbnails", "video_id IN " + in(ids), null);
                break;
            case "images":
                deleteRows("image_thumbnails", "image_id IN " + in(ids), null);
                break;
            case "contacts":
                deleteRows("raw_contacts", "contact_id IN " + in(ids), null);
                break;
            case "raw_contacts":
                deleteRows("data", "raw_contact_id IN " + in(ids), null);
                ensureTable("contacts");
                db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts WHERE contact_id IS NOT NULL)", null);
                break;
            default:
        }
        if ("sms".equals(table) || "pdu".equals(table)) {
            ensureTable("sms");
            ensureTable("pdu");
            ensureTable("threads");
            db.delete("threads", "_id NOT IN (SELECT thread_id FROM sms WHERE thread_id IS NOT NULL) "
                    + "AND _id NOT IN (SELECT thread_id FROM pdu WHERE thread_id IS NOT NULL)", null);
        }
        return count;
    }

    // ------------------------------------------------------------------ files, batches, type

    /**
     * Opens the file in the row's _data column. An MMS part without one gets a new file when
     * opened for writing, as the MMS provider gives each part its own file.
     */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Route r = route(uri);
        boolean write = mode.contains("w") || mode.contains("a");
        File file = r.kind == Kind.TABLE && r.id != null ? dataFile(r.table, r.id, write) : null;
        if (file == null) throw new FileNotFoundException("No file for " + uri);
        if (write && file.getParentFile() != null) file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** The _data file of a row; null if none (a part opened for writing gets one). */
    private synchronized File dataFile(String table, long id, boolean write) {
        ensureTable(table);
        if (!columns.get(table).contains("_data")) return null;
        String path = null;
        try (Cursor c = db.rawQuery("SELECT _data FROM " + table + " WHERE _id = " + id, null)) {
            if (!c.moveToFirst()) return null;
            path = c.getString(0);
        }
        if (path == null) {
            if (!write || !"part".equals(table)) return null;
            partDir.mkdirs();
            path = new File(partDir, "PART_" + id).getPath();
            ContentValues v = new ContentValues();
            v.put("_data", path);
            db.update("part", v, "_id = " + id, null);
        }
        return new File(path);
    }

    /**
     * Closing a ParcelFileDescriptor under Robolectric needs the JVM flag
     * --add-opens java.base/java.io=ALL-UNNAMED (its FileDescriptor interceptor uses reflection).
     * Without it, ContentResolver.openOutputStream/openInputStream on a part are served by plain
     * file streams on the same file, through ShadowContentResolver's stream suppliers.
     */
    private void registerPartStreams(long id) {
        if (Object.class.getModule().isOpen("java.io", PhoneProvider.class.getModule())) return;
        Uri uri = Uri.parse("content://mms/part/" + id);
        ShadowContentResolver shadow = Shadow.extract(getContext().getContentResolver());
        shadow.registerOutputStreamSupplier(uri, () -> {
            File f = dataFile("part", id, true);
            try {
                return f == null ? null : new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                return null;
            }
        });
        shadow.registerInputStreamSupplier(uri, () -> {
            File f = dataFile("part", id, false);
            try {
                return f == null ? null : new FileInputStream(f);
            } catch (FileNotFoundException e) {
                return null;   // the resolver then asks openFile, which throws
            }
        });
    }

    /** All operations in one transaction, undone together if one fails. */
    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
            // a rolled-back ALTER TABLE would leave the column cache wrong: reload it
            columns.clear();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    // ------------------------------------------------------------------ inspection

    /** Every table and its rows (ordered by _id), tables by name. Rows map column to value. */
    public synchronized Map<String, List<Map<String, Object>>> dump() {
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        for (String table : tableNames()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            try (Cursor c = db.rawQuery("SELECT * FROM " + table + " ORDER BY _id", null)) {
                String[] names = c.getColumnNames();
                while (c.moveToNext()) {
                    Object[] values = row(c);
                    Map<String, Object> m = new LinkedHashMap<>();
                    for (int i = 0; i < names.length; i++) m.put(names[i], values[i]);
                    rows.add(m);
                }
            }
            out.put(table, rows);
        }
        return out;
    }

    /** The rows of one table (empty if it was never used). */
    public List<Map<String, Object>> rows(String table) {
        List<Map<String, Object>> rows = dump().get(table);
        return rows == null ? new ArrayList<>() : rows;
    }

    /** dump() as text: "table: n rows" and one line per row with its non-null columns. */
    public String dumpText() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<Map<String, Object>>> e : dump().entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue().size()).append(" rows\n");
            for (Map<String, Object> row : e.getValue()) {
                List<String> cells = new ArrayList<>();
                for (Map.Entry<String, Object> cell : row.entrySet()) {
                    Object v = cell.getValue();
                    if (v == null) continue;
                    String s = v instanceof byte[] ? "<" + ((byte[]) v).length + " bytes>" : String.valueOf(v);
                    cells.add(cell.getKey() + "=" + s);
                }
                sb.append("  {").append(TextUtils.join(", ", cells)).append("}\n");
            }
        }
        return sb.toString();
    }

    /** Drops every table and the MMS part files. */
    public synchronized void clear() {
        for (String table : tableNames()) db.execSQL("DROP TABLE " + table);
        columns.clear();
        File[] files = partDir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    private List<String> tableNames() {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' "
                + "AND name != 'android_metadata' ORDER BY name", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }
}
