/*
 * Keeps an Int bitmask of flags from one BitmaskEnum type. The chainable add, remove and clear
 * calls change the shared _value in place, and the query calls test it. A flag counts as present
 * only when all of its bits are set, so a flag whose value is 0 always counts. list turns the set
 * bits back into display names using the enum's constants, and create supplies the enum class
 * through a reified type.
 */
package com.cytador.kkbms.assistant.util

class FlagsBuilder<T : BitmaskEnum>(
    private val enumClass: Class<T>,
    initialValue: Int
) {
    // 自动修正无效初始值
    private var _value: Int = if (initialValue in 0..2147482647) initialValue else 0
    val value: Int
        get() = _value

    /**
     * 添加标志位（从枚举类中获取）
     */
    fun add(flag: T): FlagsBuilder<T> = this.apply { _value = _value or flag.value }

    /**
     * 批量添加标志位
     */
    fun addAll(vararg flags: T): FlagsBuilder<T> = this.apply {
        flags.forEach { _value = _value or it.value }
    }

    /**
     * 移除标志位
     */
    fun remove(flag: T): FlagsBuilder<T> = this.apply { _value = _value and (flag.value.inv()) }

    /**
     * 移除多个标志位
     */
    fun removeAll(vararg flags: T): FlagsBuilder<T> = this.apply {
        // Removal clears every bit of the flag, including bits it shares with other flags that are
        // still wanted.
        flags.forEach { _value = _value and (it.value.inv()) }
    }

    /**
     * 检查是否包含指定标志位
     */
    fun has(flag: T): Boolean = (_value and flag.value) == flag.value

    /**
     * 检查是否包含所有指定标志位
     */
    fun hasAll(vararg flags: T): Boolean = flags.all { has(it) }

    /**
     * 检查是否包含任一标志位
     */
    fun hasAny(vararg flags: T): Boolean = flags.any { has(it) }

    /**
     * 清除所有标志位
     */
    fun clear(): FlagsBuilder<T> = this.apply { _value = 0 }

    fun list(): Map<T, String> {
        val result = mutableMapOf<T, String>()
        // enumConstants is null for a non-enum class, which gives an empty map. mutableMapOf keeps
        // insertion order, so listNames and toString show the flags in declaration order.
        enumClass.enumConstants?.forEach { flag ->
            if (has(flag)) result[flag] = flag.displayName
        }
        return result
    }

    fun listNames(): List<String> {
        return list().values.toList()
    }

    /**
     * 输出当前状态
     */
    override fun toString(): String {
        return "FlagsBuilder(value=$_value, flags=${listNames()})"
    }

    companion object {
        /**
         * 使用枚举类型创建 FlagBuilder
         */
        inline fun <reified T : BitmaskEnum> create(initialValue: Int = 0): FlagsBuilder<T> {
            return FlagsBuilder(T::class.java, initialValue)
        }
    }
}
