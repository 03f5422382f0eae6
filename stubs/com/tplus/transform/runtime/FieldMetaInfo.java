package com.tplus.transform.runtime;

/**
 * Stand-in for the flow runtime's description of one field: its name, kind and scope ("in", "out"
 * or "inout").
 */
public class FieldMetaInfo
{
	private final String name;
	private final DesignerType designerType;
	private final String scope;

	public FieldMetaInfo(String name, DesignerType designerType, String scope)
	{
		this.name = name;
		this.designerType = designerType;
		this.scope = scope;
	}

	public String getName()
	{
		return name;
	}

	public DesignerType getDesignerType()
	{
		return designerType;
	}

	public String getStringProperty(String property)
	{
		return "scope".equals(property) ? scope : null;
	}
}
