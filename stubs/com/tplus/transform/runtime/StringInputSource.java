package com.tplus.transform.runtime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the flow runtime's raw message over a text.
 */
public class StringInputSource extends RawMessage
{
	private final String text;

	public StringInputSource(String text)
	{
		this.text = text;
	}

	public InputStream getAsStream()
	{
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}
}
