package com.ibm.km.sslite.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import unnamed.HttpURLConnectionImpl;

/** This is the stream handler for the https protocol.
  */

public class Handler 
extends URLStreamHandler
{

/*-----------------------------------------------------------------------------------------------*/
/** The proxy host and port to connect through, if any
  */
public String proxy=null;
/**
 * Defaults are a null proxy and port -1. soTimeout stays 0 unless the three-argument constructor
 * sets it.
 */
public int proxyPort=-1;
public int soTimeout;

/*-----------------------------------------------------------------------------------------------*/
/** Create a new Https hook
  */

public Handler() {
}

/*-----------------------------------------------------------------------------------------------*/
/** Create a new Https hook with a default proxy
  * @param proxy The proxy
  * @param proxyPort The port number on the proxy
  */
public Handler(String proxy,int proxyPort) {
  this.proxy=proxy;
  this.proxyPort=proxyPort;
}
/**
 * Same as the two-argument form, plus the socket timeout.
 */
public Handler(String proxy,int proxyPort,int soTimeout) {
  this.proxy=proxy;
  this.proxyPort=proxyPort;
  this.soTimeout=soTimeout;
}

/*-----------------------------------------------------------------------------------------------*/
/** Begin using a url which may include a default proxy to get to the https url
  * @param url The url we want to talk with
  * @return A URLConnection opened up to serve us
@exception IOException
 */

public URLConnection openConnection(URL url) 
throws IOException {
  // Creates a new connection on every call and passes this handler along with its proxy and
  // timeout fields.
  return(new HttpURLConnectionImpl(url,this));
}

/*-----------------------------------------------------------------------------------------------*/
}

/* end of file */
