/*
 * Three history record actions whose enum names are lowercase identifiers.
 */
package com.meldevel.common

enum class HistoryRecordAction {
    joinInfo,
    joinCanceled,
    status,
}
