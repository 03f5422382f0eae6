package com.tplus.transform.runtime;

/**
 * Stand-in for the flow runtime's lookup factory.
 */
public class LookupContextFactory
{
	public static LookupContext getLookupContext()
	{
		return new LookupContext();
	}
}
