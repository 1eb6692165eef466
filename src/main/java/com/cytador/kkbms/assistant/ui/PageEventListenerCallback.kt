/*
 * Open base class whose four page hooks do nothing, so a subclass overrides only the events it
 * needs.
 */
package com.cytador.kkbms.assistant.ui

/**
 * 应用页面生命周期监听器基类
 * 提供页面各生命周期阶段的回调方法，用于监听页面状态变化
 */
open class PageEventListenerCallback {
    /**
     * 页面开始显示时的回调方法
     * 可重写此方法来响应页面开始显示事件
     */
    open fun onStart() {

    }

    /**
     * 页面停止显示时的回调方法
     * 可重写此方法来响应页面停止显示事件
     */
    open fun onStop() {

    }

    /**
     * 页面获得焦点时的回调方法
     * 可重写此方法来响应页面获得用户交互焦点事件
     */
    open fun onFocus() {

    }
    open fun onQuit() {

    }
}
