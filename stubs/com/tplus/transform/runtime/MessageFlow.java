package com.tplus.transform.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the flow runtime's message flow: takes an input data object and fills an output one.
 * The flows themselves are in ExampleFlows.
 */
public abstract class MessageFlow
{
	private final DataObjectMetaInfo inputMetaInfo;
	private final DataObjectMetaInfo outputMetaInfo;

	protected MessageFlow(DataObjectMetaInfo inputMetaInfo, DataObjectMetaInfo outputMetaInfo)
	{
		this.inputMetaInfo = inputMetaInfo;
		this.outputMetaInfo = outputMetaInfo;
	}

	protected abstract void execute(DataObject input, DataObject output, TransformContext context) throws Exception;

	public DataObject createInputDataObject()
	{
		return new DataObject(inputMetaInfo);
	}

	/**
	 * Runs the flow, and throws what it raised.
	 */
	public DataObject run(DataObject input, TransformContext context) throws TransformException
	{
		Result result = run2(input, context);
		if (!result.getExceptions().isEmpty())
		{
			throw new TransformException(result.getExceptions());
		}
		return (DataObject) result.getOutput();
	}

	/**
	 * Runs the flow, and returns what it raised in the result instead of throwing it.
	 */
	public Result run2(DataObject input, TransformContext context)
	{
		DataObject output = new DataObject(outputMetaInfo);
		List<Exception> exceptions = new ArrayList<Exception>();
		try
		{
			execute(input, output, context);
		}
		catch (Exception e)
		{
			exceptions.add(e);
		}
		return new Result(output, exceptions);
	}
}
