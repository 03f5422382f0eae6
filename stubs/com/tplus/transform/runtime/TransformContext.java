package com.tplus.transform.runtime;

/**
 * Stand-in for the flow runtime's context: named values that a run's caller hands to the flow.
 */
public interface TransformContext
{
	void setProperty(String name, Object value);

	Object getProperty(String name);
}
