package com.tplus.transform.runtime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Stand-in for the flow runtime's raw message over bytes.
 */
public class ByteArrayInputSource extends RawMessage
{
	private final byte[] bytes;

	public ByteArrayInputSource(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public InputStream getAsStream()
	{
		return new ByteArrayInputStream(bytes);
	}
}
