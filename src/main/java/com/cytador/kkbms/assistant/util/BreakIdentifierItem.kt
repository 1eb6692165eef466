/*
 * Holds one block record whose flag bitmask is decoded at construction, through FlagsBuilder over
 * KK_ACCESS_BLOCK_FLAG, into three derived booleans.
 */
package com.cytador.kkbms.assistant.util

data class BreakIdentifierItem(
    var identifier: String,
    var notes: String?,
    var operator: String?,
    var time: String?,
    var token: String?,
    var type: String?,
    var userName: String?,
    var flag:  Int,
    var msg: String="",
) {
 private  val   _flagBulid= lazy {
     FlagsBuilder(KK_ACCESS_BLOCK_FLAG::class.java, flag)
 }

 /**
  * Reading the lazy value here forces it during construction. Initializers run in declaration
  * order, so _flagBulid must stay above FG.
  */
 val FG= _flagBulid.value

 /**
  * These vals are computed once from the constructor's flag, so later assignments to the var flag
  * do not update them.
  */
 val isQuit=FG.has(KK_ACCESS_BLOCK_FLAG.PROHIBITED_EQUIPMENT)

 val isRemoveToken =FG.hasAll(
     KK_ACCESS_BLOCK_FLAG.ACTIVATION_CANCELLATION,
     KK_ACCESS_BLOCK_FLAG.ACTIVATION_EXPIRES,
     KK_ACCESS_BLOCK_FLAG.REFUND_COMPLETED,
     KK_ACCESS_BLOCK_FLAG.REFUND
 )

 /**
  * Uses isRemoveToken, which must already be initialized and so must be declared above this line.
  */
 val isJumpInitPage=isRemoveToken
         || FG.hasAll(KK_ACCESS_BLOCK_FLAG.TRIAL_EXPIRES)
}
