package com.tplus.transform.runtime;

import java.util.ArrayList;

/**
 * Stand-in for the flow runtime's section: a repeated group of data objects.
 */
public class DataObjectSection extends ArrayList<DataObject>
{
}
