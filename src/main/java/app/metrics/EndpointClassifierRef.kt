/*
 * Exposes FieldRow.classifyEndpoint as a plain function value taking one string.
 */
package app.metrics

import app.endpoint.FieldRow

public object EndpointClassifierRef : (String) -> String {
    override fun invoke(endpoint: String): String {
        return FieldRow.classifyEndpoint(endpoint)
    }
}
