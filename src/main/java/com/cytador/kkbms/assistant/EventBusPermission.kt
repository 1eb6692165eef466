/*
 * Event payload carrying a permission request's outcome flags, error and permission list.
 */
package com.cytador.kkbms.assistant

data class EventBusPermission(var error: Error? = null, var isSuccess: Boolean = false, var isAllGranted: Boolean = false, var  permissions: List<String> = ArrayList(), var isDoNotAskAgain:Boolean = false, var isLaunch:Boolean=false) {
}
