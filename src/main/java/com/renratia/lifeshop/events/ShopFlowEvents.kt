package com.renratia.lifeshop.events

/** The store's purchase flow is about to open. */
class WillLaunchPurchaseFlowEvent

/** The store's purchase flow has opened. */
class DidLaunchPurchaseFlowEvent

/** A button was pressed: its sound should play. */
class ShouldPlayButtonSoundEvent

/** The map's images have all loaded. */
class OnMapFullyLoaded
