package org.dmfs.property.values;

import java.io.StringWriter;

/**
 * Base for property value types. Subclasses turn a value string into a Java object, and write
 * turns the object back into a string.
 */
abstract class ValueType
{
	/**
	 * Parse the passed String into a (specialized type of a) java object.
	 * 
	 * @param pValueString
	 *              the String to parse
	 * @param pStrictParsing
	 *              whether or not a strict RFC2445 interpretation is required.
	 * @return the parsed object
	 * @throws ParseException
	 *               if there was a problem interpreting the String
	 */
	public abstract Object parse(String pValueString, boolean pStrictParsing) throws ParseException;


	/**
	 * Uses the objects <code>toString()</code>-method to write a String representation of the passed java object to the {@link StringWriter}.
	 */
	public void write(StringWriter pValueWriter, Object pValue)
	{
		// Throws NullPointerException when pValue is null.
		pValueWriter.write(pValue.toString());
	}

}
