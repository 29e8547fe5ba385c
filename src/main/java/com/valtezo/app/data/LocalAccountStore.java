package com.valtezo.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stockage des comptes créés hors-ligne (SQLite).
 *
 * Flow :
 *   1. Pas de réseau au register → on crée un "local_account"
 *      avec un UUID local et un mot de passe HASHÉ (jamais en clair).
 *   2. Retour réseau → on tente POST /api/register pour chaque local_account.
 *      - succès : compte marqué "synced".
 *      - erreur de conflit (email déjà utilisé) : on marque en "conflict".
 *
 * IMPORTANT : ce stockage ne contient JAMAIS le mot de passe en clair,
 * seulement un hash salé pour la validation locale au login offline.
 */
public class LocalAccountStore {

    /**
     * The table holds one row per account created offline. The email is the natural key, and
     * local_id is the primary key.
     */
    private static final String DB_NAME = "valtezo_local_accounts.db";
    private static final int    DB_VERSION = 1;
    private static final String TABLE = "local_accounts";

    /**
     * Status flow: pending → syncing → synced, conflict, or back to pending. Only
     * AccountSyncWorker moves a row between these states.
     */
    public static final String STATUS_PENDING  = "pending";   // pas encore syncé
    public static final String STATUS_SYNCING  = "syncing";   // upload au serveur en cours
    public static final String STATUS_SYNCED   = "synced";    // serveur OK (token reçu)
    public static final String STATUS_CONFLICT = "conflict";  // email pris → conflit à résoudre

    private final Helper helper;

    public LocalAccountStore(Context ctx) {
        this.helper = new Helper(ctx.getApplicationContext());
    }

    public static class LocalAccount {
        public String localId;          // UUID local
        public String name;
        public String email;
        public String passwordHash;     // hash salé
        public String salt;
        public String classe;
        public int    points;            // points accumulés localement (migrés au serveur à la promo)
        public String status;
        public long   createdAt;
        public String conflictMessage;
    }

    /** Crée un compte local. Retourne null si l'email est déjà pris LOCALEMENT. */
    public LocalAccount create(String name, String email, String passwordHash, String salt, String classe) {
        // The check and insert are not atomic. If two creations race, the UNIQUE constraint makes
        // insertOrThrow fail on the second one.
        if (findByEmail(email) != null) return null;
        LocalAccount a = new LocalAccount();
        a.localId      = UUID.randomUUID().toString();
        a.name         = name;
        a.email        = email.toLowerCase().trim();
        a.passwordHash = passwordHash;
        a.salt         = salt;
        a.classe       = classe;
        a.points       = 0;
        a.status       = STATUS_PENDING;
        a.createdAt    = System.currentTimeMillis();

        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = toValues(a);
        db.insertOrThrow(TABLE, null, cv);
        return a;
    }

    public LocalAccount findByEmail(String email) {
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor c = db.query(TABLE, null, "email = ?",
                new String[]{ email.toLowerCase().trim() }, null, null, null)) {
            return c.moveToFirst() ? fromCursor(c) : null;
        }
    }

    public LocalAccount findByLocalId(String localId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor c = db.query(TABLE, null, "local_id = ?",
                new String[]{ localId }, null, null, null)) {
            return c.moveToFirst() ? fromCursor(c) : null;
        }
    }

    /** Liste tous les comptes locaux non encore syncés (ordre création). */
    public List<LocalAccount> listUnsynced() {
        List<LocalAccount> out = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // Conflicted and syncing accounts are included here, unlike in listPending.
        try (Cursor c = db.query(TABLE, null, "status != ?",
                new String[]{ STATUS_SYNCED }, null, null, "created_at ASC")) {
            while (c.moveToNext()) out.add(fromCursor(c));
        }
        return out;
    }

    /** Liste uniquement les comptes en attente de sync (pas encore en conflict ni en cours). */
    public List<LocalAccount> listPending() {
        List<LocalAccount> out = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor c = db.query(TABLE, null, "status = ?",
                new String[]{ STATUS_PENDING }, null, null, "created_at ASC")) {
            while (c.moveToNext()) out.add(fromCursor(c));
        }
        return out;
    }

    /** Met à jour les points cumulés localement. */
    public void updatePoints(String localId, int points) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("points", points);
        // If the localId is unknown, no row is updated and no error is raised.
        db.update(TABLE, cv, "local_id = ?", new String[]{ localId });
    }

    public void markSyncing(String localId) { setStatus(localId, STATUS_SYNCING, null); }
    public void markSynced (String localId) { setStatus(localId, STATUS_SYNCED,  null); }
    public void markConflict(String localId, String message) { setStatus(localId, STATUS_CONFLICT, message); }
    public void markPending(String localId) { setStatus(localId, STATUS_PENDING, null); }

    private void setStatus(String localId, String status, String msg) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        // Writing null for any status other than conflict clears the previous conflict message.
        cv.put("conflict_message", msg);
        db.update(TABLE, cv, "local_id = ?", new String[]{ localId });
    }

    /** Supprime un compte local. */
    public void delete(String localId) {
        helper.getWritableDatabase().delete(TABLE, "local_id = ?", new String[]{ localId });
    }

    // --- internes -------------------------------------------------------

    private ContentValues toValues(LocalAccount a) {
        ContentValues cv = new ContentValues();
        cv.put("local_id", a.localId);
        cv.put("name", a.name);
        cv.put("email", a.email);
        cv.put("password_hash", a.passwordHash);
        cv.put("salt", a.salt);
        cv.put("classe", a.classe);
        cv.put("points", a.points);
        cv.put("status", a.status);
        cv.put("created_at", a.createdAt);
        cv.put("conflict_message", a.conflictMessage);
        return cv;
    }

    private LocalAccount fromCursor(Cursor c) {
        LocalAccount a = new LocalAccount();
        a.localId        = c.getString(c.getColumnIndexOrThrow("local_id"));
        a.name           = c.getString(c.getColumnIndexOrThrow("name"));
        a.email          = c.getString(c.getColumnIndexOrThrow("email"));
        a.passwordHash   = c.getString(c.getColumnIndexOrThrow("password_hash"));
        a.salt           = c.getString(c.getColumnIndexOrThrow("salt"));
        a.classe         = c.getString(c.getColumnIndexOrThrow("classe"));
        a.points         = c.getInt   (c.getColumnIndexOrThrow("points"));
        a.status         = c.getString(c.getColumnIndexOrThrow("status"));
        a.createdAt      = c.getLong  (c.getColumnIndexOrThrow("created_at"));
        // The isNull check keeps the difference between "no message" and an empty message.
        int ci           = c.getColumnIndexOrThrow("conflict_message");
        a.conflictMessage = c.isNull(ci) ? null : c.getString(ci);
        return a;
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context ctx) { super(ctx, DB_NAME, null, DB_VERSION); }
        @Override public void onCreate(SQLiteDatabase db) {
            db.execSQL(
                "CREATE TABLE " + TABLE + " (" +
                "local_id TEXT PRIMARY KEY, " +
                "name TEXT NOT NULL, " +
                "email TEXT NOT NULL UNIQUE, " +
                "password_hash TEXT NOT NULL, " +
                "salt TEXT NOT NULL, " +
                "classe TEXT, " +
                "points INTEGER NOT NULL DEFAULT 0, " +
                "status TEXT NOT NULL, " +
                "created_at INTEGER NOT NULL, " +
                "conflict_message TEXT)"
            );
        }
        /**
         * Any version change drops the table, so all local accounts that are not yet synced are
         * lost.
         */
        @Override public void onUpgrade(SQLiteDatabase db, int old, int nu) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
