/*
 * Declares an empty public class with no fields, constructors beyond the default, or methods.
 */
package com.lge.mdm;

public class LGMDMIntent {
}
