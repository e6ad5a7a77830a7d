/*
 * Keeps all local data in one SQLite file, through a single connection shared by every instance.
 * Most writes go through save, an insert-or-update keyed on chosen columns that reports whether
 * anything changed. Incoming message bundles reach it through values, which maps bundle keys to
 * columns by the pair tables. RECORDS tables take columns named after the bundle keys themselves
 * and are filled by record. Reads return cursors, or single numbers from first, where 0 means no
 * row; PendingAcks follows each ackable message through its Sent and Acked flags.
 */
package com.peldeto.ngage.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;

import com.peldeto.ngage.model.AppRole;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's local data: kasts, polls, channels, chats, the messages waiting for an ack, and what
 * the other messages from the server carry.
 */
public class KastDatabase extends SQLiteOpenHelper {
    private static final String NAME = "kast.db";
    private static final int VERSION = 1;

    /** Kast columns filled from a message: bundle key, column. */
    private static final String[] KAST_COLUMNS = {
            "serverkastid", "KastServerID", "serverchannelid", "KastsChannelServerID",
            "ocn", "OrginKastChannel", "title", "Title",
            "description", "Description", "question", "Question", "url", "URL",
            "urlcontent", "URLPath", "urltype", "URLType", "mediasize", "MediaSize",
            "createdon", "CreatedOn", "endson", "PollEndDateTime", "pollnode", "PollNode",
            "resulttype", "ResultType", "isanonymous", "IsAnonymous", "showcount", "ShowCount",
            "isparticipated", "IsParticipated", "status", "ApprovalStatus", "kastedby", "KastedBy",
            "authtype", "AuthorType", "clsid", "KastClassificationID",
            "clsstate", "KastClassificationStatusID", "isshareable", "IsKastShareable",
            "candelete", "CanDelete", "lat", "LocationLat", "long", "LocationLong",
            "callbacknumber", "CallBackNumber", "chatmobilenumber", "chatmobilenumber",
            "linkchannelid", "LinkedChannelId", "kastchattype", "KastChatType"};

    /** Channel columns filled from a message: bundle key, column. */
    private static final String[] CHANNEL_COLUMNS = {
            "serverchannelid", "ServerChannelID", "cnm", "ChannelName", "ch", "ChannelHandle",
            "description", "Description", "iconurl", "IconURL", "issub", "IsSubscribed",
            "authtyp", "AuthorType", "mode", "Mode", "ipass", "IsPassword", "subcount", "SubCount",
            "haskast", "HasPrevKast", "category", "Category", "catid", "CategoryID",
            "categoryweight", "CategoryWeight", "caticon", "CategoryIcon", "sortorder", "SortOrder"};

    /** Messages that set a channel's subscription. */
    private static final List<String> SUBSCRIPTION_TYPES = Arrays.asList("CHANNEL_SUBAPPROVAL",
            "CHANNEL_SUBAPPROVAL_WAITING", "CHANNEL_SUBREJECT", "CHANNEL_NOOPERATION",
            "USER_UNSUBSCRIBE", "OWNER_UNSUBSCRIBE", "PRE_SUBKAST");

    /** Chat message columns filled from a message: bundle key, column. */
    private static final String[] CHAT_COLUMNS = {
            "cmuid", "MessageUID", "cmc", "Content", "cmct", "ContentType", "cmurl", "URL",
            "cmfn", "SenderName", "cmfp", "SenderNo", "cmfu", "SenderUID", "cmdid", "SenderDID",
            "cmdt", "SentOn", "cms", "Status"};

    /**
     * Tables that keep what a message carries under its own bundle keys:
     * table, the keys that find its row, the other keys.
     */
    private static final String[][] RECORDS = {
            {"SysFields", "fieldname", "fieldvalue"},
            {"KastStatistics", "serverkastid", "sent deliverd read callback urlack location mediaplayed"},
            {"ChannelStatistics", "serverchannelid", "subcount sent deliverd read callback urlack location mediaplayed"},
            {"CategorySearch", "msgtype", "status mode type"},
            {"SubFilters", "serverchannelid", "filters hasgroups groupalias"},
            {"SubFilterItems", "filterid", "serverchannelid filtername selectionstatus"},
            {"KastClassifications", "clsid", "classification"},
            {"KastClsStates", "clsid stateid", "statename"},
            {"DeviceRegStatus", "msgtype", "regstatus statusmsg actedby"},
            {"DeviceRegApprovals", "id", "status actionby actedby reason"},
            {"Folders", "serverchannelid folderid", "parentid syncstatus foldername updatedon haschild"},
            {"SyncAvailable", "serverchannelid", "pending initiatesync totalfolders totalkasts lastfolderid lastkastid"},
            {"ZipRequests", "serverchannelid requestid", "status zipurl"},
            {"Forms", "formid", "formname formhtml viewhtml formfieldsxml formthumbnail editor editortype formmode "
                    + "summaryfields sortablefields sortablealias defaultsortable version"},
            {"DirAdvProperties", "serverchannelid", "dirtype formids summaryfields sortablefields sortablealias "
                    + "defaultsortable showsubscriberlisttype reqsubscriberlocation introformid intro intro_details"},
            {"ChatMembers", "ctid cmfu", "cmfn cmfp cutp cmdid"},
            {"ChatDevices", "cmdid", "cmfn cmfp cmfu srvcode cutp"},
            {"AppVersions", "version", "url status"},
            {"AppRoles", "roleid", "formid rolename selected"},
            {"ProfileFields", "fieldid", "field"},
            {"PrivacyPolicy", "msgtype", "url"}};

    /** The one connection that every KastDatabase of the app shares. */
    private static SQLiteDatabase open;
    /**
     * The file this instance opens; it is compared with the shared connection's path before that
     * connection is reused.
     */
    private final String path;

    public KastDatabase(Context context) {
        super(context, NAME, null, VERSION);
        path = context.getDatabasePath(NAME).getPath();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Locks on the class because the connection is static. A closed connection, or one to
        // another file, is replaced by a fresh one from SQLiteOpenHelper.
        synchronized (KastDatabase.class) {
            if (open == null || !open.isOpen() || !open.getPath().equals(path)) {
                open = super.getWritableDatabase();
            }
            return open;
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Reads use the same writable connection, so both kinds of access share one handle.
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns declared NOT NULL DEFAULT '' read back as empty text when a message leaves them
        // out, and getUnreadChannels compares Title with '' on that basis.
        db.execSQL("CREATE TABLE Channels (_id INTEGER PRIMARY KEY, ServerChannelID INTEGER UNIQUE,"
                + " ChannelName TEXT NOT NULL DEFAULT '', ChannelHandle TEXT NOT NULL DEFAULT '',"
                + " Description TEXT NOT NULL DEFAULT '', IconURL TEXT NOT NULL DEFAULT '',"
                + " IsSubscribed INTEGER DEFAULT 0, SubscriptionStatus TEXT NOT NULL DEFAULT '',"
                + " SubRequestStatus INTEGER DEFAULT 0, IsMuted INTEGER DEFAULT 0, IsNotifiable INTEGER DEFAULT 1,"
                + " AuthorType INTEGER DEFAULT 0, Mode INTEGER DEFAULT 0, IsPassword INTEGER DEFAULT 0,"
                + " SubCount INTEGER DEFAULT 0, HasPrevKast INTEGER DEFAULT 0, Category TEXT NOT NULL DEFAULT '',"
                + " CategoryID INTEGER DEFAULT 0, CategoryWeight INTEGER DEFAULT 0,"
                + " CategoryIcon TEXT NOT NULL DEFAULT '', IsWhitelabel INTEGER DEFAULT 0, SortOrder INTEGER DEFAULT 0)");
        // KastServerID is UNIQUE and is the key saveKast matches on; ChannelID holds the Channels
        // row _id, not the server id.
        db.execSQL("CREATE TABLE Kasts (_id INTEGER PRIMARY KEY, KastServerID INTEGER UNIQUE,"
                + " ChannelID INTEGER DEFAULT 0, KastsChannelServerID INTEGER DEFAULT 0,"
                + " OrginKastChannel TEXT NOT NULL DEFAULT '', Title TEXT NOT NULL DEFAULT '',"
                + " Description TEXT NOT NULL DEFAULT '', Question TEXT NOT NULL DEFAULT '',"
                + " URL TEXT NOT NULL DEFAULT '', URLPath INTEGER DEFAULT 0, URLType INTEGER DEFAULT 0,"
                + " MediaPath TEXT NOT NULL DEFAULT '', MediaSize INTEGER DEFAULT 0, MediaDuration INTEGER DEFAULT 0,"
                + " IsPreviewMedia INTEGER DEFAULT 0, IsMediaDownloading INTEGER DEFAULT 0,"
                + " CreatedOn TEXT NOT NULL DEFAULT '', PollEndDateTime TEXT NOT NULL DEFAULT '',"
                + " PollNode TEXT NOT NULL DEFAULT '', ResultType INTEGER DEFAULT 0, IsAnonymous INTEGER DEFAULT 0,"
                + " ShowCount INTEGER DEFAULT 0, TotalCount INTEGER DEFAULT 0, IsPollClosed INTEGER DEFAULT 0,"
                + " IsParticipated INTEGER DEFAULT 0, ApprovalStatus INTEGER DEFAULT 0,"
                + " KastedBy TEXT NOT NULL DEFAULT '', AuthorType INTEGER DEFAULT 0,"
                + " KastClassificationID INTEGER DEFAULT 0, KastClassificationStatusID INTEGER DEFAULT 0,"
                + " IsKastShareable INTEGER DEFAULT 0, CanDelete INTEGER DEFAULT 0,"
                + " LocationLat TEXT NOT NULL DEFAULT '', LocationLong TEXT NOT NULL DEFAULT '',"
                + " CallBackNumber TEXT NOT NULL DEFAULT '', chatmobilenumber TEXT NOT NULL DEFAULT '',"
                + " LinkedChannelId TEXT NOT NULL DEFAULT '', KastChatType INTEGER DEFAULT 0,"
                + " IsChatNotifiable INTEGER DEFAULT 1, IsRead INTEGER DEFAULT 0)");
        // One row per option; storeKastUpdate matches rows on KastID (the Kasts row id) together
        // with OptionNo 1 to 5.
        db.execSQL("CREATE TABLE PollOptions (_id INTEGER PRIMARY KEY, KastID INTEGER, OptionNo INTEGER,"
                + " OptionServerID INTEGER DEFAULT 0, Option TEXT NOT NULL DEFAULT '', Count INTEGER DEFAULT 0)");
        // UID is UNIQUE, so storing the same message twice keeps the first row; Sent and Acked
        // follow it until clearPendingAcks removes it.
        db.execSQL("CREATE TABLE PendingAcks (_id INTEGER PRIMARY KEY, ToJID TEXT, Content TEXT, AckType INTEGER,"
                + " UID TEXT UNIQUE, ExtraInfo TEXT, Sent INTEGER DEFAULT 0, Acked INTEGER DEFAULT 0)");
        // ThreadID is text: the message's thread id, or for a private thread the other device's
        // id.
        db.execSQL("CREATE TABLE ChatThreads (_id INTEGER PRIMARY KEY, ThreadID TEXT UNIQUE, ThreadType INTEGER,"
                + " KastID INTEGER DEFAULT 0, ChannelID INTEGER DEFAULT 0,"
                + " ThreadCreatorName TEXT NOT NULL DEFAULT '', ThreadCreatorDID TEXT NOT NULL DEFAULT '',"
                + " ThreadCreatorNo TEXT NOT NULL DEFAULT '', ChatThreadOneToOneStatus INTEGER DEFAULT 0,"
                + " Status INTEGER DEFAULT 0)");
        // Status 2 marks a message delivered and 4 marks it read, as the chat methods below set
        // them.
        db.execSQL("CREATE TABLE ChatMessages (_id INTEGER PRIMARY KEY, ThreadID TEXT, MessageUID TEXT UNIQUE,"
                + " Content TEXT, ContentType INTEGER, URL TEXT, SenderName TEXT, SenderNo TEXT, SenderUID TEXT,"
                + " SenderDID TEXT, SentOn TEXT, Status INTEGER DEFAULT 0, AckStatus INTEGER DEFAULT 0,"
                + " IsMine INTEGER DEFAULT 0, IsRead INTEGER DEFAULT 0)");
        // For example, {"AppVersions", "version", "url status"} gives CREATE TABLE AppVersions
        // (_id INTEGER PRIMARY KEY, version, url, status).
        for (String[] record : RECORDS) {
            db.execSQL("CREATE TABLE " + record[0] + " (_id INTEGER PRIMARY KEY, "
                    + (record[1] + " " + record[2]).replace(" ", ", ") + ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // =========================
    // Shared helpers
    // =========================

    /** The bundle's values under the keys named in pairs (key, column, ...), by column. */
    private static ContentValues values(Bundle bundle, String... pairs) {
        // Every value is stored as its String.valueOf text, so a key present with a null value
        // becomes the text "null", and save compares numbers as text.
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (bundle.containsKey(pairs[i])) {
                values.put(pairs[i + 1], String.valueOf(bundle.get(pairs[i])));
            }
        }
        return values;
    }

    /**
     * Inserts the row, or updates the one whose key columns hold the same values.
     *
     * @return true when a row was inserted or a value changed.
     */
    private boolean save(String table, ContentValues values, String... keys) {
        // Precondition: values holds every key column, because those values become the WHERE
        // arguments. For example, keys KastID and OptionNo give "KastID = ? AND OptionNo = ?" with
        // that option's two values.
        SQLiteDatabase db = getWritableDatabase();
        String where = where(keys);
        String[] args = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            args[i] = values.getAsString(keys[i]);
        }
        Cursor row = db.query(table, null, where, args, null, null, null);
        try {
            // With no matching row the row is inserted, and a failed insert (-1) reports false.
            if (!row.moveToFirst()) {
                return db.insert(table, null, values) != -1;
            }
            // Columns are compared as text, one at a time, and the first difference writes all of
            // values at once. A kast sent again with the same Title but a new Description is
            // updated and returns true; sent again unchanged, it returns false with no write.
            for (String column : values.keySet()) {
                if (!values.getAsString(column).equals(row.getString(row.getColumnIndexOrThrow(column)))) {
                    // The same where clause and arguments that found the row select the rows to
                    // update.
                    db.update(table, values, where, args);
                    return true;
                }
            }
            return false;
        } finally {
            row.close();
        }
    }

    private static String where(String... columns) {
        StringBuilder where = new StringBuilder();
        for (String column : columns) {
            where.append(where.length() == 0 ? "" : " AND ").append(column).append(" = ?");
        }
        return where.toString();
    }

    /** Saves what the bundle carries into one of the RECORDS tables. */
    private boolean record(String table, Bundle bundle) {
        // Finds the table's entry by name, and every name maps to itself. Folders, for example,
        // gives the pairs folderid to folderid and parentid to parentid, with serverchannelid and
        // folderid as its keys.
        for (String[] record : RECORDS) {
            if (record[0].equals(table)) {
                String[] keys = record[1].split(" ");
                String[] names = (record[1] + " " + record[2]).split(" ");
                String[] pairs = new String[names.length * 2];
                for (int i = 0; i < names.length; i++) {
                    pairs[2 * i] = names[i];
                    pairs[2 * i + 1] = names[i];
                }
                return save(table, values(bundle, pairs), keys);
            }
        }
        // A table name that is not listed in RECORDS throws, with the name as the message.
        throw new IllegalArgumentException(table);
    }

    /** The first column of the query's first row, 0 when there is none. */
    private long first(String sql, Object... args) {
        // Every argument is bound as text; 0 doubles as the "not found" result for all the row-id
        // and flag lookups below.
        Cursor cursor = getReadableDatabase().rawQuery(sql, strings(args));
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** Runs an UPDATE or DELETE; returns the number of rows it touched. */
    private int update(String sql, Object... args) {
        // bindAllArgsAsStrings binds every argument as text, and the statement is closed even when
        // execution throws.
        SQLiteStatement statement = getWritableDatabase().compileStatement(sql);
        statement.bindAllArgsAsStrings(strings(args));
        try {
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    private static String[] strings(Object... args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(args[i]);
        }
        return strings;
    }

    /**
     * Positions the cursor on the first row so callers can read columns at once. On an empty
     * result the cursor stays before the first row, so callers check getCount first, as
     * ChannelViewActivity does.
     */
    private Cursor firstRow(Cursor cursor) {
        cursor.moveToFirst();
        return cursor;
    }

    // =========================
    // Channels and kasts
    // =========================

    public long getChannelRowId(long serverChannelId) {
        // 0 when the channel is not stored.
        return first("SELECT _id FROM Channels WHERE ServerChannelID = ?", serverChannelId);
    }

    public long getKastRowId(long kastServerId) {
        return first("SELECT _id FROM Kasts WHERE KastServerID = ?", kastServerId);
    }

    /** Stores what a channel message carries; the channel row is created when new. */
    private boolean saveChannel(Bundle bundle, String... pairs) {
        // The extra pairs are merged after the standard columns, adding columns such as
        // SubRequestStatus or IsWhitelabel. The bundle must carry "serverchannelid" for the key.
        ContentValues values = values(bundle, CHANNEL_COLUMNS);
        values.putAll(values(bundle, pairs));
        return save("Channels", values, "ServerChannelID");
    }

    /** Subscription messages set the channel's state, the others store the kast in its channel. */
    public boolean storeKast(Bundle bundle, long userId) {
        // A missing msgtype is not in the list, so the bundle is stored as a kast.
        String type = bundle.getString("msgtype");
        if (!SUBSCRIPTION_TYPES.contains(type)) {
            return saveKast(bundle);
        }
        ContentValues values = values(bundle, CHANNEL_COLUMNS);
        values.put("SubscriptionStatus", type);
        // CHANNEL_NOOPERATION and PRE_SUBKAST only record the status text. The other types set
        // IsSubscribed to 1 for CHANNEL_SUBAPPROVAL and to 0 for the rest, waiting and reject
        // included.
        if (!type.equals("CHANNEL_NOOPERATION") && !type.equals("PRE_SUBKAST")) {
            values.put("IsSubscribed", type.equals("CHANNEL_SUBAPPROVAL") ? "1" : "0");
        }
        return save("Channels", values, "ServerChannelID");
    }

    /** Stores the kast in its channel, or updates it; false when it is stored as it is. */
    private boolean saveKast(Bundle bundle) {
        // The channel row is saved first so that getChannelRowId below finds it, which means a
        // kast message creates its channel when the channel is new. Whether the channel changed is
        // not part of the result.
        save("Channels", values(bundle, "serverchannelid", "ServerChannelID", "cnm", "ChannelName",
                "ch", "ChannelHandle"), "ServerChannelID");
        ContentValues values = values(bundle, KAST_COLUMNS);
        values.put("ChannelID", String.valueOf(getChannelRowId(bundle.getLong("serverchannelid"))));
        String url = bundle.getString("url", "");
        // Keeps the last path segment of the URL: "a/b/clip.mp4" gives "clip.mp4", a URL with no
        // slash is kept whole, and no URL gives "".
        values.put("MediaPath", url.substring(url.lastIndexOf('/') + 1));
        return save("Kasts", values, "KastServerID");
    }

    /** Polls: the kast with its options. */
    public boolean storeKastUpdate(Bundle bundle, long userId) {
        // The kast row must exist before its row id is looked up for the options.
        boolean changed = saveKast(bundle);
        long kastId = getKastRowId(bundle.getLong("serverkastid"));
        // Handles up to five options, under the keys option1 to option5 with optionserverid1 to
        // optionserverid5; an option absent from the bundle keeps its stored row.
        for (int i = 1; i <= 5; i++) {
            if (bundle.containsKey("option" + i)) {
                ContentValues option = values(bundle, "option" + i, "Option", "optionserverid" + i, "OptionServerID");
                option.put("KastID", String.valueOf(kastId));
                option.put("OptionNo", String.valueOf(i));
                // |= does not short-circuit, so every present option is saved even after a change
                // has been found.
                changed |= save("PollOptions", option, "KastID", "OptionNo");
            }
        }
        return changed;
    }

    /** POLL_RESULT: each option's count and the total; POLL_CLOSE closes the poll. */
    public boolean storePollResult(Bundle bundle) {
        long kastId = getKastRowId(bundle.getLong("serverkastid"));
        // A result for a kast that is not stored is dropped.
        if (kastId == 0) {
            return false;
        }
        boolean changed = false;
        ContentValues kast = new ContentValues();
        kast.put("KastServerID", String.valueOf(bundle.getLong("serverkastid")));
        // A running sum of the counts present: counts 3 and 4 for options 1 and 2 give a
        // TotalCount of 7. TotalCount is left alone when the message has no counts.
        long total = 0;
        for (int i = 1; i <= 5; i++) {
            if (bundle.containsKey("optioncount" + i)) {
                long count = bundle.getLong("optioncount" + i);
                total += count;
                // The Count != ? condition makes the update touch no row when the count is
                // unchanged, so the returned row count tells whether it changed.
                changed |= update("UPDATE PollOptions SET Count = ? WHERE KastID = ? AND OptionNo = ? AND Count != ?",
                        count, kastId, i, count) > 0;
                kast.put("TotalCount", String.valueOf(total));
            }
        }
        if ("POLL_CLOSE".equals(bundle.getString("msgtype"))) {
            kast.put("IsPollClosed", "1");
        }
        // A single | so that save always runs. With no counts and no close, kast holds only
        // KastServerID, which matches the stored row, so save returns false.
        return save("Kasts", kast, "KastServerID") | changed;
    }

    /** One row per option, in order, on the first row, with the kast's columns on each. */
    public Cursor getPollCursor(long kastId) {
        // An inner join, so a kast with no options gives an empty cursor, which KastActivity reads
        // as not a poll.
        return firstRow(getReadableDatabase().rawQuery("SELECT k.*, o._id AS PollOptID, o.OptionServerID,"
                + " o.Option, o.Count FROM Kasts k JOIN PollOptions o ON o.KastID = k._id"
                + " WHERE k._id = ? ORDER BY o.OptionNo", strings(kastId)));
    }

    /** The kast with its channel's name, on its first row. */
    public Cursor getKastCursor(long kastId) {
        // LEFT JOIN with IFNULL, so a kast whose channel row is missing still comes back, with an
        // empty ChannelName.
        return firstRow(getReadableDatabase().rawQuery("SELECT k.*, IFNULL(c.ChannelName, '') AS ChannelName"
                + " FROM Kasts k LEFT JOIN Channels c ON c._id = k.ChannelID WHERE k._id = ?", strings(kastId)));
    }

    /** The channel's row, on its first row. */
    public Cursor getChannelCursor(long channelId) {
        return firstRow(getReadableDatabase().rawQuery("SELECT * FROM Channels WHERE _id = ?", strings(channelId)));
    }

    public void closePoll(long kastServerId) {
        update("UPDATE Kasts SET IsPollClosed = 1 WHERE KastServerID = ?", kastServerId);
    }

    public void setPollParticipated(long kastServerId) {
        update("UPDATE Kasts SET IsParticipated = 1 WHERE KastServerID = ?", kastServerId);
    }

    public void markKastRead(long kastId) {
        update("UPDATE Kasts SET IsRead = 1 WHERE _id = ?", kastId);
    }

    public void setMediaDownloadState(long kastId, int state) {
        update("UPDATE Kasts SET IsMediaDownloading = ? WHERE _id = ?", state, kastId);
    }

    /**
     * Options go first, found by the kast's row id, and then the kast itself.
     */
    public void deleteKast(long kastId) {
        update("DELETE FROM PollOptions WHERE KastID = ?", kastId);
        update("DELETE FROM Kasts WHERE _id = ?", kastId);
    }

    /** Updates a stored kast with what the bundle carries; true when that kast is stored. */
    private boolean updateKast(Bundle bundle, String... pairs) {
        // KastServerID is dropped so that it only finds the row and is never rewritten; a bundle
        // with nothing else to set returns false without touching the database.
        ContentValues values = values(bundle, pairs);
        values.remove("KastServerID");
        return values.size() > 0 && getWritableDatabase().update("Kasts", values, "KastServerID = ?",
                strings(bundle.getLong("serverkastid"))) > 0;
    }

    public void updateChannelProperty(Bundle bundle) {
        saveChannel(bundle);
    }

    public void updateChannelSubCount(Bundle bundle) {
        saveChannel(bundle);
    }

    public void updatePrevKastStatus(Bundle bundle) {
        saveChannel(bundle);
    }

    public void updateChannelAuthor(Bundle bundle) {
        saveChannel(bundle);
    }

    public void updateCategory(Bundle bundle) {
        saveChannel(bundle);
    }

    public void markSubRequestAck(Bundle bundle) {
        saveChannel(bundle, "status", "SubRequestStatus");
    }

    public void storeWhitelabelChannel(Bundle bundle) {
        Bundle whitelabel = new Bundle(bundle);
        whitelabel.putInt("whitelabel", 1);
        // A copy, so the caller's bundle does not gain the "whitelabel" key; the IsWhitelabel flag
        // is what deleteWhitelabelChannel matches on.
        saveChannel(whitelabel, "whitelabel", "IsWhitelabel");
    }

    public void deleteWhitelabelChannel(long serverChannelId) {
        update("DELETE FROM Channels WHERE ServerChannelID = ? AND IsWhitelabel = 1", serverChannelId);
    }

    /** The channels named in "serverchannelids" take the places given in "channelsortorder", else their order there. */
    public void storeChannelSortOrder(Bundle bundle) {
        // For example, ids "10,11,12" with orders "3,,1" give channel 10 order 3, channel 11 order
        // 2 (its position plus one) and channel 12 order 1. With no ids the split yields one empty
        // id, which matches no stored server id.
        String[] ids = bundle.getString("serverchannelids", "").split(",");
        String[] orders = bundle.getString("channelsortorder", "").split(",");
        for (int i = 0; i < ids.length; i++) {
            update("UPDATE Channels SET SortOrder = ? WHERE ServerChannelID = ?",
                    i < orders.length && !orders[i].trim().isEmpty() ? orders[i].trim() : String.valueOf(i + 1),
                    ids[i].trim());
        }
    }

    public void markApprovalAck(Bundle bundle) {
        updateKast(bundle, "status", "ApprovalStatus");
    }

    public void storeKastMessageUpdate(Bundle bundle) {
        updateKast(bundle, KAST_COLUMNS);
    }

    /** KAST_STATE_UPDATE: the kast's classification state; true when that kast is stored. */
    public boolean updateKastState(Bundle bundle) {
        // Both keys fill the same column. When a bundle has both, the later pair, "stateid", wins,
        // because ContentValues.put replaces the earlier value.
        return updateKast(bundle, "clsstate", "KastClassificationStatusID", "stateid", "KastClassificationStatusID");
    }

    /** Deletes the kast the message names, or every kast of its channel when it names none. */
    public Bundle deleteRequest(Bundle bundle) {
        // The returned bundle carries "kastid": the local row id, or 0 when the kast is not
        // stored.
        long kastId = getKastRowId(bundle.getLong("serverkastid"));
        bundle.putLong("kastid", kastId);
        if (bundle.containsKey("serverkastid")) {
            deleteKast(kastId);
        } else {
            // Without serverkastid the whole channel is cleared: first its kasts' options through
            // a subquery, while the kasts still exist to be found, then the kasts themselves.
            update("DELETE FROM PollOptions WHERE KastID IN (SELECT _id FROM Kasts WHERE KastsChannelServerID = ?)",
                    bundle.getLong("serverchannelid"));
            update("DELETE FROM Kasts WHERE KastsChannelServerID = ?", bundle.getLong("serverchannelid"));
        }
        return bundle;
    }

    public int isChannelSubscribed(long serverChannelId) {
        // A channel that is not stored reads as 0 here and in the three lookups below; for
        // IsNotifiable that differs from the column's default of 1.
        return (int) first("SELECT IsSubscribed FROM Channels WHERE ServerChannelID = ?", serverChannelId);
    }

    public int isChannelMuted(long serverChannelId) {
        return (int) first("SELECT IsMuted FROM Channels WHERE ServerChannelID = ?", serverChannelId);
    }

    public int isChannelNotifiable(long serverChannelId) {
        return (int) first("SELECT IsNotifiable FROM Channels WHERE ServerChannelID = ?", serverChannelId);
    }

    public int isKastNotifiable(long kastServerId) {
        return (int) first("SELECT IsChatNotifiable FROM Kasts WHERE KastServerID = ?", kastServerId);
    }

    // =========================
    // What the other messages carry
    // =========================

    public void updateSysField(Bundle bundle) {
        record("SysFields", bundle);
    }

    /** Kept where AppSettings reads it. */
    public void updateMinVersion(Bundle bundle) {
        // AppSettings.minVersion sees the new value only after its next reloadSettings.
        LKApp.instance.settings.prefs().edit().putInt("minVersion", bundle.getInt("minversion")).commit();
    }

    public void updateStatistics(Bundle bundle) {
        record("KastStatistics", bundle);
    }

    public void updateChannelStatistics(Bundle bundle) {
        record("ChannelStatistics", bundle);
    }

    public void updateCategorySearch(Bundle bundle) {
        record("CategorySearch", bundle);
    }

    public void storeSubFilterMaster(Bundle bundle) {
        record("SubFilters", bundle);
    }

    public void updateSubFilter(Bundle bundle) {
        record("SubFilterItems", bundle);
    }

    public void updateSubFilterSelection(Bundle bundle) {
        record("SubFilterItems", bundle);
    }

    public void storeKastClsMaster(Bundle bundle) {
        // One bundle fills both tables: the classification by clsid, and the state by clsid
        // together with stateid.
        record("KastClassifications", bundle);
        record("KastClsStates", bundle);
    }

    public void updateKastClsState(Bundle bundle) {
        record("KastClsStates", bundle);
    }

    public void updateKastClsMaster(Bundle bundle) {
        record("KastClassifications", bundle);
    }

    /** The states of a classification: stateid, statename. */
    public Cursor getClassificationStates(long classificationId) {
        // CAST because record stores stateid as text, and plain text order would put "10" before
        // "9".
        return getReadableDatabase().rawQuery("SELECT stateid, statename FROM KastClsStates WHERE clsid = ?"
                + " ORDER BY CAST(stateid AS INTEGER)", strings(classificationId));
    }

    public void storeDeviceRegStatus(Bundle bundle) {
        record("DeviceRegStatus", bundle);
    }

    public void storeDeviceRegApprovalAck(Bundle bundle) {
        record("DeviceRegApprovals", bundle);
    }

    public void saveFolder(long folderId, long parentId, int syncStatus, long serverChannelId, String folderName,
                           String updatedOn, int hasChild) {
        Bundle folder = new Bundle();
        folder.putLong("folderid", folderId);
        folder.putLong("parentid", parentId);
        folder.putInt("syncstatus", syncStatus);
        folder.putLong("serverchannelid", serverChannelId);
        folder.putString("foldername", folderName);
        folder.putString("updatedon", updatedOn);
        folder.putInt("haschild", hasChild);
        // Saved by serverchannelid and folderid together, so the same folder id can appear in
        // different channels.
        record("Folders", folder);
    }

    public void deleteFolder(long serverChannelId, long folderId) {
        update("DELETE FROM Folders WHERE serverchannelid = ? AND folderid = ?", serverChannelId, folderId);
    }

    /** The channel's sync state, and the zip request it names. */
    public void storeSyncAvailable(Bundle bundle) {
        record("SyncAvailable", bundle);
        if (bundle.containsKey("requestid")) {
            // ZipRequests needs requestid as part of its key, so it is saved only when the message
            // names one.
            record("ZipRequests", bundle);
        }
    }

    public int getZipDownloadStatus(long serverChannelId, long requestId) {
        // 0 when no such request is stored.
        return (int) first("SELECT status FROM ZipRequests WHERE serverchannelid = ? AND requestid = ?",
                serverChannelId, requestId);
    }

    public void setZipDownloadStatus(long serverChannelId, long requestId, int status) {
        update("UPDATE ZipRequests SET status = ? WHERE serverchannelid = ? AND requestid = ?",
                status, serverChannelId, requestId);
    }

    public void storeFormMaster(Bundle bundle) {
        record("Forms", bundle);
    }

    public void storeDirAdvProperties(Bundle bundle) {
        record("DirAdvProperties", bundle);
    }

    /**
     * Stores the version with its download status.
     *
     * @return true when the version is newer than every stored one.
     */
    public boolean saveAppVersion(String url, String version, int status) {
        // The version is compared with every stored version before it is stored itself. An empty
        // table gives true, and a version equal to a stored one gives false; storing that same
        // version again updates its url and status.
        Cursor versions = getReadableDatabase().rawQuery("SELECT version FROM AppVersions", null);
        boolean newer = true;
        while (versions.moveToNext()) {
            newer &= compareVersions(version, versions.getString(0)) > 0;
        }
        versions.close();
        Bundle row = new Bundle();
        row.putString("url", url);
        row.putString("version", version);
        row.putInt("status", status);
        record("AppVersions", row);
        return newer;
    }

    /** Compares dotted version numbers part by part. */
    static int compareVersions(String a, String b) {
        // Missing parts count as 0, so "1.0" equals "1", and parts compare as numbers, so "1.10"
        // is newer than "1.9". A part that is not a number, empty ones included, makes
        // Long.parseLong throw NumberFormatException.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i].trim()) : 0;
            long q = i < y.length ? Long.parseLong(y[i].trim()) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    // =========================
    // Roles, profile fields, privacy policy
    // =========================

    /** Replaces the roles with the ones given: [{"roleid":..,"formid":..,"rolename":..}]. */
    public void saveAppRoles(JSONArray roles) throws JSONException {
        // The roles are deleted before the new ones are inserted, with no transaction around the
        // two steps. roleid is required (getLong throws JSONException when it is absent), while
        // formid defaults to 0 and rolename to "". An exception partway through leaves only the
        // roles stored up to that point.
        getWritableDatabase().delete("AppRoles", null, null);
        for (int i = 0; i < roles.length(); i++) {
            Bundle role = new Bundle();
            role.putLong("roleid", roles.getJSONObject(i).getLong("roleid"));
            role.putLong("formid", roles.getJSONObject(i).optLong("formid"));
            role.putString("rolename", roles.getJSONObject(i).optString("rolename"));
            record("AppRoles", role);
        }
    }

    public ArrayList<AppRole> getAppRoles() {
        ArrayList<AppRole> roles = new ArrayList<AppRole>();
        // Ordered by _id, which is the order saveAppRoles stored them in; rolename and selected
        // are not read.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT roleid, formid FROM AppRoles ORDER BY _id", null);
        while (cursor.moveToNext()) {
            AppRole role = new AppRole();
            role.roleId = cursor.getLong(0);
            role.formId = cursor.getLong(1);
            roles.add(role);
        }
        cursor.close();
        return roles;
    }

    public void saveSelectedRole(long roleId) {
        // One statement sets every row: the comparison gives 1 for the role whose roleid equals
        // the given id and 0 for all the others. CAST because roleid is stored as text.
        update("UPDATE AppRoles SET selected = (CAST(roleid AS INTEGER) = ?)", roleId);
    }

    public void updateAppRoleForm(Bundle bundle) {
        record("AppRoles", bundle);
    }

    /** Replaces the device profile's custom fields; each is kept as its JSON text. */
    public void storeDeviceProfileFields(JSONArray fields) throws JSONException {
        getWritableDatabase().delete("ProfileFields", null, null);
        for (int i = 0; i < fields.length(); i++) {
            Bundle field = new Bundle();
            // A field without a fieldid is keyed by its index in the array, e.g. "2" for the third
            // field.
            field.putString("fieldid", fields.getJSONObject(i).optString("fieldid", String.valueOf(i)));
            field.putString("field", fields.getJSONObject(i).toString());
            record("ProfileFields", field);
        }
    }

    public void savePrivacyPolicyUrl(String url) {
        Bundle policy = new Bundle();
        policy.putString("msgtype", "PRIVACY_POLICY");
        policy.putString("url", url);
        // The msgtype key is fixed, so every call overwrites the one stored URL.
        record("PrivacyPolicy", policy);
    }

    // =========================
    // Chat
    // =========================

    /** The thread a chat message belongs to: a private one (ctt 5) by the other device. */
    private static String threadId(Bundle bundle) {
        // A ctt 5 message is filed under its sender's cmdid, so all private messages from one
        // device share a thread; every other type uses ctid.
        return bundle.getInt("ctt") == 5 ? bundle.getString("cmdid") : bundle.getString("ctid");
    }

    /** Creates the message's thread when new. */
    private void ensureThread(String threadId, int threadType, Bundle bundle) {
        ContentValues thread = values(bundle, "cmfn", "ThreadCreatorName", "cmfp", "ThreadCreatorNo",
                "cmdid", "ThreadCreatorDID");
        thread.put("ThreadID", threadId);
        thread.put("ThreadType", threadType);
        thread.put("KastID", getKastRowId(bundle.getLong("serverkastid")));
        thread.put("ChannelID", getChannelRowId(bundle.getLong("serverchannelid")));
        // CONFLICT_IGNORE on the UNIQUE ThreadID leaves an existing thread as it is, creator and
        // links included. KastID and ChannelID are 0 when the kast or channel is not stored.
        getWritableDatabase().insertWithOnConflict("ChatThreads", null, thread, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * KAST_CHAT: 1 when it is the delivery receipt of a message this device sent (its status
     * becomes delivered), 2 when it is a new message (stored in its thread), 0 otherwise.
     */
    public int applyChatDelivery(Bundle bundle) {
        Cursor known = getReadableDatabase().rawQuery("SELECT IsMine, Status FROM ChatMessages WHERE MessageUID = ?",
                strings(bundle.getString("cmuid")));
        try {
            // A known UID is never stored twice. The result is 1 only for this device's own
            // message (IsMine 1) that is not yet at status 2, which the update moves to delivered;
            // a repeated receipt, or an incoming message seen again, gives 0.
            if (known.moveToFirst()) {
                return known.getInt(0) == 1 && known.getInt(1) != 2 && update(
                        "UPDATE ChatMessages SET Status = 2 WHERE MessageUID = ?", bundle.getString("cmuid")) > 0 ? 1 : 0;
            }
        } finally {
            known.close();
        }
        String threadId = threadId(bundle);
        ensureThread(threadId, bundle.getInt("ctt"), bundle);
        ContentValues message = values(bundle, CHAT_COLUMNS);
        message.put("ThreadID", threadId);
        // A failed insert returns 0, even though the thread row may already have been created
        // above.
        return getWritableDatabase().insert("ChatMessages", null, message) != -1 ? 2 : 0;
    }

    /** KAST_CHAT_MEMBER_UPDATE: kept in its thread as a chat message; the same results. */
    public int applyMemberUpdate(Bundle bundle) {
        return applyChatDelivery(bundle);
    }

    /** ONE_TO_ONE_CHAT_REQ_STATUS: the private thread and its request status. */
    public boolean updateOneToOneRequest(Bundle bundle) {
        // Private threads use type 5 with ctid as the ThreadID here; the thread is created first
        // so that the update finds a row.
        ensureThread(bundle.getString("ctid"), 5, bundle);
        return update("UPDATE ChatThreads SET ChatThreadOneToOneStatus = ? WHERE ThreadID = ?",
                bundle.getInt("cmrtp"), bundle.getString("ctid")) > 0;
    }

    /** OTO_RECEIPT: the message is read; returns its cmuid, "" when no such message. */
    public String applyOtoReceipt(Bundle bundle) {
        String cmuid = bundle.getString("cmuid", "");
        // Status 4 is set whatever the current status is; the result is "" both when the message
        // is unknown and when the bundle has no cmuid.
        return update("UPDATE ChatMessages SET Status = 4 WHERE MessageUID = ?", cmuid) > 0 ? cmuid : "";
    }

    public void storeChatInitial(Bundle bundle) {
        record("ChatMembers", bundle);
    }

    public void markChatAck(Bundle bundle) {
        update("UPDATE ChatMessages SET Status = ? WHERE MessageUID = ?", bundle.getInt("cms"), bundle.getString("cmuid"));
    }

    public void updateChatStatus(Bundle bundle) {
        update("UPDATE ChatThreads SET Status = ? WHERE ThreadID = ?", bundle.getInt("cmst"), bundle.getString("ctid"));
    }

    public void storeChatDeviceDetails(Bundle bundle) {
        record("ChatDevices", bundle);
    }

    public void setAckStatus(String uid, int status) {
        update("UPDATE ChatMessages SET AckStatus = ? WHERE MessageUID = ?", status, uid);
    }

    /** The thread, with its kast's title and its channel's name and handle, on its first row. */
    public Cursor getChatThreadCursor(String threadId) {
        // Both joins are LEFT, so a thread with no kast or channel (links of 0) still comes back,
        // with empty texts.
        return firstRow(getReadableDatabase().rawQuery("SELECT t.*, IFNULL(k.Title, '') AS Title,"
                + " IFNULL(c.ChannelName, '') AS ChannelName, IFNULL(c.ChannelHandle, '') AS ChannelHandle"
                + " FROM ChatThreads t LEFT JOIN Kasts k ON k._id = t.KastID"
                + " LEFT JOIN Channels c ON c._id = t.ChannelID WHERE t.ThreadID = ?", strings(threadId)));
    }

    public long getOrCreatePrivateThread(int threadType, String threadId) {
        // The bundle is empty, so the new thread has no creator details, and its kast and channel
        // links come from lookups of server id 0.
        ensureThread(threadId, threadType, new Bundle());
        return first("SELECT _id FROM ChatThreads WHERE ThreadID = ?", threadId);
    }

    public void markThreadRead(long threadId) {
        // Takes the ChatThreads row _id and maps it to the thread's text ThreadID, which is what
        // ChatMessages refers to.
        update("UPDATE ChatMessages SET IsRead = 1 WHERE ThreadID = (SELECT ThreadID FROM ChatThreads WHERE _id = ?)",
                threadId);
    }

    // =========================
    // Notifications
    // =========================

    /** Unread kasts with their channel: KastID, ChannelName, Title (the question for a poll). */
    public Cursor getUnreadChannels() {
        // Newest kast first by row id; an untitled kast shows its question, and a kast with no
        // stored channel shows an empty channel name.
        return getReadableDatabase().rawQuery("SELECT k._id AS KastID, IFNULL(c.ChannelName, '') AS ChannelName,"
                + " CASE WHEN k.Title = '' THEN k.Question ELSE k.Title END AS Title"
                + " FROM Kasts k LEFT JOIN Channels c ON c._id = k.ChannelID WHERE k.IsRead = 0 ORDER BY k._id DESC", null);
    }

    public String getChannelHeader() {
        // Two counts in one sentence, e.g. "3 unread kasts in 2 channels"; kasts without a channel
        // count together under ChannelID 0.
        return first("SELECT COUNT(*) FROM Kasts WHERE IsRead = 0") + " unread kasts in "
                + first("SELECT COUNT(DISTINCT ChannelID) FROM Kasts WHERE IsRead = 0") + " channels";
    }

    public String getPrivateChatHeader() {
        // Only messages from others (IsMine 0) count, and threads are counted by their ThreadID
        // text.
        return first("SELECT COUNT(*) FROM ChatMessages WHERE IsRead = 0 AND IsMine = 0") + " unread messages in "
                + first("SELECT COUNT(DISTINCT ThreadID) FROM ChatMessages WHERE IsRead = 0 AND IsMine = 0") + " chats";
    }

    // =========================
    // Messages waiting for an ack
    // =========================

    /**
     * Stores the message unless its UID is stored already.
     *
     * @return its row id while it waits to be sent, 0 once it has been sent or acked.
     */
    public long storePendingAck(String toJid, String content, int ackType, String uid, String extraInfo) {
        ContentValues ack = new ContentValues();
        ack.put("ToJID", toJid);
        ack.put("Content", content);
        ack.put("AckType", ackType);
        ack.put("UID", uid);
        ack.put("ExtraInfo", extraInfo);
        // An existing UID keeps its stored row, content included, and the lookup then returns its
        // _id only while it is neither sent nor acked. For example, a new UID returns its new row
        // id, while a UID already marked sent returns 0.
        getWritableDatabase().insertWithOnConflict("PendingAcks", null, ack, SQLiteDatabase.CONFLICT_IGNORE);
        return first("SELECT _id FROM PendingAcks WHERE UID = ? AND Sent = 0 AND Acked = 0", uid);
    }

    public void markAckSent(long id) {
        update("UPDATE PendingAcks SET Sent = 1 WHERE _id = ?", id);
    }

    public void updateAckStatus(long id, int acked, int sent) {
        // Sets both flags at once. Acked 1 lets clearPendingAcks delete the row, and Sent 0 with
        // Acked 0 puts the row back into getPendingAcks.
        update("UPDATE PendingAcks SET Acked = ?, Sent = ? WHERE _id = ?", acked, sent, id);
    }

    /** The messages with no ack that are not on their way. */
    public Cursor getPendingAcks() {
        // Oldest first by row id; rows marked Sent stay out of this list until resetState clears
        // the flag.
        return getReadableDatabase().rawQuery("SELECT _id, ToJID, Content, AckType, UID, ExtraInfo FROM PendingAcks"
                + " WHERE Acked = 0 AND Sent = 0 ORDER BY _id", null);
    }

    public void clearPendingAcks() {
        // Only acked rows are deleted; rows that were sent but not yet acked stay for resetState.
        update("DELETE FROM PendingAcks WHERE Acked = 1");
    }

    /** After a dropped connection: what was sent and not acked goes out again. */
    public void resetState() {
        // Acked rows are left alone, and every unacked row is listed by getPendingAcks again.
        update("UPDATE PendingAcks SET Sent = 0 WHERE Acked = 0");
    }
}
