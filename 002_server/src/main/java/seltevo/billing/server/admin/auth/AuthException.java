package seltevo.billing.server.admin.auth;

/**
 * A login refused by an {@link Auth}.
 */
public class AuthException extends Exception
{
	/**
	 * The message says why the login was refused.
	 */
	public AuthException( String message )
	{
		super( message );
	}
}
