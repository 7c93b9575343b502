package unnamed;

import com.ibm.km.sslite.CL3;

import java.util.StringTokenizer;

public class SSLContext
    implements Cloneable
{

    
    /**
     * Toolkit version code.
     */
    public static final int VERSION = 328;

    
    /**
     * Toolkit version string.
     */        
    public static final String VERSION_STRING = "SSLite 3.28.0885 (km/Prod)";
        
    
    /**
     * Native code library version string.
     */        
    public static final String NATIVE_VERSION = CL3.VERSION;
                

        
    public static final byte[] NULL_BYTE = { 0 };
    public static final String NULL_NAMES[] = { "NULL" };

    
    /**
     * When set, sockets created with this context read records on a thread of their own
     * instead of blocking the reading caller.
     */
    public boolean asynchronous;
    

    /**
     * When set, certificate lookups collect the matches of all handlers.
     */
    public boolean multiRecord;

    
    
    /**
     * Selects protocol version 768 in {@link #getProtocolVersion()}.
     */
    public boolean ssl3Enabled = true;

    
    
    /**
     * Selects protocol version 512 in {@link #getProtocolVersion()} when
     * {@code ssl3Enabled} is not set.
     */
    public boolean ssl2Enabled = true;

    
    public boolean enabled = true;
    
    
    public boolean closed;

    /**
     * Debug output switch, set from http.traceLevel by HttpConnection.
     */
    public boolean debug;

    
    
    /**
     * Cipher suite identifiers, in the order of {@code SUITE_NAMES}.
     */
    public static final short SUITE_IDS[] =
    {
        4, 5,
        9, -258,
        10, -257,
        100, 98,
        3, 8,
        6, 1,
        2
    };

    
    
    public static String[]
    	SUITE_NAMES = 
            (String[])parseSuites(
                "SSL_RSA_WITH_RC4_128_MD5 SSL_RSA_WITH_RC4_128_SHA "
            	+ "SSL_RSA_WITH_DES_CBC_SHA SSL_RSA_FIPS_WITH_DES_CBC_SHA "
            	+ "SSL_RSA_WITH_3DES_EDE_CBC_SHA SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA "
            	+ "SSL_RSA_EXPORT1024_WITH_RC4_56_SHA SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA "
            	+ "SSL_RSA_EXPORT_WITH_RC4_40_MD5 SSL_RSA_EXPORT_WITH_DES40_CBC_SHA "
            	+ "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5 SSL_RSA_WITH_NULL_MD5 "
            	+ "SSL_RSA_WITH_NULL_SHA ",
                    (String[])null, false
                );    
	
    
    public static final String suiteName(short a)
    {
    	int i = 0;
        do
        {
            if(a == SUITE_IDS[i])
            	return(SUITE_NAMES[i]);        	
        }
        while(++i < SUITE_IDS.length);
        return("<UNKNOWN>");
    }
    
    
    
    private static int idCounter;
    
    private static synchronized int nextId()
    {
        return(idCounter++);
    }

    
    /** Called with the server's time from the ServerHello, in milliseconds. */
    public void onServerTime(Object owner,long serverTime){}
    

    private static final int DEFAULT_TIMEOUTS[][] =
    {
        { 0, 3600 }, { 0, 86400 }, { 0, 600 },
    };
    

        /**
         * Context ID.
         */
        public int contextId;


        public boolean dirty;

        
        /**
         * Splits a space separated list. Without a table the names are returned
         * as a {@code String[]}; with a table each name is looked up in it and the
         * matching {@code SUITE_IDS} entries are returned as a {@code short[]}.
         */
        public static final Object parseSuites(String text,String table[],boolean generate)
        {
            StringTokenizer st = new StringTokenizer(text);
            single: {
            	int n;
            	if(0 < (n = st.countTokens())) {
            		String[] name = null;
            		short[] values = null;
            		if(table == null)
            			name = new String[n];
            		else
            			values = new short[n];
            		int j = 0;
            		for(int i = 0; i < n; i++)
                    {
            			String line = st.nextToken();                            
            			if(table != null) {
            				if(line.startsWith("TLS")) // Convert to SSL
            					line = new StringBuffer().append("SSL").append(line.substring(3)).toString();
            				int k = 0;
            				while(true)
                            {
            					if(k >= table.length)                        
            						break single; // Name not in the table
            					
            					if(line.equals(table[k])) {
        							values[j] = SUITE_IDS[k];
        							int l = j;
        							do
        							{
        								if(--l < 0) { // Not listed yet
        									j++;
        									break;
        								}
        							}
        							while(values[l] != values[j]);
        							break;
            					}
            					k++;
                            }
            			}
                        else
        					name[i] = line;            			
                    }
            		if(table == null)
        				return(name);
        			if(j < n) {
        				short tmp$[] = values;
        				values = new short[j];
        				System.arraycopy(tmp$, 0, values, 0, j);            					
        			}
        			return(values);            		
            	}
            }
            throw new StoreException(1);
        }

        
        
        /**
         * Cipher suite identifiers of this context.
         */
        public short suiteIds[] = SUITE_IDS;

        
        public byte[] nullBytes = NULL_BYTE;
        
               
        public int timeouts[] = { 0, 3600000, 120000 };

        
        
    	public ObjectStore[] handlers;
        public int count;

        /**
         * Creates the context with room for two handlers.
         */        
        public SSLContext()
        {
            CL3.fillRandom(null, new byte[0] , 0, 0);


            handlers = new ObjectStore[2];
            contextId = nextId();
        }

        
        public final int getProtocolVersion()
        {
    	    return(ssl3Enabled?768:(ssl2Enabled?512:0));
        }
        

        
        public synchronized void addHandler(ObjectStore handler)
        {
            if(handler != null)
            {
            	int i;
            	for(i = 0; i < count && handler != handlers[i]; i++);
            	if(i == count)
                {
                	if(handlers.length == count)
                    {
                		ObjectStore tmp[] = handlers; 
                		handlers = new ObjectStore[i + 2];
                    	System.arraycopy(tmp,0, handlers, 0,i);
                    }
                	handlers[count++] = handler;
                }
                byte bytes[]; // Seed the random generator with the handler's random bytes
            	if((bytes = handler.getRandomBytes(32)) != null)
            		CL3.seedRandom(null,bytes, 0, 32);
            }            
            dirty = true; // Re-evaluate handlers configuration
        }

        
        
        public boolean isAcceptable(Object selector, SessionCacheEntry session){return true;}    
        public boolean isAcceptable(Object selector, SessionCacheEntry session, byte[] bytes){return true;}    

        /**
         * Verification method for a certificate that no handler accepts.
         * @param owner caller supplied object
         * @param certificate certificate to verify
         * @return {@code false} by default
         */        
        public boolean isTrusted(Object owner,Certificate2 certificate){return false;}
        
        /**
         * Verification method called once the certificate chain accepted by a
         * handler has been checked.
         * @param owner caller supplied object
         * @param self certificate to verify
         * @return {@code true} by default
         */
        public boolean acceptIssuer(Object owner, Certificate2 self)
    	{
        	return(true);
    	}



    	public boolean onExpiredCertificate(Object owner, Certificate2 certificate, Certificate2 failed, StoreException exception){return false;}
    	    

        /**
         * Whether cipher suites without a server certificate may be used.
         * @return {@code false} by default
         */
        public boolean allowAnonymous(Object owner){return false;}
    	

        
    
        /**
         * Selects one of the certificates collected from the handlers.
         * @return the first certificate by default
         */
    	public Certificate2 selectCertificate(Object owner, Certificate2[] certificates) {
    		return(certificates[0]);
    	}
    
    		
    
    	/**
    	 * Fallback lookup used when no handler returns a certificate.
    	 * 
    	 * @return a certificate to be used, or {@code null} by default
    	 */
    	public Certificate2 findFallbackCertificate(Object owner, byte[] authorities, int offset, int length, int keyType,boolean rootOnly) {
    		return(null);
    	}
    	
    	
        
        
        public synchronized boolean checkCertificate(Object owner,Certificate2 certificate, boolean ground)
    		throws StoreException
    	{
        	for(int i = 0; i < count; i++)
            {
                if(handlers[i].isReachable(certificate, ground)) {
                    Certificate2 using = certificate;
                    Certificate2 gone;  // Last processed certificate
    
                    do
                    {
                        try {
                        	using.checkValidity(true);
                        }
                        catch(StoreException e) {
                            if(e.code == 2)
                                throw e;
                            if(!onExpiredCertificate(owner, certificate, using, e))
                        		throw e;
                        }
                    
                        if(using.findRevocation()) {
                        	StoreException revoked = new StoreException(25);
                        	if(!onExpiredCertificate(owner, certificate, using, revoked))
                    		   throw revoked;
                        }
                        gone = using;
                    }
                    while((gone.issuerCert != gone) && (null != (using = gone.issuerCert)));
                    return(acceptIssuer(owner, certificate));
                }
            }
        	if(certificate.findRevocation()) {
        		StoreException revoked = new StoreException(25);
    			if(!onExpiredCertificate(owner, certificate, certificate, revoked))
            		throw revoked;
    		}	
        	return(isTrusted(owner,certificate));
    	}
        
        
        
    	public synchronized Certificate2 findClientCertificate(Object owner, byte[] authorities, int offset, int length, int keyType,boolean rootOnly)
    	{	    	        	       
    		Certificate2 result[] = null;
    		do
    		{
    			dirty = false;
                for(int i = 0; i < count; i++) {
                	try {
                		if(multiRecord) {
                			Certificate2 found[];
                			if(null != (found = handlers[i].findMatching(authorities, offset, length, keyType,(authorities == null)))) {
                				if(result == null)
                					result = found;
                				else
                                {
                                	Certificate2 tmp$1[] = result;
                                	result = new Certificate2[tmp$1.length + found.length];
                                	System.arraycopy(tmp$1, 0, result, 0, tmp$1.length);
                                	System.arraycopy(found, 0, result, tmp$1.length, found.length);
                                }
                			}
                			continue;
                		}                			
                		Certificate2 certificate;
                		if(null != (certificate = handlers[i].findByKind(keyType, rootOnly,(null == authorities))))
                			return(certificate);
                	}
                	catch(Exception e){}                    	
                }
                if(result != null)
                	return(selectCertificate(owner, result));
                Certificate2 certificate;
                if(null != (certificate = findFallbackCertificate(owner, authorities, offset, length, keyType, rootOnly)))
                	return(certificate);                    
            }
    		while(dirty);
    		return(null);
    	}
    


    public Object clone()
        throws CloneNotSupportedException
    {
        SSLContext c = (SSLContext)super.clone();
    	c.timeouts = (int[])timeouts.clone();
    	c.handlers = (ObjectStore[])handlers.clone();
        return(c);
    }

}
