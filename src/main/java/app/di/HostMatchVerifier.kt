package app.di

import java.net.URL

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

class HostMatchVerifier(private val url: URL) : HostnameVerifier
{
    override fun verify(hostname: String, session: SSLSession): Boolean
    {
        // Passes only when hostname exactly equals the URL's host, case-sensitive,
        // and the session's certificate is valid for that hostname.
        return hostname == url.host &&
            HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
    }
}
