package org.dmfs.property.values;

/**
 * Combines which specification to follow with whether parsing is strict or lax.
 */
public enum RfcMode
{
	/**
	 * Parse in strict mode and adhere to strict property definitions as defined in RFC2445.
	 */
	RFC2445_STRICT,

	/**
	 * Parse in lax mode and allow for minor mistakes.
	 */
	RFC2445_LAX,

	/**
	 * Parse in strict (as specified) mode, but support newly defined properties as described in RFC5545.
	 */
	RFC5545_STRICT,

	/**
	 * Parse in lax mode, support newly defined properties as described in RFC5545 and allow minor mistakes.
	 */
	RFC5545_LAX,
}
