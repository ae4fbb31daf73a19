package com.litesuits.orm.db;

import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for LiteOrm's DataBase: the operations the app runs on an opened database.
 */
public interface DataBase {

	<T> ArrayList<T> queryAll(Class<T> claxx);

	/** Raw, so that callers may assign or cast it to the list type they expect. */
	ArrayList query(QueryBuilder qb);

	/** Inserts the bean, or replaces the row with the same primary key. */
	long save(Object entity);

	int save(Collection<?> collection);

	/** Deletes the rows with the primary keys of these beans. */
	int delete(Collection<?> collection);

	int deleteAll(Class<?> claxx);

	void close();
}
