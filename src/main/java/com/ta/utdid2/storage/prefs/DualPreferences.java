/*
 * Keeps one set of preferences in step between an app-private SharedPreferences copy and a file
 * copy under external storage. The constructor loads both copies, uses their stored timestamps to
 * decide which one overwrites the other, and may stamp both with a "t2" time. putString and remove
 * create editors on both copies as needed and only stage changes. commit() writes those changes,
 * stamps "t" unless useT2 is set, and opens the external copy if storage has become mounted since
 * construction. getString reads the app copy first and falls back to the external one.
 */
package com.ta.utdid2.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ta.utdid2.common.util.StringChecks;

import java.io.File;
import java.util.Map;

/**
 * Keeps a set of values both in the app's SharedPreferences and in a preferences file
 * on external storage, and synchronises the two copies using stored timestamps.
 */
public class DualPreferences
{
	/**
	 * Name used for both the SharedPreferences set and the external preferences file; dirName is
	 * the folder created under the external storage root.
	 */
	public String prefsName;
	public String dirName;
	public Context mContext;
	
	public boolean initFlag;

	public SharedPreferences appPrefs;
	public FilePreferences externalPrefs;
	
	public SharedPreferences.Editor appEditor;
	public FilePreferences.Editor externalEditor;
	
	/**
	 * Both flags are set once in the constructor: a mounted state makes both true, a read-only
	 * mount makes only externalReadable true, and any other state makes both false.
	 */
	public boolean externalReadable;
	public boolean externalWritable;
	
	public PreferencesDirectory externalStore;
	
	/**
	 * Makes synchronisation use the "t2" stamps instead of "t", and stops commit() from writing
	 * "t".
	 */
	public boolean useT2;

	public DualPreferences(Context context, String dirName, String prefsName, boolean initFlag, boolean useT2)
	{
		this.prefsName = "";
		this.dirName = "";
		
		this.initFlag = false;

		this.appPrefs = null;
		this.externalPrefs = null;
		
		this.appEditor = null;
		this.externalEditor = null;

		this.externalReadable = false;
		this.externalWritable = false;
		
		this.mContext = null;
		
		this.externalStore = null;
		
		this.useT2 = false;
		
		this.initFlag = initFlag;
		this.useT2 = useT2;
		this.prefsName = prefsName;
		this.dirName = dirName;
		this.mContext = context;

		// ts1 belongs to the app copy and ts2 to the external copy; each stays 0 when its copy is
		// missing.
		long ts1 = 0;
		long ts2 = 0;
		
		if (context != null)
		{
			appPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			ts1 = appPrefs.getLong("t", 0);
		}
		String state = null;
		try {
			state = Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (!StringChecks.isEmpty(state))
		{
			if (state.equals(Environment.MEDIA_MOUNTED))
			{
				externalWritable = true;
				externalReadable = true;
			}
			else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
			{
				externalWritable = false;
				externalReadable = true;
			}
			else
			{
				externalWritable = false;
				externalReadable = false;
			}
		}
		else
		{
			externalWritable = false;
			externalReadable = false;
		}
		
		// The external copy is opened only when storage is usable, a context exists and dirName is
		// non-empty, so appPrefs is never null inside this block.
		if ((externalReadable || externalWritable) && context != null && !StringChecks.isEmpty(dirName))
		{
			externalStore = openExternalStore(dirName);
			if (externalStore != null)
			{
				try
				{
					externalPrefs = externalStore.getPreferences(prefsName, Context.MODE_PRIVATE);
					ts2 = externalPrefs.getLong("t", 0);
					// Without "t2" the copy with the newer "t" timestamp wins; otherwise "t2" decides
					if (!useT2)
					{
						// Ties also go to the app copy; after each copy the target is reloaded so
						// the field reflects the written data.
						if (ts1 > ts2)
						{
							copyAppToExternal(appPrefs, externalPrefs);
							externalPrefs = externalStore.getPreferences(prefsName, Context.MODE_PRIVATE);
						}
						else if (ts1 < ts2)
						{
							copyExternalToApp(externalPrefs, appPrefs);
							appPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
						}
						else if (ts1 == ts2)
						{
							copyAppToExternal(appPrefs, externalPrefs);
							externalPrefs = externalStore.getPreferences(prefsName, Context.MODE_PRIVATE);
						}
					}
					else
					{
						// ts1 and ts2 are overwritten with the "t2" stamps, so the check after
						// this block compares "t2" rather than "t".
						ts1 = appPrefs.getLong("t2", 0);
						ts2 = externalPrefs.getLong("t2", 0);
						// Here the older non-zero stamp wins: for example app t2=100 and external
						// t2=200 copies the app copy over the external one. A zero stamp means
						// that copy was never stamped, so the other copy is written over it.
						if ((ts1 < ts2) && ts1 > 0)
						{
							copyAppToExternal(appPrefs, externalPrefs);
							externalPrefs = externalStore.getPreferences(prefsName, Context.MODE_PRIVATE);
						}
						else if (ts1 > ts2 && ts2 > 0)
						{
							copyExternalToApp(externalPrefs, appPrefs);
							appPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
						}
						else if (ts1 == 0 && ts2 > 0)
						{
							copyExternalToApp(externalPrefs, appPrefs);
							appPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
						}
						else if(ts2 == 0 && ts1 > 0)
						{
							copyAppToExternal(appPrefs, externalPrefs);
							externalPrefs = externalStore.getPreferences(prefsName, Context.MODE_PRIVATE);
						}
						else if(ts1 == ts2)
						{
							copyAppToExternal(appPrefs, externalPrefs);
							externalPrefs = externalStore.getPreferences(prefsName, Context.MODE_PRIVATE);
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		
		// With no external copy ts2 stays 0, so a non-zero ts1 does not return here and stamping
		// goes ahead.
		if (ts1 == ts2)
		{
			if (ts1 != 0 || ts2 != 0)
			{
				return;
			}
		}

		long now = System.currentTimeMillis();
		// Without useT2, both copies get a fresh "t2" each time construction reaches this point.
		// With useT2, they are stamped only when neither copy had a "t2", so an existing stamp is
		// kept.
		if (!useT2 || (useT2 && ts1 == 0 && ts2 == 0))
		{
			if (appPrefs != null)
			{
				SharedPreferences.Editor editor = appPrefs.edit();
				editor.putLong("t2", now);
				editor.commit();
			}
			// Exceptions from the external write are ignored, so construction finishes even if the
			// file cannot be written.
			try
			{
				if (externalPrefs != null)
				{
					FilePreferences.Editor editor = externalPrefs.edit();
					editor.putLong("t2", now);
					editor.commit();
				}
			}
			catch(Exception e)
			{
				
			}
		}
	}

	/**
	 * Also stores the directory in externalStore, which commit() later uses to reload the external
	 * copy.
	 */
	private PreferencesDirectory openExternalStore(String dirName)
	{
		File dir = ensureExternalDir(dirName);
		if (dir != null)
		{
			externalStore = new PreferencesDirectory(dir.getAbsolutePath());
			return externalStore;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Builds the path from the external storage root, a separator and dirName, and creates any
	 * missing folders; returns null only when the root is unavailable.
	 */
	private File ensureExternalDir(String dirName)
	{
		File dir = Environment.getExternalStorageDirectory();
		if (dir != null)
		{
			dir = new File(String.format("%s%s%s", dir.getAbsolutePath(), File.separator, dirName));
			if (!dir.exists())
			{
				dir.mkdirs();
			}
			return dir;
		}
		else
		{
			return null;
		}
	}

	/**
	 * clear() runs first, so keys missing from the app copy are removed from the external one.
	 * Only String, Integer, Long, Float and Boolean values are copied; values of any other type
	 * are dropped.
	 */
	private void copyAppToExternal(SharedPreferences appPref, FilePreferences externalPref)
	{
		if (appPref == null)
		{
			return;
		}
		if (externalPref == null)
		{
			return;
		}
		FilePreferences.Editor editor = externalPref.edit();
		if (editor == null)
		{
			return;
		}
		
		editor.clear();
		@SuppressWarnings("unchecked")
		Map<String, Object> objectMap = (Map<String, Object>) appPref.getAll();
		for (Map.Entry<String, Object> entry : objectMap.entrySet())
		{
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof String)
			{
				editor.putString(key, (String) value);
			}
			else if (value instanceof Integer)
			{
				editor.putInt(key, (Integer) value);
			}
			else if (value instanceof Long)
			{
				editor.putLong(key, (Long) value);
			}
			else if (value instanceof Float)
			{
				editor.putFloat(key, (Float) value);
			}
			else if (value instanceof Boolean)
			{
				editor.putBoolean(key, (Boolean) value);
			}
		}
		
		// A failed write is ignored; callers reload the external copy either way.
		try {
			editor.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Same clear-then-copy rules as copyAppToExternal, in the other direction, except that an
	 * exception from the commit is not caught here.
	 */
	private void copyExternalToApp(FilePreferences externalPref, SharedPreferences appPref)
	{
		if (externalPref == null)
		{
			return;
		}
		if (appPref == null)
		{
			return;
		}
		
		SharedPreferences.Editor editor = appPref.edit();
		if (editor != null)
		{
			editor.clear();
			@SuppressWarnings("unchecked")
			Map<String, Object> objectMap = (Map<String, Object>) externalPref.getAll();
			for (Map.Entry<String, Object> entry : objectMap.entrySet())
			{
				String key = entry.getKey();
				Object value = entry.getValue();
				if (value instanceof String)
				{
					editor.putString(key, (String) value);
				}
				else if (value instanceof Integer)
				{
					editor.putInt(key, (Integer) value);
				}
				else if (value instanceof Long)
				{
					editor.putLong(key, (Long) value);
				}
				else if (value instanceof Float)
				{
					editor.putFloat(key, (Float) value);
				}
				else if (value instanceof Boolean)
				{
					editor.putBoolean(key, (Boolean) value);
				}
			}
			editor.commit();
		}
	}

	/**
	 * Returns the external copy's readiness. When it is not ready, a full commit() runs, which
	 * writes staged edits and reloads both copies, but the result is still false.
	 */
	private boolean commitExternal()
	{
		if (externalPrefs != null)
		{
			boolean result = externalPrefs.isReady();
			if(!result)
			{
				commit();
			}
			return result;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns false if either editor's commit fails or throws. Editors are kept after committing,
	 * so later put calls reuse them.
	 */
	public boolean commit()
	{
		boolean result = true;
		long needt = System.currentTimeMillis();
		if (appEditor != null)
		{
			if (((!useT2) && (null != appPrefs)))
			{
				appEditor.putLong("t", needt);
			}
			if (!appEditor.commit())
			{
				result = false;
			}
		}

		// Reloads the app copy so appPrefs sees the values just committed.
		if (appPrefs != null && mContext != null)
		{
			appPrefs = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		}
		String state = null;
		try {
			state = Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (!StringChecks.isEmpty(state))
		{
			if (state.equals(Environment.MEDIA_MOUNTED))
			{
				// Storage that was unavailable at construction but is mounted now gets its
				// external copy created here. The copy is filled from the app side, or the reverse
				// under useT2, and an editor is opened for later writes.
				if (externalPrefs == null)
				{
					PreferencesDirectory store = openExternalStore(dirName);
					if (store != null)
					{
						externalPrefs = store.getPreferences(prefsName, Context.MODE_PRIVATE);
						if (!useT2)
						{
							copyAppToExternal(appPrefs, externalPrefs);
						}
						else
						{
							copyExternalToApp(externalPrefs, appPrefs);
						}
						externalEditor = externalPrefs.edit();
					}
				}
				else
				{
					try
					{
						if (externalEditor != null)
						{
							if (!externalEditor.commit())
							{
								result = false;
							}
						}
					}
					catch (Exception e1)
					{
						result = false;
					}
				}
			}
			// After a read-only mount, only a copy that was already open is reloaded.
			if (state.equals(Environment.MEDIA_MOUNTED) || (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) && externalPrefs != null))
			{
				try
				{
					if ((externalStore != null))
					{
						externalPrefs = externalStore.getPreferences(prefsName, Context.MODE_PRIVATE);
					}
				}
				catch (Exception e1)
				{
				}
			}
		}

		return result;
	}

	/**
	 * Each editor is created once, and the external one only when storage was writable at
	 * construction. commitExternal then gets a chance to flush if the external copy is not ready.
	 */
	private void prepareEditors()
	{
		if (appEditor == null && appPrefs != null)
		{
			appEditor = appPrefs.edit();
		}
		if (externalWritable && externalEditor == null && externalPrefs != null)
		{
			externalEditor = externalPrefs.edit();
		}
		commitExternal();
	}
	
	/**
	 * Empty strings count as missing, so an empty app value falls through to the external copy.
	 * Returns "" when neither copy has a non-empty value.
	 */
	public String getString(String key)
	{
		commitExternal();
		if (appPrefs != null)
		{
			String str = appPrefs.getString(key, "");
			if (!StringChecks.isEmpty(str))
			{
				return str;
			}
		}
		if (externalPrefs != null)
		{
			return externalPrefs.getString(key, "");
		}
		return "";
	}

	/**
	 * Empty keys and the reserved "t" key are ignored; the value is only staged in both editors
	 * until commit().
	 */
	public void putString(String key, String value)
	{
		if (StringChecks.isEmpty(key))
		{
			return;
		}
		if (!key.equals("t"))
		{
			prepareEditors();
			if (appEditor != null)
			{
				appEditor.putString(key, value);
			}
			if (externalEditor != null)
			{
				externalEditor.putString(key, value);
			}
		}
	}

	/**
	 * Follows the same key rules as putString; the removal takes effect on commit().
	 */
	public void remove(String key)
	{
		if (StringChecks.isEmpty(key))
		{
			return;
		}
		if (!key.equals("t"))
		{
			prepareEditors();
			if (appEditor != null)
			{
				appEditor.remove(key);
			}
			if (externalEditor != null)
			{
				externalEditor.remove(key);
			}
		}
	}
	}
