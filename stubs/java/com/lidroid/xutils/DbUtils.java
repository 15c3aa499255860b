/* Stand-in for xUtils 2's DbUtils: keeps objects in Android's SQLite, one table per class. */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A table is named after its class and created when missing. Its columns are the class's
 * non-static, non-transient fields of simple types; the int field "_id" (or "id") is the
 * primary key, and 0 there means a new row, which gets the generated key.
 */
public class DbUtils {

	/**
	 * Only fields of these types become columns here. Others, such as boxed numbers or Date, are
	 * silently left out, while xUtils stores them through its column converters.
	 */
	private static final List<Class<?>> COLUMN_TYPES = Arrays.<Class<?>>asList(
			int.class, long.class, float.class, double.class, boolean.class, String.class);

	private final Context context;
	private final String dbName;

	private DbUtils(Context context, String dbName) {
		this.context = context;
		this.dbName = dbName;
	}

	public static DbUtils create(Context context, String dbName) {
		return new DbUtils(context, dbName);
	}

	/** Inserts the entity as a new row. */
	public void save(Object entity) throws DbException {
		store(entity, false);
	}

	/** Inserts the entity, or replaces the row with the same key. */
	public void saveOrUpdate(Object entity) throws DbException {
		store(entity, true);
	}

	public void dropTable(Class<?> entityType) throws DbException {
		SQLiteDatabase db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
		try {
			db.execSQL("DROP TABLE IF EXISTS " + tableName(entityType));
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			db.close();
		}
	}

	/** The first stored row of the class's table, or null when there is none. */
	public <T> T findFirst(Class<T> entityType) throws DbException {
		SQLiteDatabase db = open(entityType);
		try (Cursor cursor = db.query(tableName(entityType), null, null, null, null, null, null, "1")) {
			if (!cursor.moveToFirst()) {
				return null;
			}
			T entity = entityType.newInstance();
			for (Field field : columns(entityType)) {
				int i = cursor.getColumnIndexOrThrow(field.getName());
				Class<?> type = field.getType();
				if (type == int.class) {
					field.setInt(entity, cursor.getInt(i));
				} else if (type == long.class) {
					field.setLong(entity, cursor.getLong(i));
				} else if (type == float.class) {
					field.setFloat(entity, cursor.getFloat(i));
				} else if (type == double.class) {
					field.setDouble(entity, cursor.getDouble(i));
				} else if (type == boolean.class) {
					field.setBoolean(entity, cursor.getInt(i) != 0);
				} else {
					field.set(entity, cursor.getString(i));
				}
			}
			return entity;
		} catch (SQLException | ReflectiveOperationException e) {
			throw new DbException(e);
		} finally {
			db.close();
		}
	}

	private void store(Object entity, boolean replace) throws DbException {
		SQLiteDatabase db = open(entity.getClass());
		try {
			List<Field> columns = columns(entity.getClass());
			Field key = key(columns);
			boolean isNew = key != null && key.getInt(entity) == 0;
			ContentValues values = new ContentValues();
			for (Field field : columns) {
				if (field == key && isNew) {
					continue;
				}
				Object value = field.get(entity);
				if (value instanceof Boolean) {
					values.put(field.getName(), (Boolean) value);
				} else {
					// numbers go in as text; the column's type affinity stores them as numbers
					values.put(field.getName(), value == null ? null : value.toString());
				}
			}
			String table = tableName(entity.getClass());
			long rowId = replace ? db.replaceOrThrow(table, null, values) : db.insertOrThrow(table, null, values);
			if (isNew) {
				key.setInt(entity, (int) rowId);
			}
		} catch (SQLException | IllegalAccessException e) {
			throw new DbException(e);
		} finally {
			db.close();
		}
	}

	/** Opens the database with the class's table created when missing. */
	private SQLiteDatabase open(Class<?> entityType) throws DbException {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(entityType)).append(" (");
		List<Field> columns = columns(entityType);
		Field key = key(columns);
		String separator = "";
		for (Field field : columns) {
			Class<?> type = field.getType();
			sql.append(separator).append(field.getName()).append(field == key ? " INTEGER PRIMARY KEY AUTOINCREMENT"
					: type == String.class ? " TEXT" : type == float.class || type == double.class ? " REAL" : " INTEGER");
			separator = ", ";
		}
		SQLiteDatabase db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
		try {
			db.execSQL(sql.append(")").toString());
			return db;
		} catch (SQLException e) {
			db.close();
			throw new DbException(e);
		}
	}

	private static String tableName(Class<?> entityType) {
		return entityType.getName().replace('.', '_');
	}

	private static List<Field> columns(Class<?> entityType) {
		List<Field> columns = new ArrayList<>();
		// Only the class's own fields are taken, so inherited fields are not stored here. xUtils
		// also maps the fields of superclasses.
		for (Field field : entityType.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && COLUMN_TYPES.contains(field.getType())) {
				field.setAccessible(true);
				columns.add(field);
			}
		}
		return columns;
	}

	/** The int field "_id", or else "id", among the columns; null when there is neither. */
	private static Field key(List<Field> columns) {
		Field key = null;
		for (Field field : columns) {
			String name = field.getName();
			if (field.getType() == int.class && (name.equals("_id") || key == null && name.equals("id"))) {
				key = field;
			}
		}
		return key;
	}
}
