/*
 * Stores and reads patient records in the local SQLite table patients_local through Room. Each
 * call runs as a suspending operation through CoroutinesRoom.execute and finishes through the
 * supplied Continuation. Writes open their own database transaction. Reads bind their arguments to
 * a pooled query, walk the cursor and rebuild PatientEntity objects column by column. The
 * syncStatus and serverId columns link the methods: getPending and pendingCount see rows marked
 * 'pending', markSynced writes a status and server id, findUnlinked picks synced rows still
 * holding serverId 0, and deleteOldSynced prunes old synced rows.
 */
package com.mimetia.sos.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.mimetia.sos.data.local.entities.PatientEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements PatientDao over a single RoomDatabase. The two entity adapters and the two shared
 * statements are built once in the constructor, and every call on this instance reuses them.
 * Warnings of the two named kinds are suppressed for the whole class.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PatientDao_Impl implements PatientDao {
  // Database that owns every connection and transaction used here. Each write method begins and
  // ends its own transaction on it, each read queries it directly, and all four statement holders
  // below are tied to it.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement for a whole PatientEntity. It is used only by insert,
  // which passes on the row id the adapter reports.
  private final EntityInsertionAdapter<PatientEntity> __insertionAdapterOfPatientEntity;

  // Holds the UPDATE that rewrites every column of one row chosen by localId. It is used only by
  // update.
  private final EntityDeletionOrUpdateAdapter<PatientEntity> __updateAdapterOfPatientEntity;

  // Reusable parameterised UPDATE that touches only syncStatus and serverId for one localId. A
  // SharedSQLiteStatement lends out one compiled statement at a time, so every acquire has to be
  // paired with a release, as markSynced does in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfMarkSynced;

  // Reusable DELETE for old synced rows. deleteOldSynced acquires it and releases it with the same
  // pairing as markSynced.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOldSynced;

  // Wires the four statement holders to the database passed in. Each holder keeps only its SQL
  // text and bind logic here; the write methods below use them. The read methods build their
  // queries per call instead.
  public PatientDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Insert adapter. bind fills the 34 placeholders in exactly the column order listed in
    // createQuery, so adding, removing or reordering a column must change bind, the column list
    // and the read code together, or values land in the wrong columns.
    this.__insertionAdapterOfPatientEntity = new EntityInsertionAdapter<PatientEntity>(__db) {
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PatientEntity entity) {
        // Position 1 feeds nullif(?, 0) in the SQL. A localId of 0 becomes NULL there, while any
        // other value is written as given and so picks the row that OR REPLACE may overwrite.
        statement.bindLong(1, entity.getLocalId());
        // serverId is stored as a plain number. findUnlinked looks for rows where it equals 0 and
        // getByServerId matches it against a given id, so the value set here decides which of
        // those lookups can see the row.
        statement.bindLong(2, entity.getServerId());
        // Positions 3 to 13 are text columns. In this statement the only numeric positions are 1,
        // 2, 14 and 34, and each is bound with the matching long or double call.
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getFatherName());
        statement.bindString(5, entity.getFamilyName());
        statement.bindString(6, entity.getAge());
        statement.bindString(7, entity.getGender());
        statement.bindString(8, entity.getPhone());
        statement.bindString(9, entity.getIdNumber());
        statement.bindString(10, entity.getAddress());
        statement.bindString(11, entity.getAmbulanceType());
        statement.bindString(12, entity.getFromCity());
        statement.bindString(13, entity.getToCity());
        // price is the one floating-point column. It is written with bindDouble and read back with
        // getDouble, so fractional amounts survive the round trip.
        statement.bindDouble(14, entity.getPrice());
        // Positions 15 to 33 are text again, following the column list one for one. Position 19 is
        // caseNature, 29 is transferTo and 33 is syncStatus.
        statement.bindString(15, entity.getPaymentType());
        statement.bindString(16, entity.getAllergy());
        statement.bindString(17, entity.getChronicDiseases());
        statement.bindString(18, entity.getMedications());
        statement.bindString(19, entity.getCaseNature());
        statement.bindString(20, entity.getCaseDescription());
        statement.bindString(21, entity.getAwareness());
        statement.bindString(22, entity.getBreathing());
        statement.bindString(23, entity.getPulseStatus());
        statement.bindString(24, entity.getBloodPressure());
        statement.bindString(25, entity.getPulse());
        statement.bindString(26, entity.getTemperature());
        statement.bindString(27, entity.getOxygen());
        statement.bindString(28, entity.getBloodSugar());
        statement.bindString(29, entity.getTransferTo());
        statement.bindString(30, entity.getNotes());
        statement.bindString(31, entity.getReceiptNumber());
        // createdAt is stored as text. deleteOldSynced compares it with <, and getByDate and
        // findUnlinked match it with LIKE, so the format callers write here decides how those
        // three queries behave.
        statement.bindString(32, entity.getCreatedAt());
        // syncStatus is the text state the queries filter on. The SQL shown tests it only for the
        // exact strings 'pending' and 'synced', so any other spelling or case is invisible to
        // those filters.
        statement.bindString(33, entity.getSyncStatus());
        // updatedAtLocal is bound as a 64-bit integer and read back with getLong, so it keeps its
        // full range. localId and serverId are read back with getInt.
        statement.bindLong(34, entity.getUpdatedAtLocal());
      }

      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a row whose key already exists is removed and written again with these
        // values instead of failing. With localId 0 the key receives NULL, and for an INTEGER
        // PRIMARY KEY column SQLite then assigns the next rowid. Example: inserting with localId 0
        // into a table whose highest key is 16 yields 17 from insertAndReturnId, while inserting
        // with localId 7 when row 7 exists replaces row 7.
        return "INSERT OR REPLACE INTO `patients_local` (`localId`,`serverId`,`name`,`fatherName`,`familyName`,`age`,`gender`,`phone`,`idNumber`,`address`,`ambulanceType`,`fromCity`,`toCity`,`price`,`paymentType`,`allergy`,`chronicDiseases`,`medications`,`caseNature`,`caseDescription`,`awareness`,`breathing`,`pulseStatus`,`bloodPressure`,`pulse`,`temperature`,`oxygen`,`bloodSugar`,`transferTo`,`notes`,`receiptNumber`,`createdAt`,`syncStatus`,`updatedAtLocal`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    // Update adapter. It binds the same 34 values in the same order as the insert adapter, and
    // then binds localId a 35th time for the WHERE clause.
    this.__updateAdapterOfPatientEntity = new EntityDeletionOrUpdateAdapter<PatientEntity>(__db) {
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PatientEntity entity) {
        // Position 1 sets localId to its own current value. Position 35 selects the row by that
        // same value, so an update never moves a row to a different key.
        statement.bindLong(1, entity.getLocalId());
        statement.bindLong(2, entity.getServerId());
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getFatherName());
        statement.bindString(5, entity.getFamilyName());
        statement.bindString(6, entity.getAge());
        statement.bindString(7, entity.getGender());
        statement.bindString(8, entity.getPhone());
        statement.bindString(9, entity.getIdNumber());
        statement.bindString(10, entity.getAddress());
        statement.bindString(11, entity.getAmbulanceType());
        statement.bindString(12, entity.getFromCity());
        statement.bindString(13, entity.getToCity());
        statement.bindDouble(14, entity.getPrice());
        statement.bindString(15, entity.getPaymentType());
        statement.bindString(16, entity.getAllergy());
        statement.bindString(17, entity.getChronicDiseases());
        statement.bindString(18, entity.getMedications());
        statement.bindString(19, entity.getCaseNature());
        statement.bindString(20, entity.getCaseDescription());
        statement.bindString(21, entity.getAwareness());
        statement.bindString(22, entity.getBreathing());
        statement.bindString(23, entity.getPulseStatus());
        statement.bindString(24, entity.getBloodPressure());
        statement.bindString(25, entity.getPulse());
        statement.bindString(26, entity.getTemperature());
        statement.bindString(27, entity.getOxygen());
        statement.bindString(28, entity.getBloodSugar());
        statement.bindString(29, entity.getTransferTo());
        statement.bindString(30, entity.getNotes());
        statement.bindString(31, entity.getReceiptNumber());
        statement.bindString(32, entity.getCreatedAt());
        statement.bindString(33, entity.getSyncStatus());
        statement.bindLong(34, entity.getUpdatedAtLocal());
        // Position 35 is the WHERE localId = ? argument. An entity whose localId matches no row
        // changes nothing and raises no error.
        statement.bindLong(35, entity.getLocalId());
      }

      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation undo this one statement and throw. update then
        // never reaches setTransactionSuccessful, so its transaction rolls back and the exception
        // reaches the caller.
        return "UPDATE OR ABORT `patients_local` SET `localId` = ?,`serverId` = ?,`name` = ?,`fatherName` = ?,`familyName` = ?,`age` = ?,`gender` = ?,`phone` = ?,`idNumber` = ?,`address` = ?,`ambulanceType` = ?,`fromCity` = ?,`toCity` = ?,`price` = ?,`paymentType` = ?,`allergy` = ?,`chronicDiseases` = ?,`medications` = ?,`caseNature` = ?,`caseDescription` = ?,`awareness` = ?,`breathing` = ?,`pulseStatus` = ?,`bloodPressure` = ?,`pulse` = ?,`temperature` = ?,`oxygen` = ?,`bloodSugar` = ?,`transferTo` = ?,`notes` = ?,`receiptNumber` = ?,`createdAt` = ?,`syncStatus` = ?,`updatedAtLocal` = ? WHERE `localId` = ?";
      }
    };
    this.__preparedStmtOfMarkSynced = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholders run status, server id, localId. markSynced binds its arguments in that
        // order, not in the order of its own parameter list.
        final String _query = "UPDATE patients_local SET syncStatus=?, serverId=? WHERE localId=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOldSynced = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The cutoff is compared with createdAt as text, and only rows whose status is exactly
        // 'synced' qualify. Pending rows stay however old they are. Text comparison goes character
        // by character, so it follows time order only when both sides share one fixed-width,
        // most-significant-first format.
        final String _query = "DELETE FROM patients_local WHERE createdAt < ? AND syncStatus = 'synced'";
        return _query;
      }
    };
  }

  // Inserts one patient and resumes the caller with the row id from insertAndReturnId, boxed as
  // Long. The true flag tells CoroutinesRoom that the callable opens a transaction, so Room runs
  // it on its transaction dispatcher.
  @Override
  public Object insert(final PatientEntity patient,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // Begin, try, mark successful, and end in finally make up the commit pattern. If
        // insertAndReturnId throws, endTransaction runs without the success mark, the insert is
        // rolled back and the exception propagates to the coroutine.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfPatientEntity.insertAndReturnId(patient);
          // This line is reached only after the insert has returned, so only a completed insert is
          // committed when endTransaction runs.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Runs on every path and either commits or rolls back. Without it the transaction would
          // stay open on this connection.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Overwrites the stored row whose localId equals the entity's localId with all of the entity's
  // values, then resumes with Unit. Every column is written, so fields the caller left at defaults
  // overwrite whatever the row held.
  @Override
  public Object update(final PatientEntity patient, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle reports how many rows changed, and that count is not returned. The caller
          // therefore cannot tell from this method whether any row matched.
          __updateAdapterOfPatientEntity.handle(patient);
          // Reached only when handle returns normally, so an aborted update commits nothing.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Records the outcome of a sync for one row by setting syncStatus to status and serverId to sid
  // where localId is lid. Example: markSynced(12, 345, "synced") turns row 12 into a synced row
  // with serverId 345. getByServerId(345) then finds it, and findUnlinked skips it because
  // serverId is no longer 0.
  @Override
  public Object markSynced(final int lid, final int sid, final String status,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Takes the shared compiled statement. If another call holds it at that moment, acquire
        // builds a separate statement instead, so concurrent callers never share bindings.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkSynced.acquire();
        int _argIndex = 1;
        // Argument 1 is the new syncStatus text, argument 2 the server id and argument 3 the
        // localId that selects the row, in the order the placeholders appear in the SQL.
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, sid);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, lid);
        // Binding happens before the transaction opens. The outer finally returns the statement
        // whether binding, the transaction or the update fails.
        try {
          __db.beginTransaction();
          try {
            // The number of changed rows is discarded. A lid with no row leaves the table
            // unchanged and still resumes normally.
            _stmt.executeUpdateDelete();
            // The success mark comes after the update, so a failing update rolls back.
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Hands the statement back so the next markSynced can reuse the compiled one. While it
          // stays acquired, every later acquire would build a new statement.
          __preparedStmtOfMarkSynced.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every row with syncStatus 'synced' whose createdAt sorts before the given text, in one
  // transaction, and resumes with Unit. Rows still pending are kept regardless of age.
  @Override
  public Object deleteOldSynced(final String before,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Same acquire-and-release pairing as markSynced, using this method's own shared
        // statement.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldSynced.acquire();
        int _argIndex = 1;
        // The single argument is the cutoff string that createdAt is compared against.
        _stmt.bindString(_argIndex, before);
        try {
          __db.beginTransaction();
          try {
            // All matching rows are removed by one statement inside the transaction, so either all
            // of them go or, on failure, none do.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returns the statement even when the delete throws, so later calls can reuse it.
          __preparedStmtOfDeleteOldSynced.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns every row whose createdAt matches the LIKE pattern datePct, with the highest localId
  // first. When nothing matches, the list is empty rather than null. The caller supplies any % or
  // _ wildcards. Without them, the pattern matches only createdAt values equal to it apart from
  // ASCII letter case.
  @Override
  public Object getByDate(final String datePct,
      final Continuation<? super List<PatientEntity>> $completion) {
    final String _sql = "SELECT * FROM patients_local WHERE createdAt LIKE ? ORDER BY localId DESC";
    // Takes a pooled query object sized for one argument and binds it on the calling thread. The
    // callable releases it once the cursor has been read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, datePct);
    // Passed to CoroutinesRoom.execute, which cancels this signal when the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag means the read is not wrapped in a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PatientEntity>>() {
      @Override
      @NonNull
      public List<PatientEntity> call() throws Exception {
        // maybeCopy is false, so rows are read straight from the database cursor rather than from
        // an in-memory copy.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop, so the order in which
          // SELECT * returns columns does not matter. A missing column throws
          // IllegalArgumentException before any row is read.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfFatherName = CursorUtil.getColumnIndexOrThrow(_cursor, "fatherName");
          final int _cursorIndexOfFamilyName = CursorUtil.getColumnIndexOrThrow(_cursor, "familyName");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "idNumber");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfAmbulanceType = CursorUtil.getColumnIndexOrThrow(_cursor, "ambulanceType");
          final int _cursorIndexOfFromCity = CursorUtil.getColumnIndexOrThrow(_cursor, "fromCity");
          final int _cursorIndexOfToCity = CursorUtil.getColumnIndexOrThrow(_cursor, "toCity");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfPaymentType = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentType");
          final int _cursorIndexOfAllergy = CursorUtil.getColumnIndexOrThrow(_cursor, "allergy");
          final int _cursorIndexOfChronicDiseases = CursorUtil.getColumnIndexOrThrow(_cursor, "chronicDiseases");
          final int _cursorIndexOfMedications = CursorUtil.getColumnIndexOrThrow(_cursor, "medications");
          final int _cursorIndexOfCaseNature = CursorUtil.getColumnIndexOrThrow(_cursor, "caseNature");
          final int _cursorIndexOfCaseDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "caseDescription");
          final int _cursorIndexOfAwareness = CursorUtil.getColumnIndexOrThrow(_cursor, "awareness");
          final int _cursorIndexOfBreathing = CursorUtil.getColumnIndexOrThrow(_cursor, "breathing");
          final int _cursorIndexOfPulseStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pulseStatus");
          final int _cursorIndexOfBloodPressure = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodPressure");
          final int _cursorIndexOfPulse = CursorUtil.getColumnIndexOrThrow(_cursor, "pulse");
          final int _cursorIndexOfTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "temperature");
          final int _cursorIndexOfOxygen = CursorUtil.getColumnIndexOrThrow(_cursor, "oxygen");
          final int _cursorIndexOfBloodSugar = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodSugar");
          final int _cursorIndexOfTransferTo = CursorUtil.getColumnIndexOrThrow(_cursor, "transferTo");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfReceiptNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptNumber");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "syncStatus");
          final int _cursorIndexOfUpdatedAtLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtLocal");
          // The list is pre-sized to the cursor's row count, so adding each entity does not have
          // to grow it.
          final List<PatientEntity> _result = new ArrayList<PatientEntity>(_cursor.getCount());
          // Each pass advances one row and the loop stops after the last one. With zero rows the
          // body never runs and the empty list is returned.
          while (_cursor.moveToNext()) {
            final PatientEntity _item;
            final int _tmpLocalId;
            // localId and serverId are read as int to fit the entity's constructor, although
            // insert reports the new id as a long.
            _tmpLocalId = _cursor.getInt(_cursorIndexOfLocalId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpFatherName;
            _tmpFatherName = _cursor.getString(_cursorIndexOfFatherName);
            final String _tmpFamilyName;
            _tmpFamilyName = _cursor.getString(_cursorIndexOfFamilyName);
            final String _tmpAge;
            _tmpAge = _cursor.getString(_cursorIndexOfAge);
            final String _tmpGender;
            _tmpGender = _cursor.getString(_cursorIndexOfGender);
            final String _tmpPhone;
            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            final String _tmpIdNumber;
            _tmpIdNumber = _cursor.getString(_cursorIndexOfIdNumber);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpAmbulanceType;
            _tmpAmbulanceType = _cursor.getString(_cursorIndexOfAmbulanceType);
            final String _tmpFromCity;
            _tmpFromCity = _cursor.getString(_cursorIndexOfFromCity);
            final String _tmpToCity;
            _tmpToCity = _cursor.getString(_cursorIndexOfToCity);
            final double _tmpPrice;
            // The one floating-point column, read with getDouble to match how insert and update
            // bound it.
            _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
            final String _tmpPaymentType;
            _tmpPaymentType = _cursor.getString(_cursorIndexOfPaymentType);
            final String _tmpAllergy;
            _tmpAllergy = _cursor.getString(_cursorIndexOfAllergy);
            final String _tmpChronicDiseases;
            _tmpChronicDiseases = _cursor.getString(_cursorIndexOfChronicDiseases);
            final String _tmpMedications;
            _tmpMedications = _cursor.getString(_cursorIndexOfMedications);
            final String _tmpCaseNature;
            _tmpCaseNature = _cursor.getString(_cursorIndexOfCaseNature);
            final String _tmpCaseDescription;
            _tmpCaseDescription = _cursor.getString(_cursorIndexOfCaseDescription);
            final String _tmpAwareness;
            _tmpAwareness = _cursor.getString(_cursorIndexOfAwareness);
            final String _tmpBreathing;
            _tmpBreathing = _cursor.getString(_cursorIndexOfBreathing);
            final String _tmpPulseStatus;
            _tmpPulseStatus = _cursor.getString(_cursorIndexOfPulseStatus);
            final String _tmpBloodPressure;
            _tmpBloodPressure = _cursor.getString(_cursorIndexOfBloodPressure);
            final String _tmpPulse;
            _tmpPulse = _cursor.getString(_cursorIndexOfPulse);
            final String _tmpTemperature;
            _tmpTemperature = _cursor.getString(_cursorIndexOfTemperature);
            final String _tmpOxygen;
            _tmpOxygen = _cursor.getString(_cursorIndexOfOxygen);
            final String _tmpBloodSugar;
            _tmpBloodSugar = _cursor.getString(_cursorIndexOfBloodSugar);
            final String _tmpTransferTo;
            _tmpTransferTo = _cursor.getString(_cursorIndexOfTransferTo);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final String _tmpReceiptNumber;
            _tmpReceiptNumber = _cursor.getString(_cursorIndexOfReceiptNumber);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpSyncStatus;
            _tmpSyncStatus = _cursor.getString(_cursorIndexOfSyncStatus);
            final long _tmpUpdatedAtLocal;
            // Read with getLong so the full 64-bit value written by bindLong comes back intact.
            _tmpUpdatedAtLocal = _cursor.getLong(_cursorIndexOfUpdatedAtLocal);
            // Arguments follow the same 34-column order as the insert binding. A change to
            // PatientEntity's constructor must keep this list, and the four copies like it below,
            // in step.
            _item = new PatientEntity(_tmpLocalId,_tmpServerId,_tmpName,_tmpFatherName,_tmpFamilyName,_tmpAge,_tmpGender,_tmpPhone,_tmpIdNumber,_tmpAddress,_tmpAmbulanceType,_tmpFromCity,_tmpToCity,_tmpPrice,_tmpPaymentType,_tmpAllergy,_tmpChronicDiseases,_tmpMedications,_tmpCaseNature,_tmpCaseDescription,_tmpAwareness,_tmpBreathing,_tmpPulseStatus,_tmpBloodPressure,_tmpPulse,_tmpTemperature,_tmpOxygen,_tmpBloodSugar,_tmpTransferTo,_tmpNotes,_tmpReceiptNumber,_tmpCreatedAt,_tmpSyncStatus,_tmpUpdatedAtLocal);
            _result.add(_item);
          }
          // The list keeps the ORDER BY order, highest localId first.
          return _result;
        } finally {
          // Closing the cursor and then releasing the query returns the query object to Room's
          // shared pool. Both steps run even when reading a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Substring search over name, familyName and idNumber. A row is returned when any one of the
  // three contains query, with the highest localId first. Example: query "12" turns each pattern
  // into %12%, so a row whose idNumber contains "3124" matches even if its names do not. An empty
  // query gives %% and matches every row where any of the three columns is non-NULL. A % or _
  // inside query acts as a wildcard.
  @Override
  public Object search(final String query,
      final Continuation<? super List<PatientEntity>> $completion) {
    // The || operator glues the percent signs around the bound text inside SQL, so the caller
    // passes the bare search term.
    final String _sql = "SELECT * FROM patients_local WHERE name LIKE '%' || ? || '%' OR familyName LIKE '%' || ? || '%' OR idNumber LIKE '%' || ? || '%' ORDER BY localId DESC";
    // Three placeholders, one per searched column, so the same text is bound three times below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // All three slots get the same string. A slot left unbound would be NULL, and a LIKE against
    // NULL matches nothing, so that column would silently drop out of the search.
    _statement.bindString(_argIndex, query);
    _argIndex = 2;
    _statement.bindString(_argIndex, query);
    _argIndex = 3;
    _statement.bindString(_argIndex, query);
    // Cancelled by CoroutinesRoom when the calling coroutine is cancelled, as in getByDate.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PatientEntity>>() {
      @Override
      @NonNull
      public List<PatientEntity> call() throws Exception {
        // Runs the three-way LIKE query. The cursor holds only rows that passed at least one of
        // the three tests.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each column is looked up by name, with the same failure on a missing column as in
          // getByDate.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfFatherName = CursorUtil.getColumnIndexOrThrow(_cursor, "fatherName");
          final int _cursorIndexOfFamilyName = CursorUtil.getColumnIndexOrThrow(_cursor, "familyName");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "idNumber");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfAmbulanceType = CursorUtil.getColumnIndexOrThrow(_cursor, "ambulanceType");
          final int _cursorIndexOfFromCity = CursorUtil.getColumnIndexOrThrow(_cursor, "fromCity");
          final int _cursorIndexOfToCity = CursorUtil.getColumnIndexOrThrow(_cursor, "toCity");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfPaymentType = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentType");
          final int _cursorIndexOfAllergy = CursorUtil.getColumnIndexOrThrow(_cursor, "allergy");
          final int _cursorIndexOfChronicDiseases = CursorUtil.getColumnIndexOrThrow(_cursor, "chronicDiseases");
          final int _cursorIndexOfMedications = CursorUtil.getColumnIndexOrThrow(_cursor, "medications");
          final int _cursorIndexOfCaseNature = CursorUtil.getColumnIndexOrThrow(_cursor, "caseNature");
          final int _cursorIndexOfCaseDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "caseDescription");
          final int _cursorIndexOfAwareness = CursorUtil.getColumnIndexOrThrow(_cursor, "awareness");
          final int _cursorIndexOfBreathing = CursorUtil.getColumnIndexOrThrow(_cursor, "breathing");
          final int _cursorIndexOfPulseStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pulseStatus");
          final int _cursorIndexOfBloodPressure = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodPressure");
          final int _cursorIndexOfPulse = CursorUtil.getColumnIndexOrThrow(_cursor, "pulse");
          final int _cursorIndexOfTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "temperature");
          final int _cursorIndexOfOxygen = CursorUtil.getColumnIndexOrThrow(_cursor, "oxygen");
          final int _cursorIndexOfBloodSugar = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodSugar");
          final int _cursorIndexOfTransferTo = CursorUtil.getColumnIndexOrThrow(_cursor, "transferTo");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfReceiptNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptNumber");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "syncStatus");
          final int _cursorIndexOfUpdatedAtLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtLocal");
          // Sized from the number of matching rows.
          final List<PatientEntity> _result = new ArrayList<PatientEntity>(_cursor.getCount());
          // An empty search result leaves the list empty, never null.
          while (_cursor.moveToNext()) {
            final PatientEntity _item;
            final int _tmpLocalId;
            _tmpLocalId = _cursor.getInt(_cursorIndexOfLocalId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpFatherName;
            _tmpFatherName = _cursor.getString(_cursorIndexOfFatherName);
            final String _tmpFamilyName;
            _tmpFamilyName = _cursor.getString(_cursorIndexOfFamilyName);
            final String _tmpAge;
            _tmpAge = _cursor.getString(_cursorIndexOfAge);
            final String _tmpGender;
            _tmpGender = _cursor.getString(_cursorIndexOfGender);
            final String _tmpPhone;
            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            final String _tmpIdNumber;
            _tmpIdNumber = _cursor.getString(_cursorIndexOfIdNumber);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpAmbulanceType;
            _tmpAmbulanceType = _cursor.getString(_cursorIndexOfAmbulanceType);
            final String _tmpFromCity;
            _tmpFromCity = _cursor.getString(_cursorIndexOfFromCity);
            final String _tmpToCity;
            _tmpToCity = _cursor.getString(_cursorIndexOfToCity);
            final double _tmpPrice;
            _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
            final String _tmpPaymentType;
            _tmpPaymentType = _cursor.getString(_cursorIndexOfPaymentType);
            final String _tmpAllergy;
            _tmpAllergy = _cursor.getString(_cursorIndexOfAllergy);
            final String _tmpChronicDiseases;
            _tmpChronicDiseases = _cursor.getString(_cursorIndexOfChronicDiseases);
            final String _tmpMedications;
            _tmpMedications = _cursor.getString(_cursorIndexOfMedications);
            final String _tmpCaseNature;
            _tmpCaseNature = _cursor.getString(_cursorIndexOfCaseNature);
            final String _tmpCaseDescription;
            _tmpCaseDescription = _cursor.getString(_cursorIndexOfCaseDescription);
            final String _tmpAwareness;
            _tmpAwareness = _cursor.getString(_cursorIndexOfAwareness);
            final String _tmpBreathing;
            _tmpBreathing = _cursor.getString(_cursorIndexOfBreathing);
            final String _tmpPulseStatus;
            _tmpPulseStatus = _cursor.getString(_cursorIndexOfPulseStatus);
            final String _tmpBloodPressure;
            _tmpBloodPressure = _cursor.getString(_cursorIndexOfBloodPressure);
            final String _tmpPulse;
            _tmpPulse = _cursor.getString(_cursorIndexOfPulse);
            final String _tmpTemperature;
            _tmpTemperature = _cursor.getString(_cursorIndexOfTemperature);
            final String _tmpOxygen;
            _tmpOxygen = _cursor.getString(_cursorIndexOfOxygen);
            final String _tmpBloodSugar;
            _tmpBloodSugar = _cursor.getString(_cursorIndexOfBloodSugar);
            final String _tmpTransferTo;
            _tmpTransferTo = _cursor.getString(_cursorIndexOfTransferTo);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final String _tmpReceiptNumber;
            _tmpReceiptNumber = _cursor.getString(_cursorIndexOfReceiptNumber);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpSyncStatus;
            _tmpSyncStatus = _cursor.getString(_cursorIndexOfSyncStatus);
            final long _tmpUpdatedAtLocal;
            _tmpUpdatedAtLocal = _cursor.getLong(_cursorIndexOfUpdatedAtLocal);
            // Builds the entity from the 34 values of the current row, in constructor order.
            _item = new PatientEntity(_tmpLocalId,_tmpServerId,_tmpName,_tmpFatherName,_tmpFamilyName,_tmpAge,_tmpGender,_tmpPhone,_tmpIdNumber,_tmpAddress,_tmpAmbulanceType,_tmpFromCity,_tmpToCity,_tmpPrice,_tmpPaymentType,_tmpAllergy,_tmpChronicDiseases,_tmpMedications,_tmpCaseNature,_tmpCaseDescription,_tmpAwareness,_tmpBreathing,_tmpPulseStatus,_tmpBloodPressure,_tmpPulse,_tmpTemperature,_tmpOxygen,_tmpBloodSugar,_tmpTransferTo,_tmpNotes,_tmpReceiptNumber,_tmpCreatedAt,_tmpSyncStatus,_tmpUpdatedAtLocal);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Cursor first, then the pooled query, on every exit path including exceptions.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every row whose syncStatus is exactly 'pending', in ascending localId order, so the
  // lowest keys come first. Rows already marked 'synced', or holding any other status text, are
  // left out.
  @Override
  public Object getPending(
      final Continuation<? super List<PatientEntity>> $completion) {
    final String _sql = "SELECT * FROM patients_local WHERE syncStatus = 'pending' ORDER BY localId ASC";
    // No argument is bound, so the query object is taken from the pool sized for zero arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Cancelled by CoroutinesRoom together with the calling coroutine.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PatientEntity>>() {
      @Override
      @NonNull
      public List<PatientEntity> call() throws Exception {
        // Reads without a transaction, so a write committed between this call and a later
        // markSynced can change which rows are still pending.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column lookup by name, done once for all rows.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfFatherName = CursorUtil.getColumnIndexOrThrow(_cursor, "fatherName");
          final int _cursorIndexOfFamilyName = CursorUtil.getColumnIndexOrThrow(_cursor, "familyName");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "idNumber");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfAmbulanceType = CursorUtil.getColumnIndexOrThrow(_cursor, "ambulanceType");
          final int _cursorIndexOfFromCity = CursorUtil.getColumnIndexOrThrow(_cursor, "fromCity");
          final int _cursorIndexOfToCity = CursorUtil.getColumnIndexOrThrow(_cursor, "toCity");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfPaymentType = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentType");
          final int _cursorIndexOfAllergy = CursorUtil.getColumnIndexOrThrow(_cursor, "allergy");
          final int _cursorIndexOfChronicDiseases = CursorUtil.getColumnIndexOrThrow(_cursor, "chronicDiseases");
          final int _cursorIndexOfMedications = CursorUtil.getColumnIndexOrThrow(_cursor, "medications");
          final int _cursorIndexOfCaseNature = CursorUtil.getColumnIndexOrThrow(_cursor, "caseNature");
          final int _cursorIndexOfCaseDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "caseDescription");
          final int _cursorIndexOfAwareness = CursorUtil.getColumnIndexOrThrow(_cursor, "awareness");
          final int _cursorIndexOfBreathing = CursorUtil.getColumnIndexOrThrow(_cursor, "breathing");
          final int _cursorIndexOfPulseStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pulseStatus");
          final int _cursorIndexOfBloodPressure = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodPressure");
          final int _cursorIndexOfPulse = CursorUtil.getColumnIndexOrThrow(_cursor, "pulse");
          final int _cursorIndexOfTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "temperature");
          final int _cursorIndexOfOxygen = CursorUtil.getColumnIndexOrThrow(_cursor, "oxygen");
          final int _cursorIndexOfBloodSugar = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodSugar");
          final int _cursorIndexOfTransferTo = CursorUtil.getColumnIndexOrThrow(_cursor, "transferTo");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfReceiptNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptNumber");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "syncStatus");
          final int _cursorIndexOfUpdatedAtLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtLocal");
          // Pre-sized from the number of pending rows.
          final List<PatientEntity> _result = new ArrayList<PatientEntity>(_cursor.getCount());
          // Walks the rows in ascending localId order, so the list keeps that order.
          while (_cursor.moveToNext()) {
            final PatientEntity _item;
            final int _tmpLocalId;
            _tmpLocalId = _cursor.getInt(_cursorIndexOfLocalId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpFatherName;
            _tmpFatherName = _cursor.getString(_cursorIndexOfFatherName);
            final String _tmpFamilyName;
            _tmpFamilyName = _cursor.getString(_cursorIndexOfFamilyName);
            final String _tmpAge;
            _tmpAge = _cursor.getString(_cursorIndexOfAge);
            final String _tmpGender;
            _tmpGender = _cursor.getString(_cursorIndexOfGender);
            final String _tmpPhone;
            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            final String _tmpIdNumber;
            _tmpIdNumber = _cursor.getString(_cursorIndexOfIdNumber);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpAmbulanceType;
            _tmpAmbulanceType = _cursor.getString(_cursorIndexOfAmbulanceType);
            final String _tmpFromCity;
            _tmpFromCity = _cursor.getString(_cursorIndexOfFromCity);
            final String _tmpToCity;
            _tmpToCity = _cursor.getString(_cursorIndexOfToCity);
            final double _tmpPrice;
            _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
            final String _tmpPaymentType;
            _tmpPaymentType = _cursor.getString(_cursorIndexOfPaymentType);
            final String _tmpAllergy;
            _tmpAllergy = _cursor.getString(_cursorIndexOfAllergy);
            final String _tmpChronicDiseases;
            _tmpChronicDiseases = _cursor.getString(_cursorIndexOfChronicDiseases);
            final String _tmpMedications;
            _tmpMedications = _cursor.getString(_cursorIndexOfMedications);
            final String _tmpCaseNature;
            _tmpCaseNature = _cursor.getString(_cursorIndexOfCaseNature);
            final String _tmpCaseDescription;
            _tmpCaseDescription = _cursor.getString(_cursorIndexOfCaseDescription);
            final String _tmpAwareness;
            _tmpAwareness = _cursor.getString(_cursorIndexOfAwareness);
            final String _tmpBreathing;
            _tmpBreathing = _cursor.getString(_cursorIndexOfBreathing);
            final String _tmpPulseStatus;
            _tmpPulseStatus = _cursor.getString(_cursorIndexOfPulseStatus);
            final String _tmpBloodPressure;
            _tmpBloodPressure = _cursor.getString(_cursorIndexOfBloodPressure);
            final String _tmpPulse;
            _tmpPulse = _cursor.getString(_cursorIndexOfPulse);
            final String _tmpTemperature;
            _tmpTemperature = _cursor.getString(_cursorIndexOfTemperature);
            final String _tmpOxygen;
            _tmpOxygen = _cursor.getString(_cursorIndexOfOxygen);
            final String _tmpBloodSugar;
            _tmpBloodSugar = _cursor.getString(_cursorIndexOfBloodSugar);
            final String _tmpTransferTo;
            _tmpTransferTo = _cursor.getString(_cursorIndexOfTransferTo);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final String _tmpReceiptNumber;
            _tmpReceiptNumber = _cursor.getString(_cursorIndexOfReceiptNumber);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpSyncStatus;
            _tmpSyncStatus = _cursor.getString(_cursorIndexOfSyncStatus);
            final long _tmpUpdatedAtLocal;
            _tmpUpdatedAtLocal = _cursor.getLong(_cursorIndexOfUpdatedAtLocal);
            // One entity per pending row, built in the same column order as elsewhere.
            _item = new PatientEntity(_tmpLocalId,_tmpServerId,_tmpName,_tmpFatherName,_tmpFamilyName,_tmpAge,_tmpGender,_tmpPhone,_tmpIdNumber,_tmpAddress,_tmpAmbulanceType,_tmpFromCity,_tmpToCity,_tmpPrice,_tmpPaymentType,_tmpAllergy,_tmpChronicDiseases,_tmpMedications,_tmpCaseNature,_tmpCaseDescription,_tmpAwareness,_tmpBreathing,_tmpPulseStatus,_tmpBloodPressure,_tmpPulse,_tmpTemperature,_tmpOxygen,_tmpBloodSugar,_tmpTransferTo,_tmpNotes,_tmpReceiptNumber,_tmpCreatedAt,_tmpSyncStatus,_tmpUpdatedAtLocal);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Releases the cursor and the pooled query whether or not the loop finished.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one row by its localId and resumes with it, or with null when no row has that key.
  @Override
  public Object getByLocalId(final int id,
      final Continuation<? super PatientEntity> $completion) {
    final String _sql = "SELECT * FROM patients_local WHERE localId = ?";
    // One argument, the key being looked up.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int id is bound as a long, so the comparison with localId is numeric.
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PatientEntity>() {
      @Override
      @Nullable
      public PatientEntity call() throws Exception {
        // Executes the keyed lookup, which matches at most one row when localId is the table's
        // key.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The lookups happen even when the result is empty, so a missing column throws before
          // the empty case is reached.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfFatherName = CursorUtil.getColumnIndexOrThrow(_cursor, "fatherName");
          final int _cursorIndexOfFamilyName = CursorUtil.getColumnIndexOrThrow(_cursor, "familyName");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "idNumber");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfAmbulanceType = CursorUtil.getColumnIndexOrThrow(_cursor, "ambulanceType");
          final int _cursorIndexOfFromCity = CursorUtil.getColumnIndexOrThrow(_cursor, "fromCity");
          final int _cursorIndexOfToCity = CursorUtil.getColumnIndexOrThrow(_cursor, "toCity");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfPaymentType = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentType");
          final int _cursorIndexOfAllergy = CursorUtil.getColumnIndexOrThrow(_cursor, "allergy");
          final int _cursorIndexOfChronicDiseases = CursorUtil.getColumnIndexOrThrow(_cursor, "chronicDiseases");
          final int _cursorIndexOfMedications = CursorUtil.getColumnIndexOrThrow(_cursor, "medications");
          final int _cursorIndexOfCaseNature = CursorUtil.getColumnIndexOrThrow(_cursor, "caseNature");
          final int _cursorIndexOfCaseDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "caseDescription");
          final int _cursorIndexOfAwareness = CursorUtil.getColumnIndexOrThrow(_cursor, "awareness");
          final int _cursorIndexOfBreathing = CursorUtil.getColumnIndexOrThrow(_cursor, "breathing");
          final int _cursorIndexOfPulseStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pulseStatus");
          final int _cursorIndexOfBloodPressure = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodPressure");
          final int _cursorIndexOfPulse = CursorUtil.getColumnIndexOrThrow(_cursor, "pulse");
          final int _cursorIndexOfTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "temperature");
          final int _cursorIndexOfOxygen = CursorUtil.getColumnIndexOrThrow(_cursor, "oxygen");
          final int _cursorIndexOfBloodSugar = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodSugar");
          final int _cursorIndexOfTransferTo = CursorUtil.getColumnIndexOrThrow(_cursor, "transferTo");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfReceiptNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptNumber");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "syncStatus");
          final int _cursorIndexOfUpdatedAtLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtLocal");
          // Assigned exactly once on each branch below, either an entity or null.
          final PatientEntity _result;
          // moveToFirst is false for an empty result, which leads to the null branch. Only the
          // first row is ever read.
          if (_cursor.moveToFirst()) {
            final int _tmpLocalId;
            _tmpLocalId = _cursor.getInt(_cursorIndexOfLocalId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpFatherName;
            _tmpFatherName = _cursor.getString(_cursorIndexOfFatherName);
            final String _tmpFamilyName;
            _tmpFamilyName = _cursor.getString(_cursorIndexOfFamilyName);
            final String _tmpAge;
            _tmpAge = _cursor.getString(_cursorIndexOfAge);
            final String _tmpGender;
            _tmpGender = _cursor.getString(_cursorIndexOfGender);
            final String _tmpPhone;
            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            final String _tmpIdNumber;
            _tmpIdNumber = _cursor.getString(_cursorIndexOfIdNumber);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpAmbulanceType;
            _tmpAmbulanceType = _cursor.getString(_cursorIndexOfAmbulanceType);
            final String _tmpFromCity;
            _tmpFromCity = _cursor.getString(_cursorIndexOfFromCity);
            final String _tmpToCity;
            _tmpToCity = _cursor.getString(_cursorIndexOfToCity);
            final double _tmpPrice;
            _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
            final String _tmpPaymentType;
            _tmpPaymentType = _cursor.getString(_cursorIndexOfPaymentType);
            final String _tmpAllergy;
            _tmpAllergy = _cursor.getString(_cursorIndexOfAllergy);
            final String _tmpChronicDiseases;
            _tmpChronicDiseases = _cursor.getString(_cursorIndexOfChronicDiseases);
            final String _tmpMedications;
            _tmpMedications = _cursor.getString(_cursorIndexOfMedications);
            final String _tmpCaseNature;
            _tmpCaseNature = _cursor.getString(_cursorIndexOfCaseNature);
            final String _tmpCaseDescription;
            _tmpCaseDescription = _cursor.getString(_cursorIndexOfCaseDescription);
            final String _tmpAwareness;
            _tmpAwareness = _cursor.getString(_cursorIndexOfAwareness);
            final String _tmpBreathing;
            _tmpBreathing = _cursor.getString(_cursorIndexOfBreathing);
            final String _tmpPulseStatus;
            _tmpPulseStatus = _cursor.getString(_cursorIndexOfPulseStatus);
            final String _tmpBloodPressure;
            _tmpBloodPressure = _cursor.getString(_cursorIndexOfBloodPressure);
            final String _tmpPulse;
            _tmpPulse = _cursor.getString(_cursorIndexOfPulse);
            final String _tmpTemperature;
            _tmpTemperature = _cursor.getString(_cursorIndexOfTemperature);
            final String _tmpOxygen;
            _tmpOxygen = _cursor.getString(_cursorIndexOfOxygen);
            final String _tmpBloodSugar;
            _tmpBloodSugar = _cursor.getString(_cursorIndexOfBloodSugar);
            final String _tmpTransferTo;
            _tmpTransferTo = _cursor.getString(_cursorIndexOfTransferTo);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final String _tmpReceiptNumber;
            _tmpReceiptNumber = _cursor.getString(_cursorIndexOfReceiptNumber);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpSyncStatus;
            _tmpSyncStatus = _cursor.getString(_cursorIndexOfSyncStatus);
            final long _tmpUpdatedAtLocal;
            _tmpUpdatedAtLocal = _cursor.getLong(_cursorIndexOfUpdatedAtLocal);
            // The row found is turned into an entity with the same 34-value constructor used by
            // the list methods.
            _result = new PatientEntity(_tmpLocalId,_tmpServerId,_tmpName,_tmpFatherName,_tmpFamilyName,_tmpAge,_tmpGender,_tmpPhone,_tmpIdNumber,_tmpAddress,_tmpAmbulanceType,_tmpFromCity,_tmpToCity,_tmpPrice,_tmpPaymentType,_tmpAllergy,_tmpChronicDiseases,_tmpMedications,_tmpCaseNature,_tmpCaseDescription,_tmpAwareness,_tmpBreathing,_tmpPulseStatus,_tmpBloodPressure,_tmpPulse,_tmpTemperature,_tmpOxygen,_tmpBloodSugar,_tmpTransferTo,_tmpNotes,_tmpReceiptNumber,_tmpCreatedAt,_tmpSyncStatus,_tmpUpdatedAtLocal);
          } else {
            // Null reaches the caller as the suspend result, marking that no row has this localId.
            _result = null;
          }
          return _result;
        } finally {
          // Both resources are freed on every path, including the null case.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up a row by the id recorded in serverId and resumes with it, or with null when none
  // matches. The SQL has no ORDER BY or LIMIT and only the first cursor row is read, so when
  // several rows share sid, which one comes back depends on the order SQLite yields them. Passing
  // 0 can match any row still holding serverId 0.
  @Override
  public Object getByServerId(final int sid,
      final Continuation<? super PatientEntity> $completion) {
    // Matches on serverId only, whatever the row's syncStatus.
    final String _sql = "SELECT * FROM patients_local WHERE serverId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds sid as a long for a numeric comparison.
    _statement.bindLong(_argIndex, sid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PatientEntity>() {
      @Override
      @Nullable
      public PatientEntity call() throws Exception {
        // All rows sharing sid come back in the cursor, though only one is used.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column lookup by name, as in the other single-row reads.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfFatherName = CursorUtil.getColumnIndexOrThrow(_cursor, "fatherName");
          final int _cursorIndexOfFamilyName = CursorUtil.getColumnIndexOrThrow(_cursor, "familyName");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "idNumber");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfAmbulanceType = CursorUtil.getColumnIndexOrThrow(_cursor, "ambulanceType");
          final int _cursorIndexOfFromCity = CursorUtil.getColumnIndexOrThrow(_cursor, "fromCity");
          final int _cursorIndexOfToCity = CursorUtil.getColumnIndexOrThrow(_cursor, "toCity");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfPaymentType = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentType");
          final int _cursorIndexOfAllergy = CursorUtil.getColumnIndexOrThrow(_cursor, "allergy");
          final int _cursorIndexOfChronicDiseases = CursorUtil.getColumnIndexOrThrow(_cursor, "chronicDiseases");
          final int _cursorIndexOfMedications = CursorUtil.getColumnIndexOrThrow(_cursor, "medications");
          final int _cursorIndexOfCaseNature = CursorUtil.getColumnIndexOrThrow(_cursor, "caseNature");
          final int _cursorIndexOfCaseDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "caseDescription");
          final int _cursorIndexOfAwareness = CursorUtil.getColumnIndexOrThrow(_cursor, "awareness");
          final int _cursorIndexOfBreathing = CursorUtil.getColumnIndexOrThrow(_cursor, "breathing");
          final int _cursorIndexOfPulseStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pulseStatus");
          final int _cursorIndexOfBloodPressure = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodPressure");
          final int _cursorIndexOfPulse = CursorUtil.getColumnIndexOrThrow(_cursor, "pulse");
          final int _cursorIndexOfTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "temperature");
          final int _cursorIndexOfOxygen = CursorUtil.getColumnIndexOrThrow(_cursor, "oxygen");
          final int _cursorIndexOfBloodSugar = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodSugar");
          final int _cursorIndexOfTransferTo = CursorUtil.getColumnIndexOrThrow(_cursor, "transferTo");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfReceiptNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptNumber");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "syncStatus");
          final int _cursorIndexOfUpdatedAtLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtLocal");
          final PatientEntity _result;
          // Reads only the first row. Any further rows with the same serverId are ignored.
          if (_cursor.moveToFirst()) {
            final int _tmpLocalId;
            _tmpLocalId = _cursor.getInt(_cursorIndexOfLocalId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpFatherName;
            _tmpFatherName = _cursor.getString(_cursorIndexOfFatherName);
            final String _tmpFamilyName;
            _tmpFamilyName = _cursor.getString(_cursorIndexOfFamilyName);
            final String _tmpAge;
            _tmpAge = _cursor.getString(_cursorIndexOfAge);
            final String _tmpGender;
            _tmpGender = _cursor.getString(_cursorIndexOfGender);
            final String _tmpPhone;
            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            final String _tmpIdNumber;
            _tmpIdNumber = _cursor.getString(_cursorIndexOfIdNumber);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpAmbulanceType;
            _tmpAmbulanceType = _cursor.getString(_cursorIndexOfAmbulanceType);
            final String _tmpFromCity;
            _tmpFromCity = _cursor.getString(_cursorIndexOfFromCity);
            final String _tmpToCity;
            _tmpToCity = _cursor.getString(_cursorIndexOfToCity);
            final double _tmpPrice;
            _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
            final String _tmpPaymentType;
            _tmpPaymentType = _cursor.getString(_cursorIndexOfPaymentType);
            final String _tmpAllergy;
            _tmpAllergy = _cursor.getString(_cursorIndexOfAllergy);
            final String _tmpChronicDiseases;
            _tmpChronicDiseases = _cursor.getString(_cursorIndexOfChronicDiseases);
            final String _tmpMedications;
            _tmpMedications = _cursor.getString(_cursorIndexOfMedications);
            final String _tmpCaseNature;
            _tmpCaseNature = _cursor.getString(_cursorIndexOfCaseNature);
            final String _tmpCaseDescription;
            _tmpCaseDescription = _cursor.getString(_cursorIndexOfCaseDescription);
            final String _tmpAwareness;
            _tmpAwareness = _cursor.getString(_cursorIndexOfAwareness);
            final String _tmpBreathing;
            _tmpBreathing = _cursor.getString(_cursorIndexOfBreathing);
            final String _tmpPulseStatus;
            _tmpPulseStatus = _cursor.getString(_cursorIndexOfPulseStatus);
            final String _tmpBloodPressure;
            _tmpBloodPressure = _cursor.getString(_cursorIndexOfBloodPressure);
            final String _tmpPulse;
            _tmpPulse = _cursor.getString(_cursorIndexOfPulse);
            final String _tmpTemperature;
            _tmpTemperature = _cursor.getString(_cursorIndexOfTemperature);
            final String _tmpOxygen;
            _tmpOxygen = _cursor.getString(_cursorIndexOfOxygen);
            final String _tmpBloodSugar;
            _tmpBloodSugar = _cursor.getString(_cursorIndexOfBloodSugar);
            final String _tmpTransferTo;
            _tmpTransferTo = _cursor.getString(_cursorIndexOfTransferTo);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final String _tmpReceiptNumber;
            _tmpReceiptNumber = _cursor.getString(_cursorIndexOfReceiptNumber);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpSyncStatus;
            _tmpSyncStatus = _cursor.getString(_cursorIndexOfSyncStatus);
            final long _tmpUpdatedAtLocal;
            _tmpUpdatedAtLocal = _cursor.getLong(_cursorIndexOfUpdatedAtLocal);
            _result = new PatientEntity(_tmpLocalId,_tmpServerId,_tmpName,_tmpFatherName,_tmpFamilyName,_tmpAge,_tmpGender,_tmpPhone,_tmpIdNumber,_tmpAddress,_tmpAmbulanceType,_tmpFromCity,_tmpToCity,_tmpPrice,_tmpPaymentType,_tmpAllergy,_tmpChronicDiseases,_tmpMedications,_tmpCaseNature,_tmpCaseDescription,_tmpAwareness,_tmpBreathing,_tmpPulseStatus,_tmpBloodPressure,_tmpPulse,_tmpTemperature,_tmpOxygen,_tmpBloodSugar,_tmpTransferTo,_tmpNotes,_tmpReceiptNumber,_tmpCreatedAt,_tmpSyncStatus,_tmpUpdatedAtLocal);
          } else {
            // No row carries this server id, so the caller receives null.
            _result = null;
          }
          return _result;
        } finally {
          // Frees the cursor and the pooled query on every exit.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds the lowest-localId row marked 'synced' that still has serverId 0, with name and
  // familyName equal to the given strings and createdAt matching datePct as a LIKE pattern. It
  // resumes with null when no row qualifies. Example: if rows 4 and 9 both qualify, ORDER BY
  // localId ASC LIMIT 1 returns row 4.
  @Override
  public Object findUnlinked(final String name, final String family, final String datePct,
      final Continuation<? super PatientEntity> $completion) {
    // Under the default collation, the = tests on name and familyName compare text exactly, case
    // included. The LIKE on createdAt ignores ASCII letter case, and it applies any wildcards the
    // caller put in datePct.
    final String _sql = "SELECT * FROM patients_local WHERE serverId = 0 AND syncStatus = 'synced' AND name = ? AND familyName = ? AND createdAt LIKE ? ORDER BY localId ASC LIMIT 1";
    // Three arguments, bound in placeholder order: name, family, then the date pattern.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Argument 1 must equal the stored name exactly.
    _statement.bindString(_argIndex, name);
    _argIndex = 2;
    // Argument 2 must equal the stored familyName exactly.
    _statement.bindString(_argIndex, family);
    _argIndex = 3;
    // Argument 3 is a LIKE pattern, so % and _ in it act as wildcards.
    _statement.bindString(_argIndex, datePct);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PatientEntity>() {
      @Override
      @Nullable
      public PatientEntity call() throws Exception {
        // LIMIT 1 means the cursor holds at most one row.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are located by name before the row is read.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfFatherName = CursorUtil.getColumnIndexOrThrow(_cursor, "fatherName");
          final int _cursorIndexOfFamilyName = CursorUtil.getColumnIndexOrThrow(_cursor, "familyName");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "idNumber");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfAmbulanceType = CursorUtil.getColumnIndexOrThrow(_cursor, "ambulanceType");
          final int _cursorIndexOfFromCity = CursorUtil.getColumnIndexOrThrow(_cursor, "fromCity");
          final int _cursorIndexOfToCity = CursorUtil.getColumnIndexOrThrow(_cursor, "toCity");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfPaymentType = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentType");
          final int _cursorIndexOfAllergy = CursorUtil.getColumnIndexOrThrow(_cursor, "allergy");
          final int _cursorIndexOfChronicDiseases = CursorUtil.getColumnIndexOrThrow(_cursor, "chronicDiseases");
          final int _cursorIndexOfMedications = CursorUtil.getColumnIndexOrThrow(_cursor, "medications");
          final int _cursorIndexOfCaseNature = CursorUtil.getColumnIndexOrThrow(_cursor, "caseNature");
          final int _cursorIndexOfCaseDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "caseDescription");
          final int _cursorIndexOfAwareness = CursorUtil.getColumnIndexOrThrow(_cursor, "awareness");
          final int _cursorIndexOfBreathing = CursorUtil.getColumnIndexOrThrow(_cursor, "breathing");
          final int _cursorIndexOfPulseStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "pulseStatus");
          final int _cursorIndexOfBloodPressure = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodPressure");
          final int _cursorIndexOfPulse = CursorUtil.getColumnIndexOrThrow(_cursor, "pulse");
          final int _cursorIndexOfTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "temperature");
          final int _cursorIndexOfOxygen = CursorUtil.getColumnIndexOrThrow(_cursor, "oxygen");
          final int _cursorIndexOfBloodSugar = CursorUtil.getColumnIndexOrThrow(_cursor, "bloodSugar");
          final int _cursorIndexOfTransferTo = CursorUtil.getColumnIndexOrThrow(_cursor, "transferTo");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfReceiptNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptNumber");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfSyncStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "syncStatus");
          final int _cursorIndexOfUpdatedAtLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtLocal");
          // Either the single qualifying row or null.
          final PatientEntity _result;
          // False when no row qualifies, which gives the null result.
          if (_cursor.moveToFirst()) {
            final int _tmpLocalId;
            _tmpLocalId = _cursor.getInt(_cursorIndexOfLocalId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpFatherName;
            _tmpFatherName = _cursor.getString(_cursorIndexOfFatherName);
            final String _tmpFamilyName;
            _tmpFamilyName = _cursor.getString(_cursorIndexOfFamilyName);
            final String _tmpAge;
            _tmpAge = _cursor.getString(_cursorIndexOfAge);
            final String _tmpGender;
            _tmpGender = _cursor.getString(_cursorIndexOfGender);
            final String _tmpPhone;
            _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
            final String _tmpIdNumber;
            _tmpIdNumber = _cursor.getString(_cursorIndexOfIdNumber);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpAmbulanceType;
            _tmpAmbulanceType = _cursor.getString(_cursorIndexOfAmbulanceType);
            final String _tmpFromCity;
            _tmpFromCity = _cursor.getString(_cursorIndexOfFromCity);
            final String _tmpToCity;
            _tmpToCity = _cursor.getString(_cursorIndexOfToCity);
            final double _tmpPrice;
            _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
            final String _tmpPaymentType;
            _tmpPaymentType = _cursor.getString(_cursorIndexOfPaymentType);
            final String _tmpAllergy;
            _tmpAllergy = _cursor.getString(_cursorIndexOfAllergy);
            final String _tmpChronicDiseases;
            _tmpChronicDiseases = _cursor.getString(_cursorIndexOfChronicDiseases);
            final String _tmpMedications;
            _tmpMedications = _cursor.getString(_cursorIndexOfMedications);
            final String _tmpCaseNature;
            _tmpCaseNature = _cursor.getString(_cursorIndexOfCaseNature);
            final String _tmpCaseDescription;
            _tmpCaseDescription = _cursor.getString(_cursorIndexOfCaseDescription);
            final String _tmpAwareness;
            _tmpAwareness = _cursor.getString(_cursorIndexOfAwareness);
            final String _tmpBreathing;
            _tmpBreathing = _cursor.getString(_cursorIndexOfBreathing);
            final String _tmpPulseStatus;
            _tmpPulseStatus = _cursor.getString(_cursorIndexOfPulseStatus);
            final String _tmpBloodPressure;
            _tmpBloodPressure = _cursor.getString(_cursorIndexOfBloodPressure);
            final String _tmpPulse;
            _tmpPulse = _cursor.getString(_cursorIndexOfPulse);
            final String _tmpTemperature;
            _tmpTemperature = _cursor.getString(_cursorIndexOfTemperature);
            final String _tmpOxygen;
            _tmpOxygen = _cursor.getString(_cursorIndexOfOxygen);
            final String _tmpBloodSugar;
            _tmpBloodSugar = _cursor.getString(_cursorIndexOfBloodSugar);
            final String _tmpTransferTo;
            _tmpTransferTo = _cursor.getString(_cursorIndexOfTransferTo);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final String _tmpReceiptNumber;
            _tmpReceiptNumber = _cursor.getString(_cursorIndexOfReceiptNumber);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpSyncStatus;
            _tmpSyncStatus = _cursor.getString(_cursorIndexOfSyncStatus);
            final long _tmpUpdatedAtLocal;
            _tmpUpdatedAtLocal = _cursor.getLong(_cursorIndexOfUpdatedAtLocal);
            // The one qualifying row, rebuilt as an entity.
            _result = new PatientEntity(_tmpLocalId,_tmpServerId,_tmpName,_tmpFatherName,_tmpFamilyName,_tmpAge,_tmpGender,_tmpPhone,_tmpIdNumber,_tmpAddress,_tmpAmbulanceType,_tmpFromCity,_tmpToCity,_tmpPrice,_tmpPaymentType,_tmpAllergy,_tmpChronicDiseases,_tmpMedications,_tmpCaseNature,_tmpCaseDescription,_tmpAwareness,_tmpBreathing,_tmpPulseStatus,_tmpBloodPressure,_tmpPulse,_tmpTemperature,_tmpOxygen,_tmpBloodSugar,_tmpTransferTo,_tmpNotes,_tmpReceiptNumber,_tmpCreatedAt,_tmpSyncStatus,_tmpUpdatedAtLocal);
          } else {
            // No synced row with serverId 0 matches the given names and date pattern.
            _result = null;
          }
          return _result;
        } finally {
          // Closes the cursor and returns the query to the pool in all cases.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts rows whose syncStatus is 'pending' without loading them. The result equals the size of
  // getPending's list when no write happens between the two calls.
  @Override
  public Object pendingCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM patients_local WHERE syncStatus = 'pending'";
    // Zero arguments, since the status value is written into the SQL itself.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Cancelled by CoroutinesRoom with the calling coroutine.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The cursor holds the aggregate row rather than patient rows.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) without GROUP BY always yields exactly one row, so for this query the first
          // branch is the one taken.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Column 0 is the only column, the count itself, which is 0 when no row is pending.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // Keeps the result non-null for the @NonNull return even if the cursor were empty.
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Tells Room which type converters this DAO depends on. The list is empty because every column
  // maps directly to an int, long, double or String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
