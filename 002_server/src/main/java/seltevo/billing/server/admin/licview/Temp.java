/*
 * A single instance, built when the class initializes, reads license strings from settings,
 * decrypts each one with an RSA key embedded as hex, and keeps the kernel license number, version
 * and firm name together with per-module license lists. Settings come from a separate Preferences
 * file when a certain classpath resource exists, and from Setup otherwise. A module license counts
 * only when its kernel number matches the kernel license. The getM methods answer from those
 * lists, or from the database for current contract counts.
 */
package seltevo.billing.server.admin.licview;

import seltevo.billing.common.TimeUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

/**
 * Внимательно следите за модификациями этого класса.
 *
 */
public class Temp
{
	private static final Temp temp_ = new Temp();

	/**
	 * Starts true, is cleared by any exception in the constructor, and is then ANDed with the
	 * kernel license checks at the end.
	 */
	private boolean	_keysOK = true;

	private String _firmName;

	private String _licenseNumber;

	private String _licenseVersion;

	/**
	 * Module license numbers already seen; a repeated number is skipped, so the same license
	 * stored twice adds no extra contracts.
	 */
	private Set<String>	_modulesLicenseNumbers	= new HashSet<String>();

	private Map<String, ModuleFL>	_modulesLicenses	= new HashMap<String, ModuleFL>();

	/**
	 * Cache of per-module contract counts, filled only by countContractsForModule.
	 */
	private Map<String, Integer>	_modulesContractCount = new HashMap<String, Integer>();

	public static Temp getTemp()
	{
		return temp_;
	}

	public Temp()
	{
		Preferences setup;
		
		if ( Temp.class.getResource( Utils.swapWords("d/ta/ail.crpporeitse") ) != null )
		{
			setup = new Preferences( Utils.swapWords("adatl.ci") );
		}
		else
		{
			setup = Setup.getSetup();
		}
		
		String rsaPrvKeyNew = "<RSA_PRIVATE_KEY_HEX>";
		String licence = null;
		try
		{
			// The hex string is decoded to PKCS#8 bytes and turned into an RSA private key.
			PKCS8EncodedKeySpec ksKeySpecPKCS8 = new PKCS8EncodedKeySpec(Utils.hexStringToBytes( rsaPrvKeyNew ) );
			KeyFactory kf = KeyFactory.getInstance("RSA");
			RSAPrivateKey privateKey = (RSAPrivateKey) kf.generatePrivate( ksKeySpecPKCS8 );


			licence = setup.get("lic.kernel", null );

			if(licence != null)
			{
				// The decrypted number's bytes are read as Cp1251 text made of
				// underscore-separated tokens. The third token becomes the license number, the
				// fourth the version and the fifth the firm name. If there are too few tokens,
				// nextToken throws, the exception is caught below, and _keysOK becomes false.
				BigInteger decryptedLic = decrypt(privateKey, new BigInteger(Utils.hexStringToBytes( licence ) ) );
				licence = new String( decryptedLic.toByteArray() , "Cp1251");
				if(licence.startsWith("bgbilling_kernel"))
				{
					StringTokenizer st = new StringTokenizer(licence, "_");
					st.nextToken(); // bgbilling
					st.nextToken(); // kernel
					_licenseNumber = st.nextToken(); // lic
					_licenseVersion = st.nextToken(); // ver
					_firmName = st.nextToken(); // firma
				}

				// Every entry under the licence prefix is treated as a possible module license.
				ParameterMap pairs = setup.sub("licence");
			
				for(Map.Entry<String, String> licenceEntry : pairs.entrySet())
				{
					decryptedLic = decrypt(privateKey, new BigInteger(Utils.hexStringToBytes( licenceEntry.getValue() ) ) );
					String licenceID = new String(decryptedLic.toByteArray(), "Cp1251");
					if(licenceID != null && licenceID.startsWith("bgbilling"))
					{
						StringTokenizer st = new StringTokenizer(licenceID, "_");
						st.nextToken(); // bgbilling
						if(st.nextToken().equals("module"))
						{
							String licenceNum = st.nextToken(); // lic
							if(!_modulesLicenseNumbers.contains(licenceNum))
							{
								_modulesLicenseNumbers.add(licenceNum);
								String kernelLicenseNumber = st.nextToken(); // kernelLic
								// If no kernel license was read, _licenseNumber is null, and this
								// call throws. The remaining entries are skipped, and _keysOK
								// becomes false.
								if(_licenseNumber.equals(kernelLicenseNumber))
								{
									String moduleName = st.nextToken(); // module
									String contractCount = st.nextToken(); // contr
									Calendar toDate = TimeUtils.parseCalendar(st.nextToken(), "dd.MM.yyyy"); // date

									ModuleFL moduleLic = _modulesLicenses.get( moduleName );
									if ( moduleLic == null )
									{
										moduleLic = new ModuleFL();
										_modulesLicenses.put( moduleName, moduleLic );
									}
									// Several licenses for one module pile up in one ModuleFL, and
									// each keeps its own end date and contract count.
									moduleLic.addLicense( new FL( toDate , Utils.parseInt(contractCount, 0) ) );
								}
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			_keysOK = false;
		}
		// Requires a kernel license number and a version equal to "3.5", as well as no earlier
		// exception.
		_keysOK = (_licenseNumber != null && _licenseVersion != null && _licenseVersion.equals("3.5") ) && _keysOK;
	}

	/**
	 * Закрытый ключ RSA, операция дешифровки.
	 */
	public static final BigInteger decrypt(RSAPrivateKey privateKey, BigInteger input) throws Exception
	{
		// expect input < n
		BigInteger n = privateKey.getModulus();
		// The input must lie in the range 0 to n-1.
		if(input.compareTo(BigInteger.ZERO) < 0 || input.compareTo(n.subtract(BigInteger.ONE)) > 0)
		{
			throw new IllegalArgumentException("representative out of range");
		}

		// Only non-CRT keys are accepted; decryption is the plain modular power input^d mod n.
		if(!(privateKey instanceof RSAPrivateCrtKey))
		{
			BigInteger d = privateKey.getPrivateExponent();
			BigInteger result = input.modPow(d, n);
			return result;
		}
		else
		{
			throw new IllegalArgumentException("privateKey is RSAPrivateCrtKey");
		}
	}

	public String getFirmTitle()
	{
		return _firmName;
	}

	/**
	 * Количество договоров модуля; при refreshContractCount значение перечитывается из БД.
	 */
	private int countContractsForModule( Connection con , String moduleName , boolean refreshContractCount ) throws SQLException
	{
		int result = 0;
		
		// When this is false, only the cached value is returned, and a module never counted gives
		// 0.
		if ( refreshContractCount )
		{
			// The query text comes from Utils.swapWords; its only parameter is the module name,
			// and the first column of the first row is cached.
			StringBuffer query = new StringBuffer( Utils.swapWords("ESELTCC UOTNc(di )RFMOc nortca_tomudel") + " ");
			query.append( Utils.swapWords("ELTFJ IO NomudelO  Nomudeli. d =octnartcm_dolu.eimd") + " ");
			query.append( Utils.swapWords("ELTFJ IO NoctnartcO  Noctnartci. d =octnartcm_dolu.eicd") + " ");
			query.append( Utils.swapWords("HWRE Eomudeln.ma e =?") + " ");
			query.append( Utils.swapWords("na dc(nortca.tadet 1sin lu lroc nortca.tadet 1<  =on(w ))") + " ");
			query.append( Utils.swapWords("na dc(nortca.tadet 2sin lu lroc nortca.tadet 2=>n wo)() ") + " ");
			
			PreparedStatement ps = con.prepareStatement( query.toString() );
			ps.setString( 1 , moduleName );
			ResultSet rs = ps.executeQuery();
			
			if ( rs.next() )
			{
				_modulesContractCount.put( moduleName , rs.getInt( 1 ) );
			}
			
			rs.close();
			ps.close();
		}
		
		Integer resultInteger = _modulesContractCount.get( moduleName );
		if ( resultInteger != null )
		{
			result = resultInteger;
		}

		return result;
	}
	
	/**
	 * Возвращение отсортированного списка имен модулей
	 */
	public List<String> getMName()
	{
		List<String> l = new ArrayList<String>();
		l.addAll( _modulesLicenses.keySet() );

		// Natural String ordering, so it is case-sensitive.
		Collections.sort( l , new Comparator<String>() {
			@Override
			public int compare( String o1, String o2 )
			{
				return o1.compareTo( o2 );
			}
		} );

		return l;
	}


	/**
	 * Возвращение максимально разрешенного количества договоров по модулю для действуюбщих лицензий
	 */
	public int getMMaxContract( String moduleName )
	{
		// Modules with no license give 0 allowed contracts.
		ModuleFL lic = _modulesLicenses.get( moduleName );
		if ( lic != null )
		{
			return lic.getCompetentContractCount();
		}
		return 0;
	}

	/**
	 * Возвращаем текущее количество договоров в БД для модуля
	 */
	public int getMCurrContract( String moduleName )
	{
		// A pooled connection is used and is closed in finally even when the query fails; a
		// failure returns 0.
		Connection con = Setup.getSetup().getDBConnectionFromPool();

		int contractCount = 0;
		try
		{
			contractCount = countContractsForModule( con , moduleName , true );
		}
		catch (SQLException e)
		{
			return contractCount;
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}

		return contractCount; 
	}

	/**
	 * Возвращение даты окончания действия лицензии для модуля
	 */
	public Calendar getMDateAvail( String moduleName )
	{
		// An unknown module gets the current moment. A known one gets a copy of the latest end
		// date among its licenses.
		ModuleFL lic = _modulesLicenses.get( moduleName );
		if ( lic == null )
			return Calendar.getInstance();
		
		return lic.getAvailDate();
	}
	
}
