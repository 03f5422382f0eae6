package com.tplus.transform.runtime;

/**
 * Stand-in for the flow runtime's description of a data object: its fields in order.
 */
public class DataObjectMetaInfo
{
	private final FieldMetaInfo[] fields;

	public DataObjectMetaInfo(FieldMetaInfo... fields)
	{
		this.fields = fields;
	}

	public int getFieldCount()
	{
		return fields.length;
	}

	public FieldMetaInfo getFieldMetaInfo(int index)
	{
		return fields[index];
	}
}
