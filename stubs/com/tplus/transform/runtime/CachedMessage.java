package com.tplus.transform.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the flow runtime's in-memory raw message, which a flow writes into.
 */
public class CachedMessage extends RawMessage
{
	private final ByteArrayOutputStream contents = new ByteArrayOutputStream();

	public CachedMessage(String encoding)
	{
		this.encoding = encoding;
	}

	public void write(String text) throws IOException
	{
		contents.write(text.getBytes(encoding));
	}

	public InputStream getAsStream()
	{
		return new ByteArrayInputStream(contents.toByteArray());
	}
}
