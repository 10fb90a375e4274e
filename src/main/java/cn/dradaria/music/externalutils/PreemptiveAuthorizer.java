/*
 * An HttpClient request interceptor that attaches Basic credentials before the server asks for
 * them, so the first request already carries authentication. It reads the auth state, the
 * credentials provider and the target host from context attributes set by the client, and it
 * relies on all three being present.
 */
package cn.dradaria.music.externalutils;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;

public class PreemptiveAuthorizer implements HttpRequestInterceptor {

    /**
     * Does nothing once a scheme is already set, and also nothing when no credentials match the
     * target host and port.
     */
    public void process(final HttpRequest request, final HttpContext context)
            throws HttpException, IOException {
        AuthState authState = (AuthState) context
                .getAttribute("http.auth.target-scope");
        CredentialsProvider credsProvider = (CredentialsProvider) context
                .getAttribute("http.auth.credentials-provider");
        HttpHost targetHost = (HttpHost) context
                .getAttribute("http.target_host");

        // If not auth scheme has been initialized yet
        if (authState.getAuthScheme() == null) {
            AuthScope authScope = new AuthScope(targetHost.getHostName(),
                    targetHost.getPort());
            // Obtain credentials matching the target host
            Credentials creds = credsProvider.getCredentials(authScope);
            // If found, generate BasicScheme preemptively
            if (creds != null) {
                authState.setAuthScheme(new BasicScheme());
                authState.setCredentials(creds);
            }
        }
    }
}
