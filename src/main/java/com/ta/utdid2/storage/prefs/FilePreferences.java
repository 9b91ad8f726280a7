package com.ta.utdid2.storage.prefs;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Preferences kept in one XML file, in the layout of Android's shared_prefs files. The values are
 * read when the object is made; an Editor's commit writes the file and updates them.
 */
public class FilePreferences
{
	/**
	 * Commits of all instances go one at a time, so two editors of one file don't lose each
	 * other's changes.
	 */
	private static final Object fileLock = new Object();

	private final File file;
	private Map<String, Object> values;

	FilePreferences(File file)
	{
		this.file = file;
		synchronized (fileLock)
		{
			this.values = readFile(file);
		}
	}

	/**
	 * false once the backing file is missing, e.g. deleted from external storage.
	 */
	public boolean isReady()
	{
		return file.exists();
	}

	public Map<String, ?> getAll()
	{
		synchronized (this)
		{
			return new HashMap<String, Object>(values);
		}
	}

	public String getString(String key, String defValue)
	{
		synchronized (this)
		{
			Object value = values.get(key);
			return value instanceof String ? (String) value : defValue;
		}
	}

	public long getLong(String key, long defValue)
	{
		synchronized (this)
		{
			Object value = values.get(key);
			return value instanceof Long ? (Long) value : defValue;
		}
	}

	public Editor edit()
	{
		return new Editor();
	}

	/**
	 * Collects changes until commit. As with SharedPreferences.Editor, clear() applies before the
	 * puts and removes, whatever the call order, and a commit starts the editor afresh.
	 */
	public class Editor
	{
		private final Map<String, Object> modified = new HashMap<String, Object>();
		private boolean clear;

		public Editor putString(String key, String value)
		{
			return put(key, value);
		}

		public Editor putInt(String key, int value)
		{
			return put(key, value);
		}

		public Editor putLong(String key, long value)
		{
			return put(key, value);
		}

		public Editor putFloat(String key, float value)
		{
			return put(key, value);
		}

		public Editor putBoolean(String key, boolean value)
		{
			return put(key, value);
		}

		/**
		 * A null value removes the key, as putString(key, null) does in SharedPreferences.
		 */
		private Editor put(String key, Object value)
		{
			synchronized (this)
			{
				modified.put(key, value);
			}
			return this;
		}

		public Editor remove(String key)
		{
			return put(key, null);
		}

		public Editor clear()
		{
			synchronized (this)
			{
				clear = true;
			}
			return this;
		}

		/**
		 * Applies the changes to the file as it is now on disk, not as it was read, and writes it.
		 * false when the file can't be written; the changes are kept for the next commit then.
		 */
		public boolean commit()
		{
			synchronized (fileLock)
			{
				synchronized (this)
				{
					Map<String, Object> result = clear ? new HashMap<String, Object>() : readFile(file);
					for (Map.Entry<String, Object> entry : modified.entrySet())
					{
						if (entry.getValue() == null)
						{
							result.remove(entry.getKey());
						}
						else
						{
							result.put(entry.getKey(), entry.getValue());
						}
					}
					try
					{
						writeFile(file, result);
					}
					catch (IOException e)
					{
						return false;
					}
					modified.clear();
					clear = false;
					synchronized (FilePreferences.this)
					{
						values = result;
					}
					return true;
				}
			}
		}
	}

	/**
	 * A missing or unreadable file gives an empty map.
	 */
	private static Map<String, Object> readFile(File file)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		if (!file.exists())
		{
			return map;
		}
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "utf-8");
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT)
			{
				if (event != XmlPullParser.START_TAG || parser.getDepth() != 2)
				{
					continue;
				}
				String type = parser.getName();
				String name = parser.getAttributeValue(null, "name");
				if (name == null)
				{
					continue;
				}
				if ("string".equals(type))
				{
					map.put(name, parser.nextText());
					continue;
				}
				String value = parser.getAttributeValue(null, "value");
				if (value == null)
				{
					continue;
				}
				if ("int".equals(type))
				{
					map.put(name, Integer.valueOf(value));
				}
				else if ("long".equals(type))
				{
					map.put(name, Long.valueOf(value));
				}
				else if ("float".equals(type))
				{
					map.put(name, Float.valueOf(value));
				}
				else if ("boolean".equals(type))
				{
					map.put(name, Boolean.valueOf(value));
				}
			}
		}
		catch (XmlPullParserException | IOException | NumberFormatException e)
		{
			map.clear();
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return map;
	}

	private static void writeFile(File file, Map<String, Object> map) throws IOException
	{
		OutputStream out = new FileOutputStream(file);
		try
		{
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, "utf-8");
			serializer.startDocument("utf-8", true);
			serializer.startTag(null, "map");
			for (Map.Entry<String, Object> entry : map.entrySet())
			{
				Object value = entry.getValue();
				String type;
				if (value instanceof String)
				{
					serializer.startTag(null, "string");
					serializer.attribute(null, "name", entry.getKey());
					serializer.text((String) value);
					serializer.endTag(null, "string");
					continue;
				}
				else if (value instanceof Integer)
				{
					type = "int";
				}
				else if (value instanceof Long)
				{
					type = "long";
				}
				else if (value instanceof Float)
				{
					type = "float";
				}
				else
				{
					type = "boolean";
				}
				serializer.startTag(null, type);
				serializer.attribute(null, "name", entry.getKey());
				serializer.attribute(null, "value", String.valueOf(value));
				serializer.endTag(null, type);
			}
			serializer.endTag(null, "map");
			serializer.endDocument();
			out.flush();
		}
		finally
		{
			out.close();
		}
	}
}
