/*
 * Downloads a URL's body as one string, following redirects itself and optionally through an HTTP
 * proxy. fetchText fills in defaults and hands off to fetchTextWithOptions. That method opens one
 * connection per hop until it gets a non-redirect response, reads the body line by line, then
 * closes the reader and the connection. Any failure, checked or not, reaches the caller undeclared
 * through rethrowUnchecked.
 */
package com.valsano.perfectplayer.plugins;

import com.valsano.perfectplayer.util.LogoFileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

/**
 * Blocking text download that follows HTTP 301, 302, 303, 307 and 308 redirects by hand.
 */
public class HttpFetcher
{

  /**
   * Uses 8000 ms connect and read timeouts and no proxy, and joins lines with no separator, so the
   * body's line breaks are lost.
   */
  public static String fetchText(final String p_address, final String p_charset)
  {
    boolean keepLines = false;
    int readTimeout = 8000;
    int connectTimeout = 8000;
    return HttpFetcher.fetchTextWithOptions(p_address, p_charset, connectTimeout, readTimeout, keepLines, null);
  }

  public static String fetchTextWithOptions(final String p_address, final String p_charset,
                                            int p_connectTimeout, int p_readTimeout,
                                            boolean p_keepLines, String p_proxy)
  {
    try
    {

      BufferedReader reader = null;
      URLConnection urlConnection = null;
      Proxy holdProxy = null;

      try
      {

        // The proxy string is "host" or "host:port". A missing or unparsable port falls back to
        // 8080, so "myproxy:" and "myproxy:abc" both connect to port 8080. A null or empty string
        // means a direct connection.
        if (p_proxy != null && p_proxy.length() > 0)
        {
          String proxAddress = p_proxy;
          String proxPort = "";
          int proxPortInt = 8080;
          int colon = p_proxy.indexOf(':');
          if (colon >= 0)
          {
            proxAddress = p_proxy.substring(0, colon);
            proxPort = p_proxy.substring(colon + 1);
            try
            {
              proxPortInt = Integer.parseInt(proxPort);
            }
            catch (Exception ex)
            {

            }
          }
          holdProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxAddress, proxPortInt));
        }

        String address = p_address;

        // Counts redirect hops across the loop so that a redirect cycle cannot run forever.
        int nRed = 0;
        while (true)
        {

          URL url = new URL(address);
          // Releases the previous hop's connection before opening the next, so at most one
          // connection is held at a time.
          LogoFileUtils.disconnectQuietly(urlConnection);
          urlConnection = (holdProxy == null) ? url.openConnection() : url.openConnection(holdProxy);
          urlConnection.setConnectTimeout(p_connectTimeout);
          urlConnection.setReadTimeout(p_readTimeout);

          // Only HTTP(S) connections get redirect handling and the User-Agent header. Other
          // schemes break straight out and read the body.
          if (urlConnection instanceof HttpURLConnection)
          {

            ((HttpURLConnection)urlConnection).setInstanceFollowRedirects(false);

            // Every hop sends the same fixed browser User-Agent header.
            urlConnection.setRequestProperty("User-Agent",
              "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0");

            // Reading the response code sends the request. Only 301, 302, 303, 307 and 308 loop back. Location is
            // resolved against the current address, so relative targets work, and following by
            // hand also lets a hop switch between http and https. Any other code falls through to
            // reading the body.
            if (LogoFileUtils.isRedirect(((HttpURLConnection)urlConnection).getResponseCode()))
            {
              nRed++;
              // Ten redirects are allowed. The eleventh throws, and the exception leaves the
              // method through the outer catch.
              if (nRed > 10)
              {
                throw new IOException("Too many URL redirects: " + nRed);
              }
              String location = urlConnection.getHeaderField("Location");
              URL base = new URL(address);
              url = new URL(base, location);
              address = url.toExternalForm();
              continue;
            }

          }

          break;
        }

        // With no charset given, InputStreamReader decodes with the platform default charset. A
        // name Charset.forName doesn't know throws, and that exception propagates the same way.
        if (p_charset == null)
        {
          reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        }
        else
        {
          Charset ch = Charset.forName(p_charset);
          reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), ch));
        }

        StringBuilder result = new StringBuilder();
        String line = null;

        while (true)
        {
          line = reader.readLine();
          if (line == null)
          {
            break;
          }
          else
          {
            // readLine strips line terminators. With p_keepLines, lines are joined by "\n" and
            // nothing trails, so "a\r\nb\n" becomes "a\nb". Without it, the result is "ab".
            if (p_keepLines && result.length() > 0)
            {
              result.append("\n");
            }
            result.append(line);
          }
        }

        return result.toString();
      }
      finally
      {
        // Runs on success and on failure alike, so the stream and connection are released even
        // when reading throws.
        if (reader != null)
        {
          reader.close();
        }
        LogoFileUtils.disconnectQuietly(urlConnection);
      }
    }
    catch (Throwable ex)
    {
      // Rethrows the original exception unchanged. The throw keyword is there only to satisfy the
      // compiler, because rethrowUnchecked never returns.
      throw HttpFetcher.<RuntimeException>rethrowUnchecked(ex);
    }
  }

  // Rethrows any throwable, checked ones included, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable p_thrown) throws T
  {
    // Because of erasure, the cast to T is not checked at runtime, so a checked exception passes
    // through without being wrapped.
    throw (T)p_thrown;
  }

}
