package app.auth2

/**
 * Suspend block that loads the profile through the repository's API and returns the result as is.
 */
class FetchFeedLambda(private val repository: UserRepository) {
    /**
     * Errors from getProfile are not caught and reach the caller.
     */
    suspend operator fun invoke(): Any? = repository.userApi.getProfile()
}
