/*
 * Keeps CacheItem entries in a ConcurrentHashMap keyed by uri string. Readers go through getItem,
 * never add entries, and fall back to CacheItem.empty() for unknown keys. Setters go through
 * item(), which stores an empty item under a key on first use. setStatus is the only setter that
 * notifies statusListener. save and load move the entries through Java object streams as a
 * HashMap, and mergeFrom folds another map into this one, deleting duplicate downloaded files.
 */
package com.renrilin.phamquynhanhofflinemusic;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by uri. Its file in the app's private files is written by
 * AudioCacheSaver and AudioCacheUpdater and read by AudioCacheLoader.
 */
public class AudioCacheMap {

	/**
	 * mergeFrom calls this for each file it tries to delete. The filename parameter receives the
	 * entry's key, path is the file it tried to remove, and success is File.delete()'s result.
	 */
	public interface RemovalListener {
		void onRemoval(String filename, String path, boolean success);
	}

	/**
	 * Shared map that starts with no entries and no removal listener.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Null by default. While it is null, setStatus still stores the status but tells no one.
	 */
	public AudioCacheCallback.StatusListener statusListener;

	/**
	 * Only mergeFrom uses it. Maps built by load start with it null.
	 */
	public RemovalListener removalListener;

	/**
	 * ConcurrentHashMap rejects null keys and values, so a null key makes get, put and containsKey
	 * throw NullPointerException.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(RemovalListener removalListener) {
		this.removalListener = removalListener;
	}

	/**
	 * Get-or-create used by every setter. For an unknown key it stores the item from
	 * CacheItem.empty() and returns it, so after setProgress(key, 0), contains(key) is true.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * True only for keys that a setter, mergeFrom or load has stored. The getters never add keys.
	 */
	public boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * A uri the map does not hold gets the empty item.
	 */
	public CacheItem getItem(String key) {
		// Nothing is stored for an unknown key, so contains stays false afterwards.
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Reads through getItem, so an unknown key yields the empty item's value and adds no entry.
	 * getPath and getStatus behave the same way.
	 */
	public boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	public String getPath(String key) {
		return getItem(key).path;
	}

	public CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	public void setPath(String key, String path) {
		item(key).path = path;
	}

	public void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	public void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public void setStatus(String key, CacheItem.CacheStatus status) {
		// The status is stored before the listener is called, so a listener that reads
		// getStatus(key) sees the new value.
		item(key).status = status;
		if (statusListener != null) statusListener.updateStatus(key, status);
	}

	/**
	 * The device's music folder, where downloads go.
	 */
	public String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
	}

	public String createPath(String uri) {
		// Joins getDirectory() with the uri's last path segment. For example, a uri whose path is
		// /albums/song.mp3 gives song.mp3 inside the music folder, so two uris ending in the same
		// segment get the same path. A uri without a path segment yields null, which File rejects
		// with NullPointerException.
		return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getPath();
	}

	/**
	 * Adds the other map's entries. Where only the other map holds a downloaded copy, its entry is
	 * taken. Where both hold one at different paths, this map keeps its own and the other file is
	 * deleted, and the removal listener is told.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// Worked cases for a key present in both maps. If theirs is downloaded and mine is not,
		// theirs replaces mine. If both are downloaded, at /a and /b, mine stays and /b is
		// deleted. If both are downloaded at the same path, nothing changes. If theirs is not
		// downloaded, mine stays. Keys found only in other are added as the same CacheItem
		// objects, and other itself is never modified.
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String key = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem mine = items.get(key);
			if (mine == null || (theirs.downloaded && !mine.downloaded)) {
				items.put(key, theirs);
			} else if (theirs.downloaded && !mine.path.equals(theirs.path)) {
				// The listener is told even when delete fails, for example because the file is
				// already gone. success carries that result.
				boolean success = new File(theirs.path).delete();
				if (removalListener != null) removalListener.onRemoval(key, theirs.path, success);
			}
		}
	}

	public void save(Context context, String filename) throws IOException {
		// MODE_PRIVATE without append replaces any earlier content of the file. try-with-resources
		// closes the stream even when writing fails.
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			// A HashMap copy of the entries is written, which is what load casts back to a Map.
			// Every CacheItem must be Serializable, or writeObject throws
			// NotSerializableException, which is an IOException. The listeners are not saved.
			out.writeObject(new HashMap<String, CacheItem>(items));
		}
	}

	/**
	 * A missing file throws FileNotFoundException.
	 */
	@SuppressWarnings("unchecked")
	public static AudioCacheMap load(Context context, String filename) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(
				context.openFileInput(filename)))) {
			// The new map has no listeners. Callers must attach any they need.
			AudioCacheMap map = new AudioCacheMap(null);
			// Only the cast to Map is checked here, not the key and value types inside it. A
			// stored null key or value makes putAll throw NullPointerException, which is not
			// converted.
			map.items.putAll((Map<String, CacheItem>) in.readObject());
			return map;
		} catch (ClassNotFoundException | ClassCastException e) {
			// Both cases become InvalidObjectException, which is an IOException, so
			// AudioCacheLoader broadcasts ERROR for them.
			throw new InvalidObjectException(filename + " is not a cache file");
		}
	}
}
