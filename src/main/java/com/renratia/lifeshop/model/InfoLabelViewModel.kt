/*
 * Counts of districts, locations and characters for one info label.
 */
package com.renratia.lifeshop.model

data class InfoLabelViewModel(val districts: Int, val locations: Int, val characters: Int) {

    /**
     * Adds each count on its own, e.g. (1,2,3) + (4,5,6) gives (5,7,9).
     */
    operator fun plus(other: InfoLabelViewModel): InfoLabelViewModel {
        return InfoLabelViewModel(
            this.districts + other.districts,
            this.locations + other.locations,
            this.characters + other.characters
        )
    }
}
