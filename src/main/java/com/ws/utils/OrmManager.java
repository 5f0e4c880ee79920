/*
 * Persists model objects in one app-private SQLite database through a singleton manager. Each
 * Model supplies an EntityMapper that writes its columns into a ColumnBuilder (names and values
 * kept in parallel) and reads an instance back from a cursor. The manager turns those builders
 * into CREATE, ALTER, SELECT, UPDATE, INSERT and DELETE statements and runs them through
 * SqliteHelper. Every query also filters on the template's non-key column values, because
 * writeNoKeys output is put in front of each condition. The relation classes wrap a template model
 * with one, two or three key columns, build key conditions from them, and keep a per-key expiring
 * cache that their write methods evict; the static context must be set before getInstance first
 * opens the database.
 */
package com.ws.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.ws.utils.OrmManager.EntityMapper.ColumnBuilder;
import com.ws.utils.OrmManager.EntityMapper.CursorReader;
import com.ws.utils.OrmManager.EntityMapper.TableInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Small SQLite based ORM: models describe their columns through an EntityMapper.
 */
public class OrmManager {
	
	/**
	 * Lets a holder object stand for a column value: ColumnBuilder, toColumnValue and columnType
	 * unwrap it with getValue, and readColumn fills it through setValue and returns the same
	 * holder.
	 */
	public interface ValueWrapper<TYPE, SUBCLASS> {
		public SUBCLASS setValue(TYPE v);

		public TYPE getValue();
	}

	/**
	 * Base of every persisted type; subclasses supply their mapper through getKeyName, and save,
	 * describe, the relations and the manager's queries reach that mapper only through findAll.
	 */
	public static abstract class Model<TYPE extends Model> extends Beans.CopyableBean<TYPE> implements Persistable {
		// Do not save directly, it will make GC's life harder!
		private WeakReference<EntityMapper<TYPE>> cachedMapper = new WeakReference<>(null);

		/**
		 * Returns the cached mapper or, when none was made yet or it has been collected, calls
		 * getKeyName for a new one and caches it weakly; synchronized so a second caller on the
		 * same model sees the mapper the first one built.
		 */
		synchronized EntityMapper<TYPE> findAll() {
			EntityMapper<TYPE> mapper = cachedMapper.get();
			if (mapper == null) {
				mapper = getKeyName();
				cachedMapper = new WeakReference<>(mapper);
			}
			return mapper;
		}
		
		// Creates the mapper of this model.
		public abstract EntityMapper<TYPE> getKeyName();
		
		// Creates the model's table, or adds its missing columns.
		public void save() {
			// Goes through the singleton manager even if the mapper's getManager returns another
			// one.
			TableInfo tableInfo = findAll().buildTableInfo();
			getInstance().createOrAlterTable(tableInfo.tableName, this);
		}
		
		/**
		 * Writes every column, keys included, into a fresh builder and renders it as name:value
		 * pairs joined by commas, for example id:1,name:x.
		 */
		public String describe() {
			EntityMapper<TYPE> mapper = findAll();
			ColumnBuilder ret = new ColumnBuilder();
			mapper.write(ret);
			return ret.toDebugString();
		}
		
		@Override
		public String toString() {
			return "{" + describe() + "}" ;
		}
	}

	/**
	 * Called once per cursor row by queryMapped and queryColumns, with a reader positioned on that
	 * row.
	 */
	public interface RowMapper<TYPE> {
		public TYPE map(CursorReader rst);
	}

	/**
	 * Receives the open cursor of one rawQuery; rawQuery closes it right after process returns, so
	 * the cursor must not be kept.
	 */
	public interface CursorProcessor {
		public void process(Cursor rst);
	}
	
	private static interface SqlExecutor {
	}

	/**
	 * Owns the single SQLiteDatabase handle; all of the manager's SQL passes through execute for
	 * writes or rawQuery for reads, and transactions are opened and closed through the methods
	 * here.
	 */
	public static class SqliteHelper implements SqlExecutor {

		SQLiteDatabase db = null;
		private AtomicLong transactionCounter = new AtomicLong(0);

		/**
		 * Opens the database at once, so construction throws when the storage directory cannot be
		 * made.
		 */
		public SqliteHelper(String name) {
			open(name);
		}

		static void failInit(SQLiteDatabase database) {
			throw new RuntimeException("Failed to init SQLite, system will not run, errorInfo: " + database);
		}

		/**
		 * Each begin must be paired with commitTransaction or rollbackTransaction, both of which
		 * end the platform transaction.
		 */
		public void beginTransaction() {
			transactionCounter.getAndIncrement();
			db.beginTransaction();
		}

		/**
		 * If runnable throws, the transaction is committed when keepGoingIfThrow is set, else rolled back.
		 * 
		 * @param runnable
		 * @param keepGoingIfThrow
		 */
		public void runInTransaction(Runnable runnable, boolean keepGoingIfThrow) {
			// A null runnable opens no transaction.
			if (runnable == null) {
				return;
			}
			try {
				beginTransaction();
				runnable.run();
				commitTransaction();
			} catch (Throwable e) {
				// The throwable is swallowed in both branches, so the caller never learns the
				// runnable failed; with keepGoingIfThrow the statements run before the failure are
				// kept.
				if (keepGoingIfThrow) {
					commitTransaction();
				} else {
					rollbackTransaction();
				}
			}
		}

		public void open(String name) {
			// Files live in the app-private directory returned by getDir, under the given name;
			// the static context must already be set, or this line throws a NullPointerException.
			File dir = context.getDir("SQLite", Context.MODE_PRIVATE);
			if (dir.exists() || dir.mkdir()) {
				// The cursor factory builds plain SQLiteCursor objects, and
				// CorruptionHandler.INSTANCE is passed as the database error handler.
				db = SQLiteDatabase.openOrCreateDatabase(new File(dir.getAbsolutePath() + File.separator + name).getAbsolutePath(), new SQLiteDatabase.CursorFactory() {
							
							@Override
							public Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
								return new SQLiteCursor(driver, editTable, query);
							}
						}, CorruptionHandler.INSTANCE);
				db.setMaxSqlCacheSize(100);
			} else {
				// Reached only when the directory neither exists nor can be created.
				throw new UnsupportedOperationException("Failed to init SQLite's storage dir/path, DB will not be usable!");
			}
		}

		/*
		 * ValueWrapper params are replaced by their values.
		 */
		public void execute(String sql, Object[] objectParams) {
			transactionCounter.getAndIncrement();
			Object[] paramsArr = null;
			if (objectParams != null) {
				paramsArr = new Object[objectParams.length];
				for (int i = 0; i < objectParams.length; i++) {
					// Wrappers are unwrapped once, without toColumnValue, so values reach execSQL
					// with their own Java types; a null array runs the statement with no bind
					// arguments.
					paramsArr[i] = objectParams[i] instanceof ValueWrapper ? ((ValueWrapper) objectParams[i]).getValue() : objectParams[i];
				}
			}
			db.execSQL(sql, paramsArr);
		}

		public void rawQuery(String sql, Object[] params, CursorProcessor processor) {
			transactionCounter.getAndIncrement();
			Cursor rst = null;
			if (processor == null) {
				throw new IllegalArgumentException("Cannot do rawQuery with processor: " + processor);
			} else {
				try {
					if (params != null) {
						// Blobs are inlined as hex literals, all other values are bound as strings.
						String[] strings = sql.split("\\?");
						// The SQL is split at each ?, and split drops trailing empty pieces.
						// Example: a=? AND b=? with params x and a byte array gives the pieces a=
						// and " AND b=", and the loop rebuilds a=? AND b=X'<hex>', binding only x.
						StringBuilder sbForReplace = new StringBuilder(strings[0]);
						int i = 0;
						int j = 0;
						String[] safeParams = new String[params.length];
						for (Object r : params) {
							// toColumnValue normalizes each value first, so a null or unsupported
							// param throws IllegalArgumentException before any query runs, and
							// Boolean true is bound as the string 1.
							r = EntityMapper.toColumnValue(r);
							if (r instanceof byte[]) {
								sbForReplace.append("X'");
								sbForReplace.append(HexCodec.encode((byte[]) r));
								sbForReplace.append("'");
							} else {
								sbForReplace.append("?");
								safeParams[j] = r.toString();
								j++;
							}
							i++;
							// i counts params consumed; after the n-th param the piece at index n,
							// the text up to the next ?, is appended if it exists.
							if (i < strings.length) {
								sbForReplace.append(strings[i]);
							}
						}
						// Starts after the piece already appended for the last param.
						for (i += 1; i < strings.length; i++) {
							sbForReplace.append(strings[i]);
						}
						// With no bound strings (all blobs, or an empty params array) the
						// selection args are null; otherwise only the first j filled slots are
						// passed.
						rst = db.rawQuery(sbForReplace.toString(), j == 0 ? null : Arrays.copyOf(safeParams, j));
					} else {
						rst = db.rawQuery(sql, null);
					}
					// The processor runs while the cursor is open; the finally block closes it
					// even when the query or process throws.
					processor.process(rst);
				} finally {
					if (rst != null) {
						rst.close();
					}
				}
			}
		}

		/**
		 * A failure in setTransactionSuccessful is only printed; endTransaction still runs so the
		 * transaction never stays open, and without the success mark the platform rolls it back.
		 */
		public void commitTransaction() {
			transactionCounter.getAndIncrement();
			try {
				db.setTransactionSuccessful();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			db.endTransaction();
		}

		/**
		 * Ends the transaction without marking it successful, so the platform discards its
		 * changes.
		 */
		public void rollbackTransaction() {
			transactionCounter.getAndIncrement();
			db.endTransaction();
		}
	}

	/**
	 * Extension model that carries a reference to a main model next to its own columns;
	 * setBoundEntity assigns it on instances found through the cache.
	 */
	public static abstract class BoundEntity<MAIN extends Model, EXT extends Model> extends Model<EXT> {
		public MAIN mainEntity;

		public BoundEntity(MAIN mainEntity) {
			this.mainEntity = mainEntity;
		}
	}

	/**
	 * One-to-many relation over bound entities that can attach a main model to a cached instance.
	 */
	public static abstract class BoundRelation<ONE, M_KEY, EXT extends BoundEntity, M_MAIN extends Model>
			extends OneToManyRelation<ONE, M_KEY, EXT> {

		public BoundRelation(String columnKey1, String columnKey2, EXT template, ONE value1) {
			super(columnKey1, columnKey2, template, value1);
		}

		/**
		 * Looks the instance up through the parent's getCached and sets its mainEntity; returns
		 * null and changes nothing when the key is null or no instance is found.
		 */
		public EXT setBoundEntity(M_KEY keyValue, M_MAIN mainEntity) {
			BoundEntity old = super.getCached(keyValue);
			if (old != null) {
				old.mainEntity = mainEntity;
			}
			return (EXT) old;
		}

		@Override
		@Deprecated
		public EXT getCached(M_KEY keyValue) {
			return super.getCached(keyValue);
		}
	}

	/**
	 * Rows of one table addressed by a many-side key column, optionally scoped by a fixed one-side
	 * column and value; every query adds these keys through buildKeys, and the write methods evict
	 * the keys they touch from the per-key cache.
	 */
	public static abstract class OneToManyRelation<ONE, MANY, OBJ extends Model>
			extends RelationCollection<OBJ> {
		/**
		 * Per-key cache of single rows; its loader fetches the first row that matches the key and
		 * the scope through findFirst.
		 */
		private Util.ExpiringCache<MANY, OBJ> cache = new Util.ExpiringCache<>(TimeUnit.MINUTES.toMillis(10), 128,
				new Util.ExpiringCache.Loader<MANY, OBJ>() {
					
					WeakReference<OneToManyRelation<ONE, MANY, OBJ>> ref = new WeakReference<>(OneToManyRelation.this);
					
					@Override
					public OBJ load(MANY key, OBJ v,
							long lastVisit) {
						// Once the relation has been collected, load yields null.
						OneToManyRelation<ONE, MANY, OBJ> tmp = ref.get();
						if (tmp == null) {
							return null;
						}
						// Example: with scope uid=7 and many-side column msgId, key 42 loads the
						// first row where the template's non-key columns match, uid=7 and
						// msgId=42.
						return getManager().findFirst(tmp.template, tmp.buildKeys(key, null));
					}
				});
		private String oneKeyName, manyKeyName;
		private ONE oneKeyValue;

		/**
		 * Unscoped form: oneKeyName stays null, so buildKeys adds only the many-side column; the
		 * cache timeout is set to 180 seconds here.
		 */
		public OneToManyRelation(String columnKey2, OBJ template) {
			super(template);
			if (columnKey2 == null) {
				throw new IllegalArgumentException(
						"Rel_1_N(Rel_N) can not init with manyKey: " + columnKey2 + ", template: " + template);
			}
			this.oneKeyName = null;
			this.manyKeyName = columnKey2;
			this.oneKeyValue = null;
			cache.setTimeout(TimeUnit.SECONDS.toMillis(180));
		}

		/**
		 * Scoped form: every query and write also matches columnKey1 = keyValue; unlike the other
		 * constructor it leaves the cache timeout as the cache was built.
		 */
		public OneToManyRelation(String columnKey1, String columnKey2, OBJ template, ONE keyValue) {
			super(template);
			if (columnKey1 == null || columnKey2 == null || keyValue == null) {
				throw new IllegalArgumentException("Rel_N_N can not init with oneKey: " + columnKey1 + ", manyKey: "
						+ columnKey2 + ", oneV: " + keyValue + ", template: " + template);
			}
			this.oneKeyName = columnKey1;
			this.manyKeyName = columnKey2;
			this.oneKeyValue = keyValue;
		}

		/**
		 * Adds the scope column and, when key is non-null, the many-side column to additonalCols,
		 * which is the caller's builder when one is given; a condition passed to a method here
		 * comes back with the keys appended, and reusing it adds them again.
		 */
		private ColumnBuilder buildKeys(MANY key, ColumnBuilder additonalCols) {
			if (additonalCols == null) {
				additonalCols = new ColumnBuilder();
			}
			String k1 = oneKeyName;
			if (k1 != null) {
				additonalCols.put(k1, oneKeyValue);
			}
			if (key != null) {
				additonalCols.put(manyKeyName, key);
			}
			return additonalCols;
		}

		/**
		 * Reads one column of the first matching row. The default is returned when no row matches,
		 * when the mapper yields null, or when queryMapped swallowed a missing-column error; it
		 * also picks the Java type used to read the column.
		 */
		@SuppressWarnings("unchecked")
		public <V_TYPE> V_TYPE getValueOr(MANY key, String columnName, V_TYPE defaultValue) {
			List<V_TYPE> ret = getManager().queryMapped(template, buildKeys(key, null), columnName, new RowMapper<V_TYPE>() {

				@Override
				public V_TYPE map(CursorReader reader) {
					return reader.getValue(columnName, (V_TYPE) defaultValue);
				}
			}, true);
			return ret.size() > 0 ? ret.get(0) : defaultValue;
		}

		/**
		 * Unlike the visitor overload, this returns every row in the scope that also matches cond.
		 */
		public List<OBJ> forEach(ColumnBuilder cond) {
			return getManager().queryList(template, buildKeys(null, cond), false);
		}

		/**
		 * Selects only the many-side column of the matching rows and maps each row; duplicates are
		 * kept because distinct is false.
		 */
		public List<MANY> findKeys(RowMapper<MANY> mapper, ColumnBuilder condition) {
			List<MANY> resultIntoHere = new ArrayList<>();
			return getManager().queryColumns(template, new String[] { manyKeyName }, buildKeys(null, condition), null, mapper, resultIntoHere, false);
		}

		public List<OBJ> findByKey(MANY key, ColumnBuilder condition) {
			return getManager().queryList(template, buildKeys(key, condition), false);
		}

		public <V_TYPE> List<V_TYPE> queryMapped(MANY key, String columnName, RowMapper<V_TYPE> mapper) {
			return getManager().queryMapped(template, buildKeys(key, null), columnName, mapper, false);
		}

		/**
		 * Loads the whole scope with an uncached query first, then walks it; a visitor returning
		 * false stops the walk, and rows the selector rejects are skipped without being visited.
		 */
		@Override
		public void forEach(Visitor<OBJ> visitor, Selector<OBJ> selector) {
			List<OBJ> rst = findAll();
			if (selector != null) {
				for (OBJ v : rst) {
					if (selector.select(v)) {
						if (!visitor.visit(v)) {
							break;
						}
					}
				}
			} else {
				for (OBJ v : rst) {
					if (!visitor.visit(v)) {
						break;
					}
				}
			}
		}

		/**
		 * Writes the row with the scope and many-side key appended to its columns, replacing a row
		 * with the same primary key, then evicts only that key.
		 */
		public void add2(MANY key, OBJ var) {
			getManager().insertOrReplace(tableName, var, buildKeys(key, null));
			cache.remove(key);
		}

		/**
		 * Inserts the rows exactly as their mappers write them, with no scope or key columns
		 * added, and clears the whole cache because any key may have changed; an empty list throws
		 * from insertBatch.
		 */
		public void addAll(List<OBJ> rst) {
			getManager().insertBatch(tableName, rst, true);
			cache.clear();
		}

		/**
		 * Answers through getCached, so a null key gives false.
		 */
		public boolean containsKey(MANY manyKeyValue) {
			return getCached(manyKeyValue) != null;
		}

		/**
		 * Evicts before updating so a later getCached rereads the row; with a null key the update
		 * covers the whole scope, and an empty newValues updates nothing and returns false.
		 */
		public boolean updateByKey(MANY key, ColumnBuilder newValues, ColumnBuilder condition) {
			cache.remove(key);
			return getManager().updateRows(template, buildKeys(key, condition), newValues);
		}

		/**
		 * sqlClause goes through buildWhereClause: text containing a comparison sign is joined
		 * with AND, and anything else, such as ORDER BY, is appended as is.
		 */
		public List<OBJ> findWhere(ColumnBuilder cond, String sqlClause) {
			return getManager().queryList(template, buildKeys(null, cond), sqlClause, false);
		}

		/**
		 * Same test as containsKey.
		 */
		public boolean hasKey(MANY key) {
			return getCached(key) != null;
		}

		/**
		 * A null key returns null without touching the cache.
		 */
		public OBJ getCached(MANY key) {
			if (key == null) {
				return null;
			}
			return (OBJ) cache.get(key);
		}

		/**
		 * cond is used without the scope or many-side key, so every row matching the template's
		 * non-key values and cond is deleted, whatever its scope; the whole cache is cleared.
		 */
		public void deleteWhere(ColumnBuilder cond, String sqlClause) {
			getManager().deleteRows(tableName, template, cond, sqlClause);
			cache.clear();
		}

		/**
		 * Deletes only when a row is found, using that row as the template so its non-key values
		 * join the condition; returns the removed row or null.
		 */
		public OBJ removeByKey(MANY key) {
			OBJ ctxV = getCached(key);
			cache.remove(key);
			if (ctxV != null) {
				getManager().deleteRows(tableName, ctxV, buildKeys(key, null));
			}
			return ctxV;
		}

		/**
		 * Deletes with no key condition, so only the template's non-key columns limit the delete,
		 * not the scope.
		 */
		protected void clearCache() {
			cache.clear();
			getManager().deleteRows(tableName, template, null);
		}

		// Clears the cache and deletes all rows of this relation.
		public void getValue() {
			cache.clear();
			// The condition holds only the scope column, or nothing beyond the template's values
			// in the unscoped form.
			getManager().deleteRows(tableName, template, buildKeys(null, null));
		}
		
		// No caching data!
		public List<OBJ> findAll() {
			return getManager().queryList(template, buildKeys(null, null), false);
		}

		/**
		 * Returns the many-side column name given at construction.
		 */
		public String getKeyName() {
			return manyKeyName;
		}
	}

	/**
	 * Link rows keyed by a left and a right column; the cache is keyed by the (left, right) pair,
	 * and operations that know only one side clear the whole cache because they may touch many
	 * pairs.
	 */
	public static abstract class ManyToManyRelation<M_LEFT, M_RIGHT, M_OBJ extends Model>
			extends RelationCollection<M_OBJ> {
		/**
		 * Each lookup and eviction builds a new Pair2, so eviction relies on Pair2 equality
		 * between equal pairs.
		 */
		private Util.ExpiringCache<Pair2<M_LEFT, M_RIGHT>, M_OBJ> cache = new Util.ExpiringCache<>(TimeUnit.MINUTES.toMillis(10), 128,
				new Util.ExpiringCache.Loader<Pair2<M_LEFT, M_RIGHT>, M_OBJ>() {
					
					WeakReference<ManyToManyRelation<M_LEFT, M_RIGHT, M_OBJ>> ref = new WeakReference<>(ManyToManyRelation.this);

					@Override
					public M_OBJ load(
							Pair2<M_LEFT, M_RIGHT> key, M_OBJ v,
							long lastVisit) {
						ManyToManyRelation<M_LEFT, M_RIGHT, M_OBJ> tmp = ref.get();
						if (tmp == null) {
							return null;
						}
						// key.first is the left value and key.second the right, in the order getCached
						// builds the Pair2.
						return getManager().findFirst(tmp.template, tmp.buildKeys(key.first, key.second, null));
					}
				});
		private String leftKey, rightKey;

		/**
		 * Both column names are required; the cache timeout is set to 180 seconds.
		 */
		public ManyToManyRelation(String columnKeyLeft, String columnKeyRight, M_OBJ template) {
			super(template);
			if (columnKeyLeft == null || columnKeyRight == null) {
				throw new IllegalArgumentException("Rel_N_N can not init with lKey: " + columnKeyLeft + ", rKey: "
						+ columnKeyRight + ", template: " + template);
			}
			this.leftKey = columnKeyLeft;
			this.rightKey = columnKeyRight;
			cache.setTimeout(TimeUnit.SECONDS.toMillis(180));
		}

		/**
		 * A null side adds no condition, so findByPair(left, null, ...) matches every right value
		 * paired with that left.
		 */
		private ColumnBuilder buildKeys(M_LEFT left, M_RIGHT right, ColumnBuilder additonalCols) {
			if (additonalCols == null) {
				additonalCols = new ColumnBuilder();
			}
			if (left != null) {
				additonalCols.put(leftKey, left);
			}
			if (right != null) {
				additonalCols.put(rightKey, right);
			}
			return additonalCols;
		}

		public List<M_OBJ> findByPair(M_LEFT left, M_RIGHT right, ColumnBuilder condition) {
			return getManager().queryList(template, buildKeys(left, right, condition), false);
		}

		public List<M_OBJ> findByPair(M_LEFT left, M_RIGHT right, ColumnBuilder condition, String sqlSuffix) {
			return getManager().queryList(template, buildKeys(left, right, condition), sqlSuffix, false);
		}

		/**
		 * columnName goes into the select list unquoted, so it may be an expression; deepDistinct
		 * selects DISTINCT.
		 */
		public <V_TYPE> List<V_TYPE> findColumns(M_LEFT left, M_RIGHT right, ColumnBuilder condition,
				String columnName, RowMapper<V_TYPE> mapper, boolean deepDistinct) {
			List<V_TYPE> resultIntoHere = new ArrayList<>();
			return getManager().queryColumns(template, new String[] { columnName }, buildKeys(left, right, condition), null, mapper, resultIntoHere, deepDistinct);
		}

		// Default value of timeout is 3 mins~!
		public void setCacheTimeout(long timeout) {
			cache.setTimeout(timeout);
		}

		@Override
		public void forEach(Visitor<M_OBJ> visitor, Selector<M_OBJ> selector) {
			// Any call throws UnsupportedOperationException, including the base class's
			// forEach(visitor).
			throw new UnsupportedOperationException("not implement!");
		}

		/**
		 * Evicts the pair, then inserts or replaces the row with both key columns appended to its
		 * own columns.
		 */
		public void link(M_LEFT left, M_RIGHT right, M_OBJ obj) {
			cache.remove(new Pair2<M_LEFT, M_RIGHT>(left, right));
			getManager().insertRow(tableName, obj, buildKeys(left, right, null), true);
		}

		public void addAll(List<M_OBJ> rst) {
			cache.clear();
			getManager().insertBatch(tableName, rst, true);
		}

		/**
		 * True when at least one row has this left value and matches the template's non-key
		 * columns; a null left counts every such row.
		 */
		public boolean existsByLeft(M_LEFT left) {
			return getManager().countRows(template, buildKeys(left, null, null), null, null) > 0;
		}

		public boolean containsPair(M_LEFT left, M_RIGHT right) {
			return getCached(left, right) != null;
		}

		/**
		 * Evicts the exact pair before updating; an empty newValues changes nothing and returns
		 * false.
		 */
		public boolean updatePair(M_LEFT left, M_RIGHT right, ColumnBuilder newValues,
				ColumnBuilder condition) {
			cache.remove(new Pair2<M_LEFT, M_RIGHT>(left, right));
			return getManager()
					.updateRows(template, buildKeys(left, right, condition), newValues);
		}

		public M_OBJ getCached(M_LEFT left, M_RIGHT right) {
			return (M_OBJ) cache.get(new Pair2<M_LEFT, M_RIGHT>(left, right));
		}

		/**
		 * condition is used alone, with no left or right key added.
		 */
		public List<M_OBJ> findWhere(ColumnBuilder condition, String sqlSuffix) {
			return getManager().queryList(template, condition, sqlSuffix, false);
		}

		public List<M_OBJ> findByLeft(M_LEFT left) {
			ColumnBuilder condition = buildKeys(left, null, null);
			return getManager().queryList(template, condition, false);
		}

		/**
		 * Reads the matching rows before deleting so they can be returned, and runs no DELETE when
		 * nothing matches; a null side widens the delete to many pairs, so the cache is cleared
		 * instead of one pair being evicted.
		 */
		public List<M_OBJ> unlinkPairs(M_LEFT left, M_RIGHT right, ColumnBuilder condition) {
			if (left != null && right != null) {
				cache.remove(new Pair2<M_LEFT, M_RIGHT>(left, right));
			} else {
				cache.clear();
			}
			List<M_OBJ> ctxVs = findByPair(left, right, condition);
			if (ctxVs.size() > 0) {
				getManager().deleteRows(tableName, template,
						buildKeys(left, right, condition));
			}
			return ctxVs;
		}

		public List<M_OBJ> unlinkPairs(M_LEFT left, M_RIGHT right, ColumnBuilder condition, String sqlClauseExt) {
			if (left != null && right != null) {
				cache.remove(new Pair2<M_LEFT, M_RIGHT>(left, right));
			} else {
				cache.clear();
			}
			List<M_OBJ> ctxVs = findByPair(left, right, condition, sqlClauseExt);
			if (ctxVs.size() > 0) {
				getManager().deleteRows(tableName, template,
						buildKeys(left, right, condition), sqlClauseExt);
			}
			return ctxVs;
		}

		/**
		 * Both sides are required, so exactly one pair is evicted; returns the first removed row,
		 * or null when the pair was absent.
		 */
		public M_OBJ unlink(M_LEFT leftKey, M_RIGHT rightKey) {
			if (leftKey == null || rightKey == null) {
				throw new IllegalArgumentException(
						"Cannot remove with left: " + leftKey + ", right: " + rightKey + ", all must not be null!");
			}
			List<M_OBJ> ret = unlinkPairs(leftKey, rightKey, null);
			return ret.size() > 0 ? ret.get(0) : null;
		}

		public List<M_OBJ> findByRight(M_RIGHT right) {
			ColumnBuilder condition = buildKeys(null, right, null);
			return getManager().queryList(template, condition, false);
		}

		/**
		 * Deletes every row that matches the template's non-key columns, whatever its keys, and
		 * clears the cache.
		 */
		public void clearCache() {
			cache.clear();
			getManager().deleteRows(tableName, template, null);
		}

		/**
		 * Delete items where left is $left.
		 * 
		 * @param left
		 */
		public void unlinkByLeft(M_LEFT left) {
			// A left can pair with many rights, so the whole cache is cleared rather than single
			// pairs.
			cache.clear();
			getManager().deleteRows(tableName, template, buildKeys(left, null, null));
		}

		/**
		 * Returns every row matching the template's non-key columns, read straight from the table.
		 */
		public List<M_OBJ> getValue() {
			return getManager().queryList(template, null, false);
		}

		public void unlinkByRight(M_RIGHT right) {
			cache.clear();
			getManager().deleteRows(tableName, template, buildKeys(null, right, null));
		}
		
		// No caching data!
		public int countByLeft(M_LEFT leftKey) {
			// Returns the count itself, where existsByLeft returns only whether it is above zero.
			return this.count(buildKeys(leftKey, null, null), (String) null, (String) null);
		}

		// No caching data!
		public int countByRight(M_RIGHT right) {
			return this.count(buildKeys(null, right, null), (String) null, (String) null);
		}
	}
	
	/**
	 * Link rows keyed by three columns and cached per TripleKey; link and findWhere are the only
	 * operations here besides the inherited counting.
	 */
	public static abstract class TernaryRelation<M_LEFT, M_MIDDLE, M_RIGHT, M_OBJ extends Model>
			extends RelationCollection<M_OBJ> {
		private Util.ExpiringCache<TripleKey<M_LEFT, M_MIDDLE, M_RIGHT>, M_OBJ> cache = new Util.ExpiringCache<>(TimeUnit.MINUTES.toMillis(10), 128,
				new Util.ExpiringCache.Loader<TripleKey<M_LEFT, M_MIDDLE, M_RIGHT>, M_OBJ>() {
					
					WeakReference<TernaryRelation<M_LEFT, M_MIDDLE, M_RIGHT, M_OBJ>> ref = new WeakReference<>(TernaryRelation.this);

					@Override
					public M_OBJ load(
							TripleKey<M_LEFT, M_MIDDLE, M_RIGHT> key, M_OBJ v,
							long lastVisit) {
						TernaryRelation<M_LEFT, M_MIDDLE, M_RIGHT, M_OBJ> tmp = ref.get();
						if (tmp == null) {
							return null;
						}
						return getManager().findFirst(tmp.template, tmp.buildKeys(key.a, key.b, key.c, null));
					}
				});
		private String leftKey, middleKey, rightKey;

		/**
		 * Only the left and right names are checked; with a null middle name, buildKeys drops the
		 * middle value because ColumnBuilder.put ignores a null key.
		 */
		public TernaryRelation(String columnKeyLeft, String columnKeyMiddle, String columnKeyRight, M_OBJ template) {
			super(template);
			if (columnKeyLeft == null || columnKeyRight == null) {
				throw new IllegalArgumentException("Rel_N_N can not init with lKey: " + columnKeyLeft + ", rKey: "
						+ columnKeyRight + ", template: " + template);
			}
			this.leftKey = columnKeyLeft;
			this.middleKey = columnKeyMiddle;
			this.rightKey = columnKeyRight;
			cache.setTimeout(TimeUnit.SECONDS.toMillis(180));
		}

		private ColumnBuilder buildKeys(M_LEFT left, M_MIDDLE middle, M_RIGHT right, ColumnBuilder additonalCols) {
			if (additonalCols == null) {
				additonalCols = new ColumnBuilder();
			}
			if (left != null) {
				additonalCols.put(leftKey, left);
			}
			if (middle != null) {
				additonalCols.put(middleKey, middle);
			}
			if (right != null) {
				additonalCols.put(rightKey, right);
			}
			return additonalCols;
		}

		@Override
		public void forEach(Visitor<M_OBJ> visitor, Selector<M_OBJ> selector) {
			throw new UnsupportedOperationException("not implement!");
		}

		public void link(M_LEFT left, M_MIDDLE middle, M_RIGHT right, M_OBJ obj) {
			// Evicts the triple, then inserts or replaces the row with its key columns appended.
			cache.remove(new TripleKey<M_LEFT, M_MIDDLE, M_RIGHT>(left, middle, right));
			getManager().insertRow(tableName, obj, buildKeys(left, middle, right, null), true);
		}
		
		public List<M_OBJ> findWhere(ColumnBuilder condition, String sqlSuffix) {
			return getManager().queryList(template, condition, sqlSuffix, false);
		}
	}

	/**
	 * Base of the relations: resolves the template's table name and manager once at construction
	 * and offers counting and column lookup; the template is shared by all queries, so its non-key
	 * column values act as a fixed filter.
	 */
	public static abstract class RelationCollection<OBJ extends Model> {

		protected OrmManager manager;
		protected OBJ template;
		protected String tableName;
		protected String columnsKey, wrappedColumnsKey;

		protected RelationCollection(OBJ template) {
			if (template == null) {
				throw new IllegalArgumentException("RelationCollection can not init with null template: " + template);
			}
			this.template = template;

			EntityMapper<OBJ> info = this.template.findAll();
			// Uses a freshly built TableInfo, which rejects a null name or an empty column list,
			// so construction fails in those cases.
			tableName = info.buildTableInfo().tableName;

			// The manager comes from the mapper, which returns the singleton unless a mapper
			// overrides getManager.
			manager = info.getManager();
		}

		public int count(ColumnBuilder condition, String sqlClauseExtra) {
			return getManager().countRows(template, condition, sqlClauseExtra, null);
		}

		public int count(ColumnBuilder condition, String sqlClauseExtra, String columnNameToDistinct) {
			return getManager().countRows(template, condition, sqlClauseExtra, columnNameToDistinct);
		}

		protected OrmManager getManager() {
			return manager;
		}

		public void forEach(Visitor<OBJ> visitor) {
			forEach(visitor, null);
		}

		// Walk these related objects!
		public abstract void forEach(Visitor<OBJ> visitor, Selector<OBJ> selector);

		/**
		 * Commas on both sides make the match whole-name only: for columns uid,name the wrapped
		 * text is ,uid,name, which contains ,name, but not ,id,.
		 */
		public boolean hasColumn(String columnName) {
			if (wrappedColumnsKey == null) {
				wrappedColumnsKey = ("," + getColumnsKey() + ",");
			}
			return wrappedColumnsKey.contains("," + columnName + ",");
		}

		/**
		 * Built once from a full write of the template, key columns included, and kept for the
		 * relation's lifetime, so columns added to the mapper later are not seen.
		 */
		public String getColumnsKey() {
			if (columnsKey == null) {
				ColumnBuilder info = new ColumnBuilder();
				template.findAll().write(info);
				columnsKey = info.keys;
			}
			return columnsKey;
		}

		// No caching data!
		public int size() {
			// Calls the two-argument countRows, whose String is a distinct-column name, so null
			// counts all matching rows.
			return getManager().countRows(template, (String) null);
		}
	}
	
	/**
	 * Callback for walking through related objects.
	 */
	public static interface Visitor<TYPE> {
	    /**
	     * @return True if the iteration is to be continued; false otherwise.
	     */
	    boolean visit(TYPE v);
	}
	
	/**
	 * Filter applied before an object is passed to the Visitor.
	 */
	public static interface Selector<TYPE> {
	    /**
	     * @return True if the object is to be visited.
	     */
	    boolean select(TYPE v);
	}

	/**
	 * Mapper for a type stored in its own table but keyed like its master: reading and writing
	 * delegate to the master's mapper, and the subclass adds its own columns and its table name.
	 */
	public static abstract class ChildMapper<TYPE extends Model, MASTER extends Model<MASTER>> extends EntityMapper<TYPE> {
		protected MASTER master;
		protected String[] columns;

		public ChildMapper(MASTER master) {
			super();
			this.master = master;
			// Takes the master's primary-key column list and puts it into every TableInfo built
			// here, so CREATE TABLE declares the same key.
			this.columns = this.master.findAll().buildTableInfo().columns;
		}

		@Override
		public TYPE read(CursorReader reader) {
			return read(master, reader);
		}

		public abstract TYPE read(MASTER master, CursorReader reader);

		@Override
		public void write(ColumnBuilder info, boolean writeNumericKey, boolean writeStringKey) {
			// The master writes with its string key always suppressed; the child's extra columns
			// are added only when writeStringKey is true, so writeNoKeys yields the master's
			// non-key columns alone.
			master.findAll().write(info, writeNumericKey, false);
			if (writeStringKey) {
				writeExtra(info);
			}
		}

		@Override
		public TableInfo buildTableInfo() {
			// Builds a new TableInfo on every call; getCachedInfo keeps the first one.
			return new TableInfo(getTableName(), columns);
		}
		
		public abstract void writeExtra(ColumnBuilder info);

		public abstract String getTableName();
	}

	/**
	 * Maps a model to its table columns and back.
	 * @param <TYPE>
	 */
	public static abstract class EntityMapper<TYPE extends Model> {
		
		/**
		 * Ordered column names kept as one comma-joined string with a parallel value list: the
		 * i-th name pairs with the i-th value, and every SQL fragment built here depends on that
		 * order.
		 */
		public static class ColumnBuilder {
			
			/**
			 * Append all columns of <b>other</b> to <b>this</b>.
			 * @param other
			 * @return
			 */
			public ColumnBuilder append(ColumnBuilder other) {
				// A null or empty other is ignored; otherwise its names and values are added after
				// these, for example a plus b,c gives a,b,c.
				if (other != null && !other.isEmpty()) {
					if (keys.length() > 0) {
						keys += ",";
					}
					keys += other.keys;
					args.addAll(other.args);
				}
				return this;
			}
			
			/**
			 * Stores the wrapped value, not the wrapper; a null wrapper or key adds nothing.
			 */
			public ColumnBuilder put(ValueWrapper wrapper, String key) {
				if (wrapper != null && key != null) {
					put(key, wrapper.getValue());
				}
				return this;
			}
			
			/**
			 * Takes its arguments in the reverse order of put(String, Object); a wrapper is
			 * unwrapped, anything else is stored as is.
			 */
			public ColumnBuilder put(Object value, String key) {
				if (value instanceof ValueWrapper) {
					put((ValueWrapper) value, key);
				} else {
					put(key, value);
				}
				return this;
			}

			/**
			 * A null key or value is skipped, so null fields never appear as columns or
			 * conditions; names are not checked for duplicates.
			 */
			public ColumnBuilder put(String key, Object var) {
				if (key != null && var != null) {
					if (!keys.equals("")) {
						keys += ",";
					}
					keys += key;
					args.add(var);
				}
				return this;
			}

			/**
			 * The empty string means no columns; names are split on commas, so a name must not
			 * contain one.
			 */
			protected String keys = "";
			protected List<Object> args = new ArrayList<>();

			/**
			 * Example: keys id,name with values 1L and x, and primary key id, give id INTEGER,name
			 * TEXT, PRIMARY KEY(id).
			 */
			public String toColumnDefs(String[] primaryKeys2) {
				String[] kss = keys.split(",");
				String ret = "";
				for (int i = 0; i < kss.length; i++) {
					if (!ret.equals("")) {
						ret += ",";
					}
					// The SQL type comes from the value's Java type through columnType, which
					// throws for unsupported values.
					ret += kss[i] + " " + columnType(kss[i], args.get(i));
				}

				if (primaryKeys2 != null && primaryKeys2.length > 0) {
					ret += ", ";
					// Arrays.toString gives [id, name]; removing the brackets leaves id, name for
					// the PRIMARY KEY list.
					String arrString = Arrays.toString(primaryKeys2);
					ret += "PRIMARY KEY(" + arrString.substring(1, arrString.length() - 1) + ")";
				}
				return ret;
			}

			public void clear() {
				keys = "";
				args.clear();
			}

			public List<Object> getArgs() {
				return args;
			}

			public String[] getKeys() {
				// Empty keys give an empty array, since splitting an empty string would yield one
				// empty name.
				return keys.equals("") ? new String[0] : keys.split(",");
			}

			public String toDebugString() {
				String[] kss = getKeys();
				String ret = "";
				for (int i = 0; i < kss.length; i++) {
					if (!ret.equals("")) {
						ret += ",";
					}
					ret += kss[i] + ":" + args.get(i);
				}
				return ret;
			}

			/**
			 * Takes the first 2n-1 characters of the literal, for example 3 values give ?,?,?; the
			 * count is bounded by the literal's length, and zero values make substring throw.
			 */
			public String placeholders() {
				return "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
						.substring(0, args.size() * 2 - 1);
			}

			public String toSetClause() {
				// Example: keys a,b give a=?,b=?.
				return keys.replace(",", "=?,") + "=?";
			}

			public String toWhereClause() {
				// Example: keys a,b give a=? AND b=?; the values must be bound in the same order
				// as args.
				return keys.replace(",", "=? AND ") + "=?";
			}

			public boolean isEmpty() {
				return args.size() == 0;
			}

			@Override
			public String toString() {
				return "{ keys: " + keys + " args: " + args + "}";
			}
		}

		/**
		 * columns holds the primary-key column names that CREATE TABLE declares; construction
		 * rejects a null name and a null or empty column list.
		 */
		public static class TableInfo {
			public TableInfo(String tableName, String[] columns) {
				super();
				if (tableName == null || columns == null || columns.length == 0) {
					throw new IllegalArgumentException("Cannot init TableInfo with tableName: " + tableName + ", cols: " + Arrays.toString(columns));
				}
				this.tableName = tableName;
				this.columns = columns;
			}
			public String tableName = "";
			public String[] columns = new String[0];
		}

		/**
		 * Reads typed values from the cursor's current row by column name; it never moves the
		 * cursor.
		 */
		public static class CursorReader {

			protected CursorReader() {
			}
			
			public CursorReader(Cursor c) {
				if (c == null) {
					throw new IllegalArgumentException("Please init ColResolver with valid cursor: " + c);
				} else {
					cursor = c;
				}
			}
			
			/**
			 * Returns defaultV when the column is absent from the result or its value is SQL NULL.
			 * Otherwise the getter is chosen from defaultV's Java type, not the column's declared
			 * type: a default of 0L reads getLong, and a default of false reads getShort and maps
			 * non-zero to true.
			 */
			public static <F_TYPE> F_TYPE readColumn(String column, F_TYPE defaultV, Cursor rst) {
				final int index = rst.getColumnIndex(column);
				if (index < 0) {
					return defaultV;
				}
				if (rst.isNull(index)) {
					return defaultV;
				} else {
					Object tmp = null;
					// A null defaultV makes columnType throw IllegalArgumentException once a
					// non-null value is present.
					String type = columnType(column, defaultV);
					switch (type) {
					case "REAL":
						// A Float default reads a Float, as callers expecting one cast it.
						tmp = defaultV instanceof Float ? (Object) rst.getFloat(index) : rst.getDouble(index);
						break;
					case "TEXT":
						tmp = rst.getString(index);
						break;
					case "BLOB":
						tmp = rst.getBlob(index);
						break;
					case "INTEGER":// Assure that the Boolean type == ( ? 1 : 0 );
						if (defaultV instanceof Integer) {
							tmp = rst.getInt(index);
						} else if (defaultV instanceof Long) {
							tmp = rst.getLong(index);
						} else if (defaultV instanceof Short) {
							tmp = rst.getShort(index);
						} else if (defaultV instanceof Byte) {
							// Read through getShort and narrowed, so a stored 200 comes back as
							// -56.
							tmp = (byte) rst.getShort(index);
							// Assure that the Boolean type == ( != 0 ? true : false );
						} else if (defaultV instanceof Boolean) {
							tmp = rst.getShort(index) == 0 ? false : true;
						}
						break;

					default:
						break;
					}
					if (tmp != null) {
						// A wrapper default is filled in place and returned, so the caller's
						// wrapper object changes.
						if (defaultV instanceof ValueWrapper) {
							((ValueWrapper<Object, F_TYPE>) defaultV).setValue(tmp);
							return defaultV;
						} else {
							return (F_TYPE) tmp;
						}
					} else {
						return defaultV;
					}
				}
			}

			/**
			 * Forwards to the private EntityMapper.columnType, which this nested class can reach.
			 */
			protected static String columnType(String key, Object var) {
				return EntityMapper.columnType(key, var);
			}

			protected Cursor cursor;
			
			public <F_TYPE> F_TYPE getValue(String column, F_TYPE defaultV) {
				return readColumn(column, defaultV, cursor);
			}
			
			/**
			 * False for the protected no-argument form, which leaves the cursor null.
			 */
			public boolean hasColumn(String columnName) {
				if (cursor == null || cursor.getColumnIndex(columnName) < 0) {
					return false;
				} else {
					return true;
				}
			}

			@Override
			public String toString() {
				return "{ cursor: " + cursor + " }";
			}

		}

		/**
		 * Normalizes a bind value to String, byte[], Double or Long. Byte, Short and Integer keep
		 * their sign, as inserts bind them, so Integer -1 and Byte -1 both become -1;
		 * Boolean becomes 1 or 0, Float becomes Double, and wrappers are unwrapped recursively.
		 * Null and other types throw.
		 */
		private static Object toColumnValue(Object v) {
			if (v instanceof String || v instanceof byte[] || v instanceof Double || v instanceof Long) {
				return v;
			} else if (v instanceof Byte) {
				return ((Byte) v).longValue();
			} else if (v instanceof Short) {
				return ((Short) v).longValue();
			} else if (v instanceof Integer) {
				return ((Integer) v).longValue();
			} else if (v instanceof Boolean) {
				return ((Boolean) v).booleanValue() ? 1L : 0l;
			} else if (v instanceof Float) {
				return ((Float) v).doubleValue();
			} else if (v instanceof ValueWrapper) {
				return toColumnValue(((ValueWrapper<?, ?>) v).getValue());
			} else {
				throw new IllegalArgumentException("Cannot parseColVal for { object: " + v + " }");
			}
		}

		/**
		 * Maps a value's Java type to the SQLite type name used both for column definitions and
		 * for cursor reads; a null or unknown value throws.
		 */
		private static String columnType(String key, Object var) {
			if (var instanceof Byte || var instanceof Short || var instanceof Integer || var instanceof Long
					|| var instanceof Boolean) {
				return "INTEGER";
			} else if (var instanceof Float || var instanceof Double) {
				return "REAL";
			} else if (var instanceof ValueWrapper) {
				return columnType(key, ((ValueWrapper<?, ?>) var).getValue());
			} else if (var instanceof String) {
				return "TEXT";
			} else if (var instanceof byte[]) {
				return "BLOB";
			} else {
				throw new IllegalArgumentException("Cannot parseColType for { key: " + key + ", object: " + var + " }");
			}
		}

		private TableInfo tableInfo;

		/**
		 * Builds the TableInfo on first use and keeps it for this mapper's lifetime, which under
		 * Model.findAll lasts until the mapper is collected.
		 */
		TableInfo getCachedInfo() {
			TableInfo info = tableInfo;
			if (info == null) {
				info = this.buildTableInfo();
				tableInfo = info;
			}
			return info;
		}

		public abstract TYPE read(CursorReader reader);

		/**
		 * Write all columns and keys to <b>info</b>.
		 * @param info
		 */
		public void write(ColumnBuilder info) {
			// Both key flags are true; inserts and CREATE TABLE use this full form.
			write(info, true, true);
		}

		/**
		 * Write columns to <b>info</b>.
		 * @param info
		 * @param writeNumericKey
		 * @param writeStringKey
		 */
		public abstract void write(ColumnBuilder info, boolean writeNumericKey, boolean writeStringKey);

		public abstract TableInfo buildTableInfo();

		/**
		 * Returns the singleton by default; relations use whatever this returns, while Model.save
		 * always uses the singleton.
		 */
		public OrmManager getManager() {
			return getInstance();
		}

		public void writeNoKeys(ColumnBuilder condition) {
			// Both flags are false; every manager query puts this output in front of its
			// condition, so the template's non-key values always filter rows.
			write(condition, false, false);
		}
	}

	/**
	 * Returns a WHERE clause with a leading space, or the extra text, or an empty string. With
	 * condition a,b: extra c > 3 gives WHERE a=? AND b=? AND c > 3, and ORDER BY x gives WHERE a=?
	 * AND b=? ORDER BY x. With no condition: c > 3 gives WHERE c > 3, and LIMIT 1 is returned as
	 * is.
	 */
	private String buildWhereClause(ColumnBuilder condition, String sqlClauseExtra) {
		boolean hasExtra = false;
		if (sqlClauseExtra != null && sqlClauseExtra.length() > 0) {
			hasExtra = true;
		}

		// An extra clause with a comparison is joined as a further condition.
		boolean hasComparison = false;
		if (hasExtra) {
			// Any <, > or = anywhere in the text counts as a comparison, so a clause without one,
			// such as ORDER BY x, is appended without AND.
			hasComparison = sqlClauseExtra.matches(".*[><=].*");
		}
		sqlClauseExtra = condition != null && condition.isEmpty() == false
				? ((" WHERE ")
						+ condition.toWhereClause()
						+ (hasExtra
								? ((hasComparison ? " AND " : " ")
										+ sqlClauseExtra)
								: ""))
				: (hasExtra == false ? "" : (hasComparison ? (" WHERE " + sqlClauseExtra) : sqlClauseExtra));
		return sqlClauseExtra;
	}

	/**
	 * Counts rows matching the template's non-key values plus condition, or the distinct values of
	 * one column; returns -1 only when the mapper is null.
	 */
	public int countRows(Model template, ColumnBuilder condition, String sqlClauseExtra, String columnNameToDistinct) {
		EntityMapper<Model> mapper = toMapper(template);
		if (mapper == null) {
			return -1;
		} else {
			ColumnBuilder fullCondition = new ColumnBuilder();
			mapper.writeNoKeys(fullCondition);
			fullCondition.append(condition);
			int totalCount = 0;
			// An AtomicInteger carries the result out of the anonymous processor, which cannot
			// assign a local variable.
			AtomicInteger counter = new AtomicInteger(totalCount);
			String columnClause = columnNameToDistinct != null ? "DISTINCT `" + columnNameToDistinct + "`" : "*";
			String sql = "SELECT COUNT(" + columnClause + ") FROM `" + mapper.getCachedInfo().tableName + "`"
					+ buildWhereClause(fullCondition, sqlClauseExtra);
			helper.rawQuery(sql, fullCondition.getArgs().toArray(), new CursorProcessor() {

				@Override
				public void process(Cursor rst) {
					// An empty cursor counts as 0.
					counter.set(rst.moveToNext() ? rst.getInt(0) : 0);
				}
			});
			return counter.get();
		}
	}

	/**
	 * Throws for a null template instead of returning null, so the callers' null checks only catch
	 * a mapper that findAll itself returned as null.
	 */
	private <TYPE extends Model> EntityMapper<TYPE> toMapper(TYPE template) {
		if (template == null) {
			throw new IllegalArgumentException("Null PortableORM will not change to database!");
		} else {
			return template.findAll();
		}
	}

	public int countRows(Model template, String columnNameToDistinct) {
		return countRows(template, null, null, columnNameToDistinct);
	}

	/**
	 * Returns the first row matching the condition, or null.
	 */
	public <TYPE extends Model> TYPE findFirst(TYPE template, ColumnBuilder sqlClauseExtra) {
		// Fetches every matching row and keeps the first; no LIMIT is added.
		List<TYPE> ret = queryList(template, sqlClauseExtra, false);
		return ret.size() > 0 ? ret.get(0) : null;
	}

	/**
	 * Selects columnName from the template's table and maps each row; a missing column yields an empty list.
	 */
	public <TYPE extends Model, V_TYPE> List<V_TYPE> queryMapped(TYPE template, ColumnBuilder sqlClauseExtra, String columnName, RowMapper<V_TYPE> mapper, boolean onlyOne) {
		EntityMapper<TYPE> info = toMapper(template);
		
		// A null or empty column name returns an empty list without querying.
		if (info == null || columnName == null || columnName.length() == 0) {
			return new ArrayList<>();
		} else {
			String tableName = info.getCachedInfo().tableName;

			ColumnBuilder condition = new ColumnBuilder();
			info.writeNoKeys(condition);
			condition.append(sqlClauseExtra);
			
			// columnName is placed unquoted, while the table name is quoted with backticks.
			String sql = "SELECT " + columnName + " FROM `" + tableName + "`" + buildWhereClause(condition, null);
			
			final List<V_TYPE> retHolder = new ArrayList<>();
			try {
				helper.rawQuery(sql, condition.args.toArray(), new CursorProcessor() {

					@Override
					public void process(Cursor rst) {
						while (rst.moveToNext()) {
							CursorReader r = new CursorReader(rst);
							V_TYPE mapped = mapper.map(r);
							if (mapped != null) {
								retHolder.add(mapped);
							}
							// With onlyOne the loop stops after the first row, even when the
							// mapper returned null for it.
							if (onlyOne) {
								break;
							}
						}
						if (onlyOne) {
							rst.moveToNext();
						}
					}
				});
			} catch (SQLException e) {
				// A no-such-column error is swallowed silently and other SQLExceptions are
				// printed; either way the rows gathered so far are returned, usually none.
				if (!(e.getMessage() != null && e.getMessage().indexOf("no such column") > 0)) {
					e.printStackTrace();
				}
			}
			
			return retHolder;
		}
	}

	public <TYPE extends Model> List<TYPE> queryInto(TYPE template, ColumnBuilder condtion, String sqlClauseExtra, List<TYPE> result, boolean distinct) {
		// A null result list returns null without querying; otherwise rows are appended to the
		// given list, which is also returned.
		if (result == null) {
			return null;
		} else {
			EntityMapper<TYPE> info = toMapper(template);
			if (info == null) {
				return result;
			}
			String tableName = info.getCachedInfo().tableName;

			ColumnBuilder condition = new ColumnBuilder();
			info.writeNoKeys(condition);
			condition.append(condtion);

			String sql = "SELECT" + (distinct ? " DISTINCT" : " ") + " * FROM `" + tableName + "`"
					+ buildWhereClause(condition, sqlClauseExtra);
			helper.rawQuery(sql, condition.args.toArray(), new CursorProcessor() {

				@Override
				public void process(Cursor rst) {
					// A cursor with no columns adds nothing.
					if (rst.getColumnCount() >= 1) {
						while (rst.moveToNext()) {
							CursorReader r = new CursorReader(rst);
							// Each row becomes a new object through the mapper's read, not a copy
							// of the template.
							TYPE ret = info.read(r);
							result.add(ret);
						}
					}
				}
			});
			return result;
		}
	}

	public <TYPE extends Model> List<TYPE> queryList(TYPE template, ColumnBuilder condition, String sqlClauseExtra, boolean distinct) {
		return queryInto(template, condition, sqlClauseExtra, new ArrayList<TYPE>(), distinct);
	}

	/**
	 * Same as the other queryList, with no extra clause.
	 */
	public <TYPE extends Model> List<TYPE> queryList(TYPE template, ColumnBuilder condition, boolean distinct) {
		return queryInto(template, condition, null, new ArrayList<TYPE>(), distinct);
	}

	/**
	 * Selects the given columns (all if empty) and maps each row into result.
	 *
	 * @param template
	 * @param columnNames
	 * @param cond
	 * @param sqlClauseExtra
	 * @param mapper
	 * @param result
	 * @param distinct
	 * @return
	 * @param <TYPE>
	 * @param <PART_TYPE>
	 */
	public <TYPE extends Model, PART_TYPE> List<PART_TYPE> queryColumns(TYPE template, String[] columnNames, ColumnBuilder cond, String sqlClauseExtra, RowMapper<PART_TYPE> mapper,
			final List<PART_TYPE> result, boolean distinct) {

		// A null result or mapper returns null without querying.
		if (result == null || mapper == null) {
			return null;
		} else {
			EntityMapper<TYPE> info = toMapper(template);
			if (info == null) {
				return result;
			}
			String tableName = info.getCachedInfo().tableName;

			ColumnBuilder condition = new ColumnBuilder();
			info.writeNoKeys(condition);
			condition.append(cond);

			// Arrays.toString of a and b is [a, b], and removing the brackets gives a, b; an empty
			// array gives *.
			String columns = columnNames.length > 0 ? Arrays.toString(columnNames) : "[*]";
			final String sql = "SELECT" + (distinct ? " DISTINCT " : " ")
					+ columns.substring(1, columns.length() - 1)
					+ " FROM `" + tableName + "`" + buildWhereClause(condition, sqlClauseExtra);

			List<Object> objParams = new ArrayList<>();
			objParams.addAll(condition.args);
			helper.rawQuery(sql, objParams.toArray(), new CursorProcessor() {

				@Override
				public void process(Cursor rst) {
					if (rst.getColumnCount() >= 1) {
						while (rst.moveToNext()) {
							PART_TYPE map = mapper.map(new CursorReader(rst));
							result.add(map);
						}
					}
				}
			});
			return result;
		}
	}

	/**
	 * Runs one INSERT per non-null model, reusing the columns builder, which is cleared for each
	 * row and gives that row's own column list and placeholders; counter counts the rows that
	 * failed, and each row's failure is caught so the rest of the part still runs.
	 */
	public void executeBatchPart(List list, AtomicInteger counter, ColumnBuilder columns, StringBuilder sqlPrefix, String sqlSuffix, String tableName) {
		for (Model part : (List<Model>) list) {
			if (part == null) {
				continue;
			}
			try {
				columns.clear();
				part.findAll().write(columns);
				// A duplicated key fails only this row; the rest of the part still runs.
				helper.execute(sqlPrefix.toString() + columns.keys + ") VALUES (" + columns.placeholders() + sqlSuffix, columns.args.toArray());
			} catch (Throwable e) {
				counter.incrementAndGet();
			}
		}
	}

	/**
	 * Returns false with no SQL when newValues is null or empty. The WHERE clause always holds the
	 * template's non-key values plus condition, and these must not both be empty.
	 */
	public <TYPE extends Model> boolean updateRows(TYPE template, ColumnBuilder condition, ColumnBuilder newValues) {
		EntityMapper<TYPE> mapper = toMapper(template);
		if (mapper == null) {
			return false;
		}
		if (newValues != null && !newValues.isEmpty()) {
			String tableName = mapper.getCachedInfo().tableName;
			ColumnBuilder where = new ColumnBuilder();
			mapper.writeNoKeys(where);
			where.append(condition);
			String sql = "UPDATE `" + tableName + "` SET " + newValues.toSetClause() + " WHERE " + where.toWhereClause();
			// SET values are bound first and WHERE values after them, matching placeholder order;
			// this appends to the caller's newValues, so reusing that builder repeats the WHERE
			// values.
			newValues.args.addAll(where.args);
			helper.execute(sql, newValues.args.toArray());
			return true;
		}
		return false;
	}

	/**
	 * Creates the table, or adds the model's missing columns to an existing one.
	 *
	 * @param tableName
	 * @param value
	 * @param <TYPE>
	 * @return
	 */
	public <TYPE extends Model> boolean createOrAlterTable(String tableName, TYPE value) {
		// The table name comes from the mapper's cached TableInfo; returns false only when the
		// mapper is null, otherwise true on both paths.
		EntityMapper<TYPE> mapper = toMapper(value);
		if (mapper == null) {
			return false;
		} else {
			String tableName_ = mapper.getCachedInfo().tableName;
			ColumnBuilder condition = new ColumnBuilder();
			mapper.write(condition);

			if (tableExists(tableName_)) {
				helper.rawQuery("PRAGMA TABLE_INFO('" + tableName_ + "')", new Object[] {}, new CursorProcessor() {

					@Override
					public void process(Cursor cursor) {
						HashMap<String, String> map = new HashMap<>();
						while (cursor.moveToNext()) {
							map.put(cursor.getString(cursor.getColumnIndex("name"))
										, cursor.getString(cursor.getColumnIndex("type")));
						}

						String[] keys = condition.getKeys();
						List<Object> objs = condition.getArgs();
						for (int i = 0; i < keys.length; i++) {
							String key = keys[i];
							if (!map.containsKey(key)) {
								ColumnBuilder fullCols = new ColumnBuilder();
								fullCols.put(key, objs.get(i));
								String sql = "ALTER TABLE `"
										+ tableName_ + "` ADD " + fullCols.toColumnDefs(null);
								helper.execute(sql, new Object[] {});
							}
						}
					}
				});
			} else {
				// The TableInfo columns become the PRIMARY KEY, for example CREATE TABLE IF NOT
				// EXISTS `t`(id INTEGER,name TEXT, PRIMARY KEY(id)).
				String sql = "CREATE TABLE IF NOT EXISTS `" + tableName_ + "`(" + condition.toColumnDefs(mapper.getCachedInfo().columns)
						+ ")";
				helper.execute(sql, new Object[] {});
			}
			return true;
		}
	}

	boolean tableExists(String tableName) {
		// Looks the name up in sqlite_master with bound parameters; a null name gives false
		// without a query.
		if (tableName != null) {
			final AtomicBoolean ret = new AtomicBoolean(false);
			helper.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] { "table", tableName }, new CursorProcessor() {

				@Override
				public void process(Cursor rst) {
					ret.set(rst.moveToNext() && rst.getInt(0) > 0);
				}
			});
			return ret.get();
		} else {
			return false;
		}
	}

	public <TYPE extends Model> boolean deleteRows(String tableName, TYPE template, ColumnBuilder varBuilder) {
		return deleteRows(tableName, template, varBuilder, null);
	}

	/**
	 * A null or empty builder leaves only the template's non-key values as the condition; if those
	 * are empty too and no extra clause is given, the DELETE has no WHERE and empties the table.
	 */
	public <TYPE extends Model> boolean deleteRows(String tableName, TYPE template, ColumnBuilder varBuidler, String sqlClauseExtra) {
		EntityMapper<TYPE> mapper = toMapper(template);
		if (mapper == null) {
			return false;
		} else {
			ColumnBuilder condition = new ColumnBuilder();
			mapper.writeNoKeys(condition);
			condition.append(varBuidler);
			String sql = "DELETE FROM `" + tableName + "`" + buildWhereClause(condition, sqlClauseExtra);
			helper.execute(sql, condition.args.toArray());
			return true;
		}
	}

	/**
	 * Inserts one row built from the template and the extra columns.
	 * @param tableName
	 * @param template
	 * @param varBuilder
	 * @param mode true to replace an existing row
	 * @param <TYPE>
	 * @return
	 */
	public <TYPE extends Model> boolean insertRow(String tableName, TYPE template, ColumnBuilder varBuilder, boolean mode) {
		// The column list is the full write plus varBuilder, in that order, with one placeholder
		// per value; mode true uses INSERT OR REPLACE, which replaces a row with the same primary
		// key.
		EntityMapper<TYPE> mapper = toMapper(template);
		if (mapper == null) {
			return false;
		} else {
			ColumnBuilder condition = new ColumnBuilder();
			mapper.write(condition);
			condition.append(varBuilder);
			String sqlClause = mode ? "INSERT OR REPLACE INTO `" : "INSERT INTO `";
			sqlClause += (tableName + "` (" + condition.keys + ") VALUES (" + condition.placeholders() + ")");
			helper.execute(sqlClause, condition.args.toArray());
			return true;
		}
	}

	public <TYPE extends Model> boolean insertOrReplace(String tableName, TYPE template, ColumnBuilder varBuilder) {
		return insertRow(tableName, template, varBuilder, true);
	}
	
	/**
	 * Inserts the rows in parts of at most 1000, each part in its own transaction.
	 * @param tableName
	 * @param rst
	 * @param replace
	 * @param <TYPE>
	 * @return false when a row could not be written
	 */
	public <TYPE extends Model> boolean insertBatch(String tableName, List<TYPE> rst, boolean replace) {
		// A null or empty list throws.
		if (rst == null || rst.size() == 0) {
			throw new IllegalArgumentException("Null PortableORM list will not change to database!");
		} else {
			int offset = 0;
			// Each row writes its own column list, so a row whose null fields are left out keeps its
			// values in their columns.
			EntityMapper<TYPE> mapper = toMapper(rst.get(0));
			if (mapper == null) {
				return false;
			} else {
				long start = System.currentTimeMillis();
				AtomicInteger counter = new AtomicInteger(0);
				while (true) {
					// Example: 2500 rows run as parts of 1000, 1000 and 500, each through
					// runInTransaction with keepGoingIfThrow, so a failure ends only its own part,
					// keeps that part's earlier statements and moves on to the next part.
					int length = rst.size() - offset;
					if (length == 0) {
						long elapsed = System.currentTimeMillis() - start;
						String msg = "Batch insert (" + rst.size() + ") in time: " + elapsed;
						return counter.get() == 0;
					}
					if (length < 0) {
						throw new RuntimeException("should never <= 0...");
					} else if (length > 1000) {
						length = 1000;
					}
					int end = offset + length;
					List<TYPE> currentPart = rst.subList(offset, end);
					// Each statement inserts a single row: the prefix, the row's columns, one
					// parenthesized group of placeholders and the suffix.
					StringBuilder sqlPrefix = new StringBuilder(
							(replace ? "INSERT OR REPLACE INTO `" : "INSERT INTO `")
									+ tableName + "` (");
					// columns2 starts empty; each row's columns are written into it in turn.
					ColumnBuilder columns2 = new ColumnBuilder();
					String sqlSuffix = ")";
					
					helper.runInTransaction(new BatchPartTask(this, currentPart, counter, columns2, sqlPrefix, sqlSuffix, tableName), true);
					offset = end;
				}
			}
		}
	}

	public OrmManager(String name) {
		// The database is opened here, so a missing context or storage directory fails
		// construction.
		helper = new SqliteHelper(name);
	}

	SqliteHelper helper = null;
	
	/**
	 * Created lazily by getInstance with the database name com.ws.
	 */
	static OrmManager instance;
	/**
	 * Must be set before the first database open, since SqliteHelper.open reads it.
	 */
	public static Context context;

	/**
	 * Checks, locks and checks again; the second check under the lock ensures at most one manager
	 * is created.
	 */
	static OrmManager getInstance() {
		if (instance == null) {
			synchronized(OrmManager.class) {
				if (instance == null) {
					instance = new OrmManager("com.ws");
				}
			}
		}
		return instance;
	}
}
