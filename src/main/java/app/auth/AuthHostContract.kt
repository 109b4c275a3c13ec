package app.auth

/**
 * Host of the local authentication calls, given to each [AuthHandler].
 */
interface AuthHostContract
