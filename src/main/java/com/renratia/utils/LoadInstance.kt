package com.renratia.utils

/**
 * Creates an instance of the class named className through its no-argument constructor, as the
 * given type. Throws when the class is missing or is not of that type.
 */
fun <T> loadInstance(className: String, type: Class<T>): T =
    type.cast(Class.forName(className).getDeclaredConstructor().newInstance())
