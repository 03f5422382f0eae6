package com.tplus.transform.runtime;

/**
 * Stand-in for the flow runtime's data object: one value per field of its meta info.
 */
public class DataObject
{
	private final DataObjectMetaInfo metaInfo;
	private final Object[] values;

	public DataObject(DataObjectMetaInfo metaInfo)
	{
		this.metaInfo = metaInfo;
		this.values = new Object[metaInfo.getFieldCount()];
	}

	public DataObjectMetaInfo getMetaInfo()
	{
		return metaInfo;
	}

	public int getFieldCount()
	{
		return values.length;
	}

	public DesignerType getFieldDesignerType(int index)
	{
		return metaInfo.getFieldMetaInfo(index).getDesignerType();
	}

	public Object getField(int index)
	{
		return values[index];
	}

	public void setField(int index, Object value)
	{
		values[index] = value;
	}
}
