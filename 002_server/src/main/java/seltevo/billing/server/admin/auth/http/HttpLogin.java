package seltevo.billing.server.admin.auth.http;

import java.security.PublicKey;

/**
 * Who logs in over HTTP: the login and password that Basic auth must match, and the public key of the client
 * certificate.
 */
public class HttpLogin
{
	public String login;
	public char[] password;
	/**
	 * Protected, so only this package and subclasses set it; other code reads it through
	 * getPublicKey.
	 */
	protected PublicKey publicKey;

	public PublicKey getPublicKey()
	{
		return publicKey;
	}
}
