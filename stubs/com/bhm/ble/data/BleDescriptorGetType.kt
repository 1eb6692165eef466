// Replacement for BleCore (com.bhm.ble), which is not served: only the members this project
// calls.
package com.bhm.ble.data

/** Default: the client configuration descriptor (2902) only; AllDescriptor: every descriptor. */
enum class BleDescriptorGetType { Default, AllDescriptor }
