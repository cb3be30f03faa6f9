package com.calrotec.flip;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that end with the given suffix, such as ".xml".
 */
class Filter implements FilenameFilter
{
	private final String suffix;

	Filter(String suffix)
	{
		this.suffix = suffix;
	}

	public boolean accept(File dir, String name)
	{
		return name.endsWith(suffix);
	}
}
