/*
 * Removes the given domain from the host web view's domain filter when invoked.
 */
package zennezo.actions

class RemoveDomain(
    private val domain: String
) : (WebViewHost) -> Unit {
    override fun invoke(host: WebViewHost) {
        host.webView.domainFilter.domains.remove(domain)
    }
}
