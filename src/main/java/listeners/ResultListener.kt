package listeners

interface ResultListener {
    /**
     * MultiHandler reads result as a map from permission name to granted flag.
     */
    fun onPermissionsResult(result: Any?)
}
