/*
 * Reasons access is blocked. Each non-zero value is a distinct power of two, so several reasons
 * can be OR-ed into one Int mask.
 */
package com.cytador.kkbms.assistant.util

enum class KK_ACCESS_BLOCK_FLAG(
    override val value: Int,
    override val displayName: String,
) : BitmaskEnum {
    /**
     * Zero sets no bit, so it cannot be tested as a bit in a mask.
     */
    NONE(0, "无标志"),
    REFUND(2, "有退款申请"),
    REFUND_COMPLETED(4, "退款完成"),
    ACTIVATION_EXPIRES(8, "激活码到期"),
    TRIAL_EXPIRES(16, "试用到期"),
    ACTIVATION_CANCELLATION(32, "激活码已经作废"),
    PROHIBITED_EQUIPMENT(64, "设备已被禁用"),
    ;

    companion object {
        /**
         * Starts a builder from initialValue; for example 6 means REFUND plus REFUND_COMPLETED,
         * since 2 | 4 = 6.
         */
        fun builder(initialValue: Int = 0): FlagsBuilder<KK_ACCESS_BLOCK_FLAG> {
            return FlagsBuilder(KK_ACCESS_BLOCK_FLAG::class.java, initialValue)
        }
    }
}
