package com.tplus.transform.runtime;

import java.io.InputStream;

/**
 * Stand-in for the flow runtime's raw message over a given stream.
 */
public class StreamInputSource extends InputStreamRawMessage
{
	private final InputStream stream;

	public StreamInputSource(InputStream stream, boolean cache)
	{
		super(cache);
		this.stream = stream;
	}

	protected InputStream createStream()
	{
		return stream;
	}
}
