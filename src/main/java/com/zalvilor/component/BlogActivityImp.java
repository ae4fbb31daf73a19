package com.zalvilor.component;

/**
 * What a BlogActivity screen supplies: the list adapter, the what of its article results and the
 * key its articles are cached under (null for none).
 */
public interface BlogActivityImp<T extends BlogAdapter> {

	public T getArticleAdapter();

	public int getArticleTaskId();

	public String getArticleSaveKey();
}
