/*
 * Holds a daily sale's item count, two URLs and its items, plus a factory for a sale with nothing
 * in it.
 */
package jp.lorbeza.service.model.v2

import jp.lorbeza.service.model.SimpleItem

data class DailySale(val itemCount: Int, val linkUrl: String, val lpUrl: String, val items: List<SimpleItem>) {

    companion object {
        /**
         * Each call returns a new instance with a zero count and no items.
         */
        fun empty(): DailySale {
            return DailySale(
                itemCount = 0,
                linkUrl = "",
                lpUrl = "",
                items = listOf()
            )
        }
    }
}
