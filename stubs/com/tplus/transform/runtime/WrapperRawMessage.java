package com.tplus.transform.runtime;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the flow runtime's raw message around an object that a flow takes as it is.
 */
public class WrapperRawMessage extends RawMessage
{
	private final Object object;

	public WrapperRawMessage(Object object)
	{
		this.object = object;
	}

	public Object getObject()
	{
		return object;
	}

	public InputStream getAsStream() throws IOException
	{
		throw new IOException("The message holds a " + object.getClass().getName() + ", not a stream");
	}
}
