package com.tplus.transform.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the flow runtime's context, held in a map.
 */
public class TransformContextImpl implements TransformContext
{
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}
}
