/*
 * Each constant carries an integer weight, and the declaration order does not follow weight order:
 * BY_INDEX is declared last but has the lowest weight, 0.
 */
package com.syviro.enum_

enum class PairSelectionStrategy(val weight: Int) {
    BY_NUMBER(1),
    BY_PT(2),
    BY_INDEX(0),
}
