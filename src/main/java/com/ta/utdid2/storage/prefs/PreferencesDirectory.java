package com.ta.utdid2.storage.prefs;

import java.io.File;

/**
 * A directory of FilePreferences files, one "<name>.xml" per preferences name.
 */
public class PreferencesDirectory
{
	private final File dir;

	public PreferencesDirectory(String dirPath)
	{
		this.dir = new File(dirPath);
	}

	/**
	 * Each call reads the file anew. mode is accepted for symmetry with
	 * Context.getSharedPreferences; the file gets the directory's default permissions.
	 */
	public FilePreferences getPreferences(String name, int mode)
	{
		return new FilePreferences(new File(dir, name + ".xml"));
	}
}
