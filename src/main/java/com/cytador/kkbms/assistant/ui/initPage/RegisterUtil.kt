/*
 * Declares RegisterUtil as a class with no members and no state.
 */
package com.cytador.kkbms.assistant.ui.initPage

class RegisterUtil {

}
