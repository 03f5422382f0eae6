package com.tplus.transform.runtime;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Stand-in for the flow runtime's lookup: finds a flow by name among those in ExampleFlows.
 */
public class LookupContext
{
	public MessageFlow lookupMessageFlow(String name) throws NamingException
	{
		MessageFlow flow = ExampleFlows.FLOWS.get(name);
		if (flow == null)
		{
			throw new NameNotFoundException("No message flow named " + name);
		}
		return flow;
	}
}
