package seltevo.billing.server.admin.auth.http;

/**
 * Why an {@link HttpAuth} refused a login.
 */
public enum HttpAuthError
{
	NEED_SECURE_CONNECTION,
	NEED_BASE_AUTH,
	LOGIN_PASSWORD_ERROR,
	CERTIFICATE_EXPIRED,
	CERTIFICATE_NOT_YET_VALID,
	CERTIFICATE_NOT_VALID,
	SYSTEM_ERROR
}
