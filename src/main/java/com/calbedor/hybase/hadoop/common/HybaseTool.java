/*
 * Runtime-retained annotation for types, giving each a type, name and description, with optional
 * args and help text that default to empty strings.
 */
package com.calbedor.hybase.hadoop.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface HybaseTool {
	String type();
	String name();
	String description();
	String args() default "";
	String help() default "";
}
