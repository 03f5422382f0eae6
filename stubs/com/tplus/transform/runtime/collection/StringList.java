package com.tplus.transform.runtime.collection;

import java.util.ArrayList;

/**
 * Stand-in for the flow runtime's list of names.
 */
public class StringList extends ArrayList<String>
{
}
