package org.dmfs.android.retentionmagic.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose value is kept in the instance state and, in activities, taken from the start intent's extras.
 * 
 * @see org.dmfs.android.retentionmagic.RetentionMagic
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Retain
{
	/**
	 * The key of the value in the bundle, the field's name if empty.
	 */
	String key() default "";
}
