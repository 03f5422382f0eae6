package com.tplus.transform.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the flow runtime's raw message over a file, read each time it is asked for.
 */
public class FileInputSource extends RawMessage
{
	private final File file;

	public FileInputSource(String path) throws IOException
	{
		file = new File(path);
		if (!file.isFile())
		{
			throw new FileNotFoundException(path);
		}
	}

	public InputStream getAsStream() throws IOException
	{
		return new FileInputStream(file);
	}
}
