/*
 * Lists seven RS485 header kinds; reordering the entries changes their ordinals.
 */
package unnamed

enum class Rs485HeaderType {
    RS_DEVICE_SN_NAME, RS_UNKNOWN, RS_ANALOG, RS_SWITCHING, RE_CAPACITIES, RE_THRESHOLD_CONFIG, RS_ANALOG_C2,
}
