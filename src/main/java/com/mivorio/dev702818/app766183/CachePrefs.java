package com.mivorio.dev702818.app766183;

/**
 * The cache switches, both on.
 */
final class CachePrefs {
	private static final boolean CACHE_ENABLED = true;
	private static final boolean AUTO_QUEUE = true;

	private CachePrefs() {
	}

	/**
	 * Caching on: downloads are kept, and deletes are allowed.
	 */
	static boolean isCacheEnabled() {
		return CACHE_ENABLED;
	}

	/**
	 * Entries left QUEUED are queued again when a screen syncs with the cache.
	 */
	static boolean isAutoQueue() {
		return AUTO_QUEUE;
	}
}
