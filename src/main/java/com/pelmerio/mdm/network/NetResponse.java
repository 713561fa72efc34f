/*
 * Empty abstract class with no members, usable only through subclasses.
 */
package com.pelmerio.mdm.network;

public abstract class NetResponse {

}
