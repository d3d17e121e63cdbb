package com.renratia.lifeshop.model

/**
 * A store receipt's payload, as the store gave it (see PayloadAdapter for its JSON).
 */
sealed class Payload
