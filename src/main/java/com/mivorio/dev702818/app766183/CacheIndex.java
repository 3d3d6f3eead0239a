/*
 * Declares the audio cache index, keyed by item uri: lookups return an entry's CacheItem, its
 * CacheState, whether it is cached, and its file path, name or cache directory, while setters
 * change its progress, state, path and flag, with one CacheListener registered through
 * setListener.
 */
package com.mivorio.dev702818.app766183;

/**
 * The audio cache index. Every "filename" is an item's uri.
 */
public interface CacheIndex {
	CacheItem getItem(String filename);

	boolean contains(String filename);

	boolean isCached(String filename);

	CacheItem.CacheState getStatus(String filename);

	String getFilePath(String filename);

	String getFileName(String filename);

	String createFilePath(String filename);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	void setProgress(String filename, int progress);

	void setProgress(String filename, int progress, CacheItem.CacheState status);

	void setStatus(String filename, CacheItem.CacheState status);

	void setPath(String filename, String path);

	void setFlag(String filename, boolean flag);
}
