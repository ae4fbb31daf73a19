/*
 * Each bean class is mapped by reflection once and cached: its columns are its stored fields and
 * those of its superclasses, with the primary key column first, and every call to entity() issues
 * CREATE TABLE IF NOT EXISTS before the table is used. A row is written with REPLACE INTO, so a
 * bean whose key already has a row overwrites that row. A row is read back by building an object
 * through the constructor with the fewest parameters and then setting each field. Failures are
 * caught and logged: a query returns the rows read so far, and the other operations return -1.
 */
package com.litesuits.orm;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.litesuits.orm.db.DataBase;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the LiteOrm library: stores annotated beans in Android's SQLite, one table a class.
 * Instances of one database file share a connection, which the last close() closes.
 */
public class LiteOrm implements DataBase {
	private static final String TAG = "LiteOrm";
	private static final Map<String, Shared> OPEN = new HashMap<String, Shared>();
	private static final Map<Class<?>, Entity> ENTITIES = new HashMap<Class<?>, Entity>();

	private static class Shared {
		SQLiteDatabase db;
		int users;
	}

	/** A bean class's table: its columns, the primary key first. */
	private static class Entity {
		Class<?> type;
		String table;
		List<Field> fields = new ArrayList<Field>();
		List<String> columns = new ArrayList<String>();
		Field key;
	}

	private final String path;
	private Shared shared;

	private LiteOrm(Context context, String name) {
		path = context.getDatabasePath(name).getPath();
		synchronized (OPEN) {
			shared = OPEN.get(path);
			if (shared == null || !shared.db.isOpen()) {
				shared = new Shared();
				shared.db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
				OPEN.put(path, shared);
			}
			shared.users++;
		}
	}

	public static DataBase newInstance(Context context, String name) {
		return new LiteOrm(context, name);
	}

	@Override
	public void close() {
		synchronized (OPEN) {
			if (shared != null && --shared.users == 0) {
				shared.db.close();
				OPEN.remove(path);
			}
			shared = null;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> ArrayList<T> queryAll(Class<T> claxx) {
		return query(new QueryBuilder(claxx));
	}

	@Override
	public ArrayList query(QueryBuilder qb) {
		ArrayList<Object> list = new ArrayList<Object>();
		Cursor c = null;
		try {
			Entity ent = entity(qb.getQueryClass());
			String sql = "SELECT * FROM " + quote(ent.table);
			String[] args = null;
			if (qb.getWhere() != null) {
				sql += " WHERE " + qb.getWhere();
				Object[] values = qb.getWhereArgs();
				args = new String[values.length];
				for (int i = 0; i < args.length; i++) {
					args[i] = String.valueOf(values[i]);
				}
			}
			if (qb.getOrderBy() != null) {
				sql += " ORDER BY " + qb.getOrderBy();
			}
			c = db().rawQuery(sql, args);
			while (c.moveToNext()) {
				list.add(read(ent, c));
			}
		} catch (Exception e) {
			Log.e(TAG, "query failed", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public long save(Object entity) {
		try {
			return insert(entity);
		} catch (Exception e) {
			Log.e(TAG, "save failed", e);
			return -1;
		}
	}

	@Override
	public int save(Collection<?> collection) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			for (Object o : collection) {
				insert(o);
			}
			db.setTransactionSuccessful();
			return collection.size();
		} catch (Exception e) {
			Log.e(TAG, "save failed", e);
			return -1;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public int delete(Collection<?> collection) {
		int count = 0;
		try {
			for (Object o : collection) {
				Entity ent = entity(o.getClass());
				count += db().delete(quote(ent.table), quote(ent.columns.get(0)) + "=?",
						new String[] { String.valueOf(ent.key.get(o)) });
			}
		} catch (Exception e) {
			Log.e(TAG, "delete failed", e);
			return -1;
		}
		return count;
	}

	@Override
	public int deleteAll(Class<?> claxx) {
		try {
			return db().delete(quote(entity(claxx).table), null, null);
		} catch (Exception e) {
			Log.e(TAG, "deleteAll failed", e);
			return -1;
		}
	}

	private SQLiteDatabase db() {
		return shared.db;
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}

	/** The class's mapping; its table is created when it is missing. */
	private Entity entity(Class<?> claxx) {
		Entity ent;
		synchronized (ENTITIES) {
			ent = ENTITIES.get(claxx);
			if (ent == null) {
				ent = map(claxx);
				ENTITIES.put(claxx, ent);
			}
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(ent.table)).append(" (");
		for (int i = 0; i < ent.fields.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(quote(ent.columns.get(i))).append(' ').append(type(ent.fields.get(i)));
			if (i == 0) {
				sql.append(" PRIMARY KEY");
			}
		}
		db().execSQL(sql.append(')').toString());
		return ent;
	}

	/** Columns come from the class and its superclasses; fields that can't be stored are left out. */
	private static Entity map(Class<?> claxx) {
		Entity ent = new Entity();
		ent.type = claxx;
		Table table = claxx.getAnnotation(Table.class);
		ent.table = table != null ? table.value() : claxx.getName().replace('.', '_');
		for (Class<?> c = claxx; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				Column column = f.getAnnotation(Column.class);
				String name = column != null ? column.value() : f.getName();
				if (Modifier.isStatic(f.getModifiers()) || type(f) == null) {
					continue;
				}
				f.setAccessible(true);
				if (f.isAnnotationPresent(PrimaryKey.class)) {
					ent.key = f;
					ent.fields.add(0, f);
					ent.columns.add(0, name);
				} else {
					ent.fields.add(f);
					ent.columns.add(name);
				}
			}
		}
		return ent;
	}

	/** The SQLite type a field is stored as: booleans as the text "true"/"false", other objects serialized. */
	private static String type(Field f) {
		Class<?> t = f.getType();
		if (t == int.class || t == long.class) {
			return "INTEGER";
		} else if (t == double.class || t == float.class) {
			return "REAL";
		} else if (t == String.class || t == boolean.class) {
			return "TEXT";
		} else if (t.isInterface() || Serializable.class.isAssignableFrom(t)) {
			return "BLOB";
		}
		return null;
	}

	private long insert(Object o) throws Exception {
		Entity ent = entity(o.getClass());
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < ent.fields.size(); i++) {
			cols.append(i == 0 ? "" : ",").append(quote(ent.columns.get(i)));
			marks.append(i == 0 ? "?" : ",?");
		}
		SQLiteStatement st = db().compileStatement("REPLACE INTO " + quote(ent.table) + " (" + cols + ") VALUES ("
				+ marks + ")");
		try {
			for (int i = 0; i < ent.fields.size(); i++) {
				Field f = ent.fields.get(i);
				Object v = f.get(o);
				if (v instanceof Boolean) {
					v = v.toString();
				} else if (v != null && "BLOB".equals(type(f))) {
					v = serialize(v);
				}
				DatabaseUtils.bindObjectToProgram(st, i + 1, v);
			}
			return st.executeInsert();
		} finally {
			st.close();
		}
	}

	private static byte[] serialize(Object v) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(v);
		out.close();
		return bytes.toByteArray();
	}

	/** A bean from the cursor's row, made by its simplest constructor with default arguments. */
	private static Object read(Entity ent, Cursor c) throws Exception {
		Constructor<?> ctor = null;
		for (Constructor<?> k : ent.type.getDeclaredConstructors()) {
			if (ctor == null || k.getParameterTypes().length < ctor.getParameterTypes().length) {
				ctor = k;
			}
		}
		Class<?>[] params = ctor.getParameterTypes();
		Object[] args = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			args[i] = params[i].isPrimitive() ? Array.get(Array.newInstance(params[i], 1), 0) : null;
		}
		ctor.setAccessible(true);
		Object o = ctor.newInstance(args);
		for (int i = 0; i < ent.fields.size(); i++) {
			Field f = ent.fields.get(i);
			int index = c.getColumnIndex(ent.columns.get(i));
			if (c.isNull(index)) {
				if (!f.getType().isPrimitive()) {
					f.set(o, null);
				}
				continue;
			}
			Class<?> t = f.getType();
			if (t == int.class) {
				f.set(o, c.getInt(index));
			} else if (t == long.class) {
				f.set(o, c.getLong(index));
			} else if (t == double.class) {
				f.set(o, c.getDouble(index));
			} else if (t == float.class) {
				f.set(o, c.getFloat(index));
			} else if (t == boolean.class) {
				f.set(o, "true".equals(c.getString(index)));
			} else if (t == String.class) {
				f.set(o, c.getString(index));
			} else {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(index)));
				f.set(o, in.readObject());
				in.close();
			}
		}
		return o;
	}
}
