/*
 * Each constant pairs a category with the title that its tab shows.
 */
package com.newland.nlsdevinfo

// The tabs of DevInfoScreen; the declaration order is the tab order.
enum class DeviceCategory(val title: String) {
    NEWLAND("Newland"),
    OS("OS"),
    HARDWARE("Hardware"),
    LOCAL("Local"),
    OPEN("Open")
}
