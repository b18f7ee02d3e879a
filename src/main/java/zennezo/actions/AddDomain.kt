/*
 * Adds the given domain to the host web view's domain filter when invoked.
 */
package zennezo.actions

class AddDomain(
    private val domain: String
) : (WebViewHost) -> Unit {
    override fun invoke(host: WebViewHost) {
        host.webView.domainFilter.domains.add(domain)
    }
}
