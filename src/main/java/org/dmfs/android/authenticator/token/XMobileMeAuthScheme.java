/*
 * Builds an Authorization header made of this scheme's name, a space, and the Base64 of
 * "username:password" in UTF-8, and it accepts only UserCredentials. A challenge is parsed by the
 * RFC 2617 base class before the scheme counts as complete. The scheme is not connection based, so
 * each request carries the header.
 */
package org.dmfs.android.authenticator.token;

import android.util.Base64;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.message.BufferedHeader;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EncodingUtils;

/**
 * An authentication scheme for MobileMe-like authorization headers.
 * <p>
 * It sends an HTTP header like this: <br>
 * 
 * <pre>
 * Authorization: x-mobileme-authtoken &lt;Base64 of user:password&gt;
 * </pre>
 * 
 * A challenge only marks this scheme as complete.
 */
public final class XMobileMeAuthScheme extends RFC2617Scheme
{
    private final UserCredentials credentials;
    private boolean complete;


    public XMobileMeAuthScheme()
    {
        complete = false;
        credentials = null;
    }


    @Override
    public Header authenticate(Credentials credentials, HttpRequest request)
    {
        // Any other Credentials type, and null, fails this instanceof check and raises
        // IllegalArgumentException.
        if (!(credentials instanceof UserCredentials))
        {
            throw new IllegalArgumentException("illegal credentials provided");
        }
        UserCredentials mmCredentials = (UserCredentials) credentials;

        CharArrayBuffer buffer = new CharArrayBuffer(128);
        // AUTH.WWW_AUTH_RESP is the "Authorization" header name, so the buffer holds a whole
        // header line that BufferedHeader splits at the colon.
        buffer.append(AUTH.WWW_AUTH_RESP);
        buffer.append(": ");
        buffer.append(getSchemeName());
        buffer.append(" ");

        // For example, user "u" with password "p" gives "u:p" before encoding. NO_WRAP keeps the
        // Base64 on one line without a trailing newline, which could break the header.
        String token = mmCredentials.getUserPrincipal().getName() + ":" + mmCredentials.getPassword();
        byte[] encodedToken = EncodingUtils.getBytes(token, "UTF-8");
        buffer.append(Base64.encodeToString(encodedToken, Base64.NO_WRAP));
        return new BufferedHeader(buffer);
    }


    @Override
    public String getSchemeName()
    {
        return "x-mobileme-authtoken";
    }


    @Override
    public boolean isComplete()
    {
        return complete;
    }


    @Override
    public boolean isConnectionBased()
    {
        return false;
    }


    @Override
    public void processChallenge(Header header) throws MalformedChallengeException
    {
        super.processChallenge(header);
        // This is set only after the base class has parsed the header, so a
        // MalformedChallengeException leaves the scheme incomplete.
        complete = true;
    }
}
