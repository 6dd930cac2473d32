package com.pelvaro.client.certificatehandling;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.pelvaro.context.EmassApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Custom TrustManager for SSL connections: certificate chains rejected by the
 * standard trust manager can still be accepted by the user.
 */
public class CtxsX509TrustManager implements X509TrustManager
{
  private static final String jsseCacertsPath = System.getProperty("java.home") + File.separator + "lib"
      + File.separator + "security" + File.separator + "jssecacerts";

  private X509TrustManager m_standardTrustManager = null;

  private ArrayList<X509Certificate[]> m_UserAcceptedCertChains;
  private ValidateCertificateCallback m_userValidateCertCallback;

  public CtxsX509TrustManager(Context context,ValidateCertificateCallback userValidateCertCallback) throws NoSuchAlgorithmException, KeyStoreException 
  {
	 
    /**
     * Initialize the trust store:
     * 1) If the system property "javax.net.ssl.trustStore" is set,
     *    read in the file it points to as the trust store.
     *
     * 2) Otherwise load the bundled "cacerts.bks" asset.
     *
     * 3) Add the bundled root certificate to the trust store.
     *    Unless otherwise overridden by "javax.net.ssl.trustStoreType",
     *    the trust store uses the default keystore type.
     */
	KeyStore trustStore = null;
	InputStream localFileInputStream = null;
	InputStream is = null;
	try 
	{    
		Map<String, Certificate> map = new HashMap<String, Certificate>();
		//add  Root cert
		AssetManager mgr=EmassApplication.getInstance().getResources().getAssets();	
		is = mgr.open("CNOOC_Root_CA.cer");
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Certificate ca = cf.generateCertificate(is); 
		map.put("CNOOC_Root_CA", ca);
						       
		if (System.getProperty("javax.net.ssl.trustStore", null) != null)
		{
			File SystemFile = new File(System.getProperty("javax.net.ssl.trustStore", jsseCacertsPath));
			localFileInputStream = new FileInputStream(SystemFile);
		}
		else
		{
			try 
			{        	  
				AssetManager assetManager = EmassApplication.getInstance().getResources().getAssets();
				localFileInputStream = assetManager.open("cacerts.bks");
				Log.i("bug","localFileInputStreamAssetManager  "+localFileInputStream);
			} 
			catch (Exception e) 
			{
				Log.i("bug","System.getProperty    "+e);
			}
		}
	 
		KeyStore keyStore = null;
		keyStore =  KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType",KeyStore.getDefaultType()));
		trustStore = keyStore;
		Log.i("certificate","keyStore.getType() "+keyStore.getType());
		Log.i("certificate","javax.net.ssl.trustStoreType   " + System.getProperty("javax.net.ssl.trustStoreType"));
		Log.i("certificate","KeyStore.getDefaultType()"+KeyStore.getDefaultType());
		Log.i("certificate","localFileInputStream  "+localFileInputStream);
		String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword", null);
		Log.i("certificate","trustStorePassword  "+((trustStorePassword == null)? "null" : "****"));
		keyStore.load(localFileInputStream, (trustStorePassword == null)? null : trustStorePassword.toCharArray());            

		Set<Map.Entry<String, Certificate>> set = map.entrySet();
		for (Map.Entry<String, Certificate> entry : set) 
		{
			String key = entry.getKey();
			keyStore.setCertificateEntry(key, (Certificate) entry.getValue());
		}
 
		Log.i("certificate","keyStore.size()"+keyStore.size());
	} 
	catch (Exception e) 
	{
        e.printStackTrace();
	}
	finally
	{
		closeQuietly(is);
		closeQuietly(localFileInputStream);
	}
      
 
    /**
     * Try and load the standard trust manager
     */
    TrustManagerFactory standardTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());        
    standardTrustManagerFactory.init(trustStore);
    TrustManager trustManagers[] = standardTrustManagerFactory.getTrustManagers();     
    m_standardTrustManager = (X509TrustManager) trustManagers[0];        
    
   
    /**
     * Certificate chains the user has explicitly accepted; starts empty
     */
    m_UserAcceptedCertChains = new ArrayList<X509Certificate[]>();

    /**
     * Set the callback to use to prompt user if certificate chain not trusted
     */
    m_userValidateCertCallback = userValidateCertCallback;
   
    
  }
  
  private static void closeQuietly(InputStream s)
  {
	  if (s != null)
	  {
		  try
		  {
			  s.close();
		  }
		  catch (IOException e)
		  {
		  }
	  }
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException 
  {
	  m_standardTrustManager.checkClientTrusted(chain, authType);
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
	  Log.v("trustcheck","checkServerTrusted =");
	  try
	  {
		  Log.v("trustcheck","begin m_standardTrustManager.checkServerTrusted ="); 
		  m_standardTrustManager.checkServerTrusted(chain, authType);
		  Log.v("trustcheck","end m_standardTrustManager.checkServerTrusted ="); 
		  return;
      }
	  catch (CertificateException ce)
	  {
		  Log.v("trustcheck","CertificateException ="+ce); 
		  Log.i("SSL", " CertificateException");
		  /**
		   * if the certificate chain has been specified as explicitly trusted
           *  return without throwing an exception
           */
          for (X509Certificate[] acceptedChain : m_UserAcceptedCertChains)
          {
        	  if (acceptedChain != null)
        	  {
        		  Log.v("trustcheck","chain.length ="+acceptedChain.length); 
        		  Log.v("trustcheck","certChain.length ="+chain.length); 
        		  if (acceptedChain.length == chain.length)
        		  {
        			  int i = 0;
        			  while (i < acceptedChain.length && acceptedChain[i].equals(chain[i]))
        				  i++;
  
        			  if (i == acceptedChain.length)
        			  {
        				  Log.v("trustcheck","i == chain.length ="); 
        				  return;
        			  }
        		  } 
        	  }
          }
          
          Log.v("trustcheck","promptUserForCertificateChainTrust");      
          /**
           * the standard trust manager failed, so give the user
           * a chance to validate the chain.
           */
          if (!m_userValidateCertCallback.promptUserForCertificateChainTrust(chain))
          {
        	Log.v("trustcheck","throw new CertificateException(Certificate rejected by user)");   
    	  	throw new CertificateException("Certificate rejected by user"); 
          }

          /**
           * if we reach this point, we can add the certificate chain
           * to the user's list of explicitly accepted certificate chains
           */        
          m_UserAcceptedCertChains.add(chain);
      }
  }

  public X509Certificate[] getAcceptedIssuers()
  {
    return null;
  }
}
