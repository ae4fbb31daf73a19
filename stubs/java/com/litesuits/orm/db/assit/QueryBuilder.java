package com.litesuits.orm.db.assit;

/**
 * Stand-in for LiteOrm's QueryBuilder: a bean class, a where clause with its values and an order.
 */
public class QueryBuilder {
	private Class<?> claxx;
	private String where;
	private Object[] whereArgs;
	private String orderBy;

	public QueryBuilder(Class<?> claxx) {
		this.claxx = claxx;
	}

	/** where names columns and holds a ? for each of whereArgs. */
	public QueryBuilder where(String where, Object[] whereArgs) {
		this.where = where;
		this.whereArgs = whereArgs;
		return this;
	}

	public QueryBuilder appendOrderAscBy(String column) {
		orderBy = column + " ASC";
		return this;
	}

	public Class<?> getQueryClass() {
		return claxx;
	}

	public String getWhere() {
		return where;
	}

	public Object[] getWhereArgs() {
		return whereArgs;
	}

	public String getOrderBy() {
		return orderBy;
	}
}
