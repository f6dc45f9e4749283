/*
 * Empty public final class with no members or behaviour.
 */
package com.BriraRix.scene;

public final class Stub {
}
