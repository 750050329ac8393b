/*
 * Declares an empty abstract class in the app package, with no members.
 */
package com.dalvatia.walmartscanner;

@SuppressWarnings({"deprecation", "unchecked", "ArraysAsListWithZeroOrOneArgument"})
public abstract class MainActivity$$ExternalSyntheticApiModelOutline0 {
}
