/*
 * Generic login contract: subclasses map four inputs to a login result or throw AuthException.
 */
package seltevo.billing.server.admin.auth;

import org.apache.log4j.Logger;

public abstract class Auth<L, A, B, C, D>
{
	protected static final Logger log = Logger.getLogger( Auth.class );

	public abstract L login(A a, B b, C c, D d) throws AuthException;
}
