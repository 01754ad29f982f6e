/*
 * Stores and edits the local copies of profiles. insertAll writes pulled profiles with INSERT OR
 * REPLACE, so each server id keeps exactly one row, and updateMedical rewrites only the three
 * medical text columns of one row. Both are suspend calls run through CoroutinesRoom.execute
 * inside a transaction. Their statements are created once in the constructor and reused on every
 * call.
 */
package com.mimetia.sos.data.local.dao;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.mimetia.sos.data.local.entities.ProfileEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room-backed implementation of ProfileDao over the profiles_local table, in the same form as
 * PatientDao_Impl.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProfileDao_Impl implements ProfileDao {
  // The database that the adapter and the shared statement compile against, and that supplies the
  // transactions.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ProfileEntity> __insertionAdapterOfProfileEntity;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMedical;

  public ProfileDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The id is the server's profile id, so a pulled profile replaces its earlier copy.
    this.__insertionAdapterOfProfileEntity = new EntityInsertionAdapter<ProfileEntity>(__db) {
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProfileEntity entity) {
        // Positions 1 to 8 follow the column list in createQuery, so reordering either one means
        // reordering the other.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getLabel());
        statement.bindString(3, entity.getIdNumber());
        statement.bindString(4, entity.getPhone());
        statement.bindString(5, entity.getBloodType());
        statement.bindString(6, entity.getAllergies());
        statement.bindString(7, entity.getChronicDiseases());
        statement.bindString(8, entity.getMedications());
      }

      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `profiles_local` (`id`,`label`,`idNumber`,`phone`,`bloodType`,`allergies`,`chronicDiseases`,`medications`) VALUES (?,?,?,?,?,?,?,?)";
      }
    };
    // A SharedSQLiteStatement compiles the UPDATE once and lends it to one caller at a time
    // through acquire and release.
    this.__preparedStmtOfUpdateMedical = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE profiles_local SET allergies = ?, chronicDiseases = ?, medications = ? WHERE id = ?";
      }
    };
  }

  @Override
  public Object insertAll(final List<ProfileEntity> profiles,
      final Continuation<? super Unit> $completion) {
    // Passing true marks the block as transactional for Room. The whole list commits together, an
    // exception partway through rolls back every row, and an empty list commits nothing.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfProfileEntity.insert(profiles);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // An id with no local row changes nothing.
  @Override
  public Object updateMedical(final int id, final String allergies, final String chronic,
      final String medications, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMedical.acquire();
        // Binding follows the placeholders: the three SET values first, then the id for the WHERE
        // clause.
        _stmt.bindString(1, allergies);
        _stmt.bindString(2, chronic);
        _stmt.bindString(3, medications);
        _stmt.bindLong(4, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The statement is released in the outer finally, so it goes back for reuse even when
          // the update throws.
          __preparedStmtOfUpdateMedical.release(_stmt);
        }
      }
    }, $completion);
  }

  // The list is empty because ProfileEntity has only Int and String fields, which need no
  // converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
