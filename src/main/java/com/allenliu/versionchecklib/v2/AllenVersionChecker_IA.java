/*
 * Holds an empty public final class; final blocks subclassing, and it declares no members.
 */
package com.allenliu.versionchecklib.v2;

public final class AllenVersionChecker_IA {
}
