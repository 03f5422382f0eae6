package com.tplus.transform.runtime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the flow runtime's raw message over a stream that a subclass creates on first use.
 * Reading it whole closes the stream; with cache set, what was read is kept and read again later.
 */
public abstract class InputStreamRawMessage extends RawMessage
{
	private final boolean cache;
	private InputStream stream;
	private byte[] bytes;

	public InputStreamRawMessage(boolean cache)
	{
		this.cache = cache;
	}

	protected abstract InputStream createStream() throws IOException;

	public InputStream getAsStream() throws IOException
	{
		if (bytes != null)
		{
			return new ByteArrayInputStream(bytes);
		}
		if (stream == null)
		{
			stream = createStream();
		}
		return stream;
	}

	public byte[] getAsBytes() throws IOException
	{
		byte[] read = super.getAsBytes();
		if (cache)
		{
			bytes = read;
		}
		return read;
	}
}
