/*
 * Declares a public final class with no declared members, so nothing can subclass it.
 */
package com.allenliu.versionchecklib.core.http;

public final class AllenHttp_IA {
}
