package actions

/**
 * MultiHandler.create builds an Action with kind 27.
 */
class Action(@JvmField val kind: Int)
