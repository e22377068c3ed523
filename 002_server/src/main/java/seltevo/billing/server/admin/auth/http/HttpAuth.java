/*
 * Authenticates an HTTP request in stages. A login object already in the session is returned at
 * once; otherwise the subclass builds one with getLogin, and its hooks decide which checks follow:
 * secure transport, HTTP Basic credentials matching the login, and a client certificate whose
 * public key matches the login's. Each failure becomes an HttpAuthException with its own
 * HttpAuthError code, and unexpected exceptions become SYSTEM_ERROR.
 */
package seltevo.billing.server.admin.auth.http;

import seltevo.billing.server.admin.auth.Auth;
import seltevo.billing.server.admin.auth.AuthException;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.io.Base64;

public abstract class HttpAuth<A extends HttpLogin, B, C, D> extends Auth<A, HttpServletRequest, B, C, D>
{
	private Setup setup;
	/**
	 * The session key comes from the concrete subclass name, so different subclasses keep separate
	 * session entries.
	 */
	private String loginPath = getClass().getName() + ".HttpLogin";
	private String encoding;

	public HttpAuth(Setup setup)
	{
		this.setup = setup;
		if(this.setup != null)
			encoding = this.setup.get("encoding", "UTF-8");
	}

	@Override
	public A login(HttpServletRequest request, B b, C c, D d) throws AuthException
	{
		try
		{
			HttpSession session = request.getSession();
			// When a login is found here, every check below is skipped.
			A a = (A)session.getAttribute(loginPath);

			if(a == null)
			{
				String[] baseAuth = getBasicAuth(request);

				a = getLogin(request, b, c, d, baseAuth);

				boolean needCertificateAuth = isNeedCertificateAuth(a, b, c, d);

				// Certificate auth implies a secure connection, so either requirement rejects a
				// non-secure request before credentials are examined.
				if((needCertificateAuth || isNeedSecureConnection(a, b, c, d)) && !request.isSecure())
					throw new HttpAuthException(HttpAuthError.NEED_SECURE_CONNECTION, "Необходимо SSL/TLS соединение.");

				if(isNeedBaseAuth(a, b, c, d))
				{
					if(baseAuth == null)
						throw new HttpAuthException(HttpAuthError.NEED_BASE_AUTH, "Необходима BASE аутентификация.");

					// The user name must match exactly, and the password is compared as a char
					// array.
					if(!baseAuth[0].equals(a.login) || !Arrays.equals(baseAuth[1].toCharArray(), a.password))
						throw new HttpAuthException(HttpAuthError.LOGIN_PASSWORD_ERROR, "Неверный пароль.");
				}

				if(isNeedCertificateAuth(a, b, c, d))
				{
					// Only the first certificate of the chain, the client's own, is checked.
					X509Certificate[] certs = (X509Certificate[])request.getAttribute("javax.servlet.request.X509Certificate");

					if(certs != null && certs.length > 0)
					{
						X509Certificate cert = certs[0];

						boolean certOk = false;

						try
						{
							cert.checkValidity(new Date());
							certOk = true;
						}
						catch(CertificateExpiredException e1)
						{
							throw new HttpAuthException(HttpAuthError.CERTIFICATE_EXPIRED, "Клиентский сертификат просрочен.");
						}
						catch(CertificateNotYetValidException e1)
						{
							throw new HttpAuthException(HttpAuthError.CERTIFICATE_NOT_YET_VALID, "Клиентский сертификат еще не активен.");
						}

						try
						{
							// The key must equal the login's stored key and pass checkCertificate;
							// an AuthException propagates unchanged, and any other exception
							// counts as rejection.
							certOk = a.getPublicKey().equals(cert.getPublicKey()) && checkCertificate(cert);
						}
						catch(AuthException auth)
						{
							throw auth;
						}
						catch(Exception e)
						{
							certOk = false;
							log.error("HttpAuth. Ошибка получения(сравнения) открытого ключа у клиентского сертификата.");
							e.printStackTrace();
						}

						if(!certOk)
							throw new HttpAuthException(HttpAuthError.CERTIFICATE_NOT_VALID, "Клиентский сертификат отклонен системой.");
					}
					else
					{
						throw new HttpAuthException(HttpAuthError.CERTIFICATE_NOT_VALID, "Клиентский сертификат не предоставлен.");
					}
				}
			}
			return a;
		}
		catch(AuthException auth)
		{
			throw auth;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new HttpAuthException(HttpAuthError.SYSTEM_ERROR, "Внутренняя ошибка сервера.");
		}
	}

	protected abstract A getLogin(HttpServletRequest request, B b, C c, D d, String[] baseAuth) throws AuthException;

	protected abstract boolean isNeedBaseAuth(A a, B b, C c, D d);

	protected abstract boolean isNeedSecureConnection(A a, B b, C c, D d);

	protected abstract boolean isNeedCertificateAuth(A a, B b, C c, D d);

	protected boolean checkCertificate(X509Certificate cert) throws AuthException
	{
		return true;
	}

	/**
	 * Returns {user, password} from an "Authorization: Basic" header, or null when the header is
	 * absent, uses another scheme, lacks a colon after a non-empty user, or conversion fails.
	 */
	protected final String[] getBasicAuth(HttpServletRequest request)
	{
		String userName = null;
		String userPswd = null;

		String  authorization = request.getHeader("Authorization");
		if(authorization != null && authorization.startsWith("Basic "))
		{
			authorization = authorization.substring(6).trim();
			String unencoded = Base64.decode(authorization, "UTF-8");
			int colon = unencoded.indexOf(':');

			// colon > 0 rejects an empty user name; "bob:a:b" splits at the first colon into user
			// "bob" and password "a:b".
			if(colon > 0)
			{
				try
				{
					userName = unencoded.substring(0, colon);
					userName = Utils.charsetConvert(userName, encoding);

					userPswd = unencoded.substring(colon + 1);
					userPswd = Utils.charsetConvert(userPswd, encoding);
				}
				catch(Exception ex)
				{
					userName = null;
					userPswd = null;
					ex.printStackTrace();
				}
			}
		}

		if(userName != null && userPswd != null)
			return new String[]{userName, userPswd};
		else
			return null;
	}
}
