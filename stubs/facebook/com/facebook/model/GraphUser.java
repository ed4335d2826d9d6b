// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): no Facebook is reached.
package com.facebook.model;

/**
 * This interface is empty, while the SDK's GraphUser adds getters such as getId and getName.
 */
public interface GraphUser extends GraphObject {
}
