package com.tplus.transform.runtime;

/**
 * Stand-in for the flow runtime's binary value.
 */
public class Binary
{
	private final byte[] bytes;

	public Binary(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public byte[] getAsBytes()
	{
		return bytes;
	}
}
