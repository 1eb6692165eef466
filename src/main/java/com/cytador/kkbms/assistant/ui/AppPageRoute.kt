/*
 * A singleton keeps the current route name and a counter, and moves the shared NAV_CONTROLLER
 * between the app's routes. Each Show method raises the counter, sets pageName and then navigates.
 * If NAV_CONTROLLER is null, only the name and the counter change. The counter is private, so only
 * these methods raise it, and two reads of thePageRouteID() differ only if one of them ran in
 * between.
 */
package com.cytador.kkbms.assistant.ui

import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.ui.bmsInfo.contBmsPage.bmsConnectionStrings
import com.cytador.kkbms.assistant.util.Shake
import java.util.concurrent.atomic.AtomicInteger

object AppPageRoute {
    /**
     * Also written by each route lambda in ComposableSingletonsRouteKt when its destination
     * composes.
     */
    var pageName = "home"

    /**
     * An AtomicInteger, so increments from any thread are not lost.
     */
    private val thePageRouteID = AtomicInteger(0)
    fun thePage() : String {
        return pageName
    }

    fun thePageRouteID(): Int {
        return thePageRouteID.get()
    }
    fun ShowBmsInfo() {
        thePageRouteID.incrementAndGet()
        pageName = "bms_info_page"
        NAV_CONTROLLER?.navigate(pageName)
    }
    fun ShowBmsConnect(subPageId: String? = null,
                       macAddress:String,deviceSN:String) {
        // The key includes subPageId, so each sub-page is checked under its own key.
        if(Shake.isset("AppPageRoute::ShowBmsConnect::$subPageId::SHOW", 150)) return
        BmsInfoMainConfig.macAddress = macAddress
        BmsInfoMainConfig.deviceSN = deviceSN
        if(!BmsInfoMainConfig.isValidMacAddress()) {
            Toaster.show("设备绑定地址悬空")
            return
        }
        // Leaving bms_info_page clears the device; the lock keeps its address for the sub-pages.
        BmsInfoMainConfig.lockDeviceCache.set(true)
        thePageRouteID.incrementAndGet()
        // With a null subPageId, or before bmsConnectionStrings exists, the earlier showPageId
        // stays as it was.
        if(subPageId != null && bmsConnectionStrings != null) {
            bmsConnectionStrings!!.showPageId.value = subPageId
        }
        pageName = "bms_info_connect"
        NAV_CONTROLLER?.navigate(pageName)
    }


    fun ShowHome() {
        thePageRouteID.incrementAndGet()
        pageName = "home"
        NAV_CONTROLLER?.navigate(pageName)
    }
    fun ShowDriverSelect() {
        thePageRouteID.incrementAndGet()
        pageName = "driver_select"
        NAV_CONTROLLER?.navigate(pageName)
    }

    fun ShowInitPage() {
        thePageRouteID.incrementAndGet()
        pageName = "init_page"
        NAV_CONTROLLER?.navigate(pageName)
    }
    fun ShowConfigPage() {
        thePageRouteID.incrementAndGet()
        pageName = "config_page"
        NAV_CONTROLLER?.navigate(pageName)
    }


    fun ShowBackPage() {
        // A null NAV_CONTROLLER yields null rather than true, so it also falls back to home.
        if (true != NAV_CONTROLLER?.popBackStack()) {
            ShowHome()
        } else {
            thePageRouteID.incrementAndGet()
            // An empty route keeps the old pageName, but the counter has already been raised.
            val r = NAV_CONTROLLER?.currentBackStackEntry?.destination?.route.orEmpty()
            if(r.isNotEmpty()) {
                pageName = r
            }
        }
    }

}
