/*
 * Runs one HTTP transfer on its own background thread: a GET that can resume from a byte offset,
 * or a POST of a byte array or a gzip file, with the response handed to an HttpTransListener. A
 * start method stores the request fields and starts the thread. run then builds a client and
 * request, follows redirects by hand, checks the status, passes the headers and then each read
 * chunk to the listener, and retries failed attempts while the retry budget allows. The volatile
 * cancel flag is polled between steps, and the finally block frees the wake lock and connections
 * before making one of onCancel, onComplete or onError.
 */
package com.iflytek.autoupdate.http;

import android.content.Context;
import android.os.PowerManager;

import com.iflytek.autoupdate.util.Logger;
import com.iflytek.autoupdate.util.PermissionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * http 工具
 * 
 */
final class HttpDownloadThread extends Thread {

	/**
	 * Get(断点续传下载) 或 Post（请求类型）
	 */
	private int requestType; // 1-Get, 2-Byte 3-File
	
	/**
	 * Written by cancel on the caller's thread and polled by run before and after each blocking
	 * step, so it is volatile. A read that is already blocked is not interrupted; the flag is only
	 * seen once that read returns or times out.
	 */
	private volatile boolean cancelled;
	/**
	 * 重连次数
	 */
	private int retryCount;
	/**
	 * 重定向次数
	 */
	private int redirectCount;
	/**
	 * 已下载内容偏移
	 */
	private long offset;

	/**
	 * 最大重连次数(默认 0)
	 */
	private int maxRetries = 0;
    /**
     * 重连延迟时间
     */
	private int retryDelayMs = 1000;
	/**
	 * Http 请求地址
	 */
	private String url;
	private byte[] postData;

	private File postFile;

	/**
	 * Resume validator, sent as If-Match together with the Range header only when offset is above
	 * zero.
	 */
	private String etag;
	
	/**
	 * Length of the read buffer allocated at the start of run, so each onDataReceived call gets at
	 * most this many bytes.
	 */
	private int bufferSize;
	
	/**
	 * Current request. It is replaced by createHttpRequest after each redirect and aborted on
	 * every failure or cancel path.
	 */
	private HttpRequestBase request;
	
	/**
	 * Built at the start of run, then shut down and cleared in its finally block.
	 */
	private HttpClient httpClient;
	
	private Context context;
	
	private HttpTransListener listener;
	
	/**
	 * When non-null, the proxy becomes the client's default route and the credentials below apply
	 * to any auth scope.
	 */
	private HttpHost proxy;
	
	private Credentials credentials;
	
	/**
	 * Rejects a null listener up front because every exit from run ends in a listener callback.
	 * context may be null, in which case no wake lock is taken.
	 */
	public HttpDownloadThread(Context context,HttpTransListener listener) {
		this.context = context;
		this.listener = listener;
		if(this.listener==null){
			throw new NullPointerException("the OnHttpTransListener object can not be null");
		}
	}
	 
	/**
	 * Reduces a Content-Type value to its lower-case media type, so "Text/HTML; charset=UTF-8"
	 * becomes "text/html". A null value makes trim throw NullPointerException, which is caught and
	 * yields null.
	 */
	private String parseMimeType(String contentType) {
		try {
            contentType = contentType.trim();
            contentType = contentType.toLowerCase(Locale.ENGLISH);
            final int semicolonIndex = contentType.indexOf(';');
            if (semicolonIndex != -1) {
            	 contentType = contentType.substring(0, semicolonIndex);
            }
        } catch (NullPointerException npe) {
        	contentType = null;
        }
        return contentType;
	}
	
	/**
	 * A Thread runs at most once, so calling start after run has ended throws
	 * IllegalThreadStateException.
	 */
	private void ensureStarted(){
		 if(!isAlive()){
			 start();
		 }
	}
	
	/**
	 * Builds a fresh client with 20-second connect and read timeouts and automatic redirects
	 * turned off, so run can count and resolve redirects itself. It returns 0 on every shown path.
	 */
	private int createHttpClient(){
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		// http 连接超时
		HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
		// http 套接字超时
		HttpConnectionParams.setSoTimeout(params, 20 * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpClientParams.setRedirecting(params, false);
		HttpProtocolParams.setUserAgent(params, "Android/SpeechService");
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http",
				PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));

		ClientConnectionManager manager = new ThreadSafeClientConnManager(
				params, schemeRegistry);
		
		DefaultHttpClient client = new DefaultHttpClient(manager, params);
		if (proxy != null) {
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,proxy);
		}
		if (credentials != null) {
			client.getCredentialsProvider().setCredentials(AuthScope.ANY,credentials);
		}
		
		httpClient = client;
		
		return 0;
	}
	
	/**
	 * Builds the request from requestType and the current url. It is called again after each
	 * redirect, so the Range and If-Match headers carry over to the new address. It returns 20212
	 * when the file to post cannot be opened.
	 */
	private int createHttpRequest(){
		
		if(requestType==1){
			HttpGet get = new HttpGet(url);
			if (offset > 0) {
				if (etag != null) {
					get.addHeader("If-Match",etag);
				}
				// For example, offset 1000 sends "Range: bytes=1000-", which asks for everything
				// from byte 1000 to the end.
				get.addHeader("Range","bytes=" + offset + "-");
			}
			
			request = get;
			
		}else{
			
			HttpPost post = new HttpPost(url);
			try {
				if (requestType==2) {
					ByteArrayEntity entity = new ByteArrayEntity(postData);
					post.setEntity(entity);
				} else {
					// The file is sent as a non-chunked gzip body whose declared length is the
					// file size.
					InputStreamEntity entity = new InputStreamEntity(new FileInputStream(postFile), postFile.length());
					entity.setContentType("application/x-gzip");
					entity.setChunked(false);
					post.setEntity(entity);
					}
				} catch (FileNotFoundException e) {
					return 20212;
				}
			request = post;
		}
		return 0;
	}
	
	
	/**
	 * The count is raised before the test, so maxRetries 3 gives three attempts in all, and the
	 * default 0 never retries. An interrupt during the delay is printed, and the retry still goes
	 * ahead.
	 */
	private boolean shouldRetry(){
		retryCount++;
		if (retryCount < maxRetries) {
			try {
				sleep(retryDelayMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
				}
			return true;
		}
		return false;
	}
	
	
	/**
	 * 停止下载（断点续传）
	 */
	public void cancel(){
		// Only raises the flag. run notices it at its next check, aborts the request and reports
		// onCancel.
		cancelled = true;
	}
	
	/**
	 * 开始异步下载（断点续传）
	 * @param url http 请求地址
	 * @param offset 续传起始偏移量
	 * @param etag 资源唯一标识
	 * @param bufferSize 下载缓冲区大小
	 */
	public void startRangeDownload(String url,long offset,String etag,int bufferSize){
		this.requestType = 1;
		this.url = url;
		this.bufferSize = bufferSize;
		this.offset = offset;
		// Counters are reset so each start begins with the full retry and redirect budget.
		this.retryCount = 0;
		this.redirectCount = 0;
		this.etag = etag;
		ensureStarted();
	}
	/**
	 * 开始异步上传
	 * @param url http 请求地址
	 * @param data 待上传数据
	 * @param bufferSize 下载缓冲区大小
	 */
	public void startPostDownload(String url,byte[] data,int bufferSize){
		this.requestType = 2;
		this.url = url;
		this.bufferSize = bufferSize;
		this.postData = data;
		this.retryCount = 0;
		this.redirectCount = 0;
		ensureStarted();
	}


	@Override
    public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		int result = -1;
		String error = null;
		
		// A partial wake lock keeps the CPU running during the transfer. It is taken only with a
		// context and the WAKE_LOCK permission, and it is released in finally.
		PowerManager.WakeLock wakeLock = null;
		try {
			byte[] buffer = new byte[bufferSize];
			// 本次传输的已下载长度（不修改 offset 字段）
			long connectionOffset = offset;
			int nRet = 0;
			if(context!=null && PermissionUtils.checkPermission(context, PermissionUtils.WAKE_LOCK)){
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Android/SpeechService_HTTP");
				wakeLock.acquire();
			}
			nRet = createHttpClient();
			if(nRet!=0){
				result = nRet;
				error = "create http client instance error";
				return;
			}
			nRet = createHttpRequest();
			if(nRet!=0){
				result = nRet;
				error = "create http request instance error";
				return;
			}
			// Each pass sends the request once. continue means a retry or a redirect; break ends
			// the transfer with whatever result and error are set.
			while(true){
				if (cancelled) {
					break;
				}
                HttpResponse response = null;                
                try {
                	response = httpClient.execute(request);
				} catch (IllegalArgumentException e) {
					result = 20101;
					error = e.getMessage();
					request.abort();
					// On retry the error text is cleared, but the result code stays until a later
					// step overwrites it.
					if (shouldRetry()) {
						error = null;
						continue;
					}
					break;
					
				} catch (IOException e) {
					result = 20102;
					error = e.getMessage();
					request.abort();
					if (shouldRetry()) {
						error = null;
						continue;
					}
					break;
				}
				
				if (cancelled) {
					request.abort();
					break;
				}
				// A resumed request must get 206 and a fresh one 200. For example, offset 1000
				// answered with 200 gives result 21200.
				boolean partial = (offset > 0);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 301 || statusCode == 302|| statusCode == 303 || statusCode == 307) {
					 // Up to 20 redirects are followed; the 21st fails with 20105.
					 if (++redirectCount > 20) {
						 request.abort();
						 error = "redirection exceeds max of 20";
						 result = 20105;
						 break;
					 }
					 
                     Header location = response.getFirstHeader("Location");
                     if (location == null) {
                    	 request.abort();
                    	 error = "redirection location is null";
                    	 result = 20103;
                    	 break;
                     }
                     try {
                    	 url = new URI(url).resolve(new URI(location.getValue())).toString();
                     	} catch (URISyntaxException e) {
                     		result = 20103;
                     		error = e.getMessage();
                     		request.abort();
                     		break;
                     	}
                     	request.abort();
                     	nRet = createHttpRequest();
                     	if(nRet!=0){
                     		result = nRet;
                     		error = "create http request instance error";
                     		break;  
                     		}
                     	continue;
                        }
               
      				 if ((!partial && statusCode != 200)||(partial && statusCode != 206)) {
						result = (21000 + statusCode);
						error = "http status error, please look in relevent RFCs";
						request.abort();
						if (shouldRetry()) {
							error = null;
							continue;
						}
						break;
					 }
     
					 String mimeType = null;
					 String connectionLengthHeader = null;
					 String disposition = null;
					 String location = null;
					 // This local shadows the field: the response's ETag goes to the listener,
					 // while the field keeps the value that was sent.
					 String etag = null;
					 long connectionLength = 0;
					 
					 Header mimeTypeHeader = response.getFirstHeader(HTTP.CONTENT_TYPE);
					 if (mimeTypeHeader != null) {
						 mimeType = parseMimeType(mimeTypeHeader.getValue());
					 	}
					
					 Header connectionLengthHeader_ = response.getFirstHeader(HTTP.CONTENT_LEN);
					 if (connectionLengthHeader_ != null) {
						 connectionLengthHeader = connectionLengthHeader_.getValue();
					 	}
					
					 Header dispositionHeader = response.getFirstHeader("Content-Disposition");
					 if (dispositionHeader != null) {
						 disposition = dispositionHeader.getValue();
					 	}
					
					 Header locationHeader = response.getFirstHeader("Content-Location");
					 if (locationHeader != null) {
						 location = locationHeader.getValue();
					 	}
					
					 Header etagHeader = response.getFirstHeader("ETag");
					 if (etagHeader != null) {
						 etag = etagHeader.getValue();
					 	}
					 
					if (connectionLengthHeader != null) {
						// A non-numeric Content-Length throws NumberFormatException out of run.
						// The finally block then reports onError with the current result, which is
						// -1 on a first attempt.
						connectionLength = Long.parseLong(connectionLengthHeader);
					 	}
					
					 // Gives the total expected size. Offset 1000 with Content-Length 4000 gives
					 // 5000, the end position checked at end of stream.
					 if (connectionOffset > 0) {
				        connectionLength += connectionOffset;
					 	}  
				
					 int listenerCode = 0; 
				
					 // A zero total, such as a fresh download with no Content-Length, fails with
					 // 20103 before any body is read.
					 if (connectionLength > 0) {
							if(!cancelled){
								listenerCode=listener.onHeaderReceived(connectionLength, mimeType, url, etag, disposition,location);
								}
						} else {
							error = "http content length is not positive";
							result = 20103;
							request.abort();
							break;
						}
					// A nonzero code from the listener becomes the result, together with the
					// listener's own error text.
					if (!cancelled && listenerCode!=0) {
						result = listenerCode;
						error = listener.getErrorDescription();
						request.abort();
						break;
						}
				
					 if (cancelled) {
							request.abort();
							break;
						}
                InputStream stream = null;
                try {
                	stream = response.getEntity().getContent();
					 while (true) {
						 // 每次读取前检查是否已取消
						 if (cancelled) {
							 request.abort();
							 break;
							}
        
							int bytesRead = stream.read(buffer);
							if (cancelled) {
								request.abort();
								break;
							}
                	
						   	if (bytesRead == -1) {
						   		// Success requires the bytes counted to match the total exactly.
						   		// In the example, 1000 plus the 4000 bytes read gives 5000.
						   		if (connectionOffset == connectionLength) {
						   			result = 0;
						   		} else {
						   			error = "http content length and downloaded length is not valid";
						   			result = 20103;
						   			request.abort();
						   			}
                    			break;
						   	} else {
						   		// The same array is refilled by the next read, so the listener
						   		// must consume or copy the bytes before returning.
						   		listenerCode = listener.onDataReceived(buffer, bytesRead);
                               
						   		if (listenerCode!=0) {
						   			if (!cancelled) {
						   				result = listenerCode;
						   				error = listener.getErrorDescription();
						   			}
						   			request.abort();
                                   	break;
						   			}
						   		connectionOffset += bytesRead;
						   		if (cancelled) {
						   			request.abort();
						   			break;
						   			}
						   			}
						   		}
							} catch (IOException e) {
                           result = 20102;
                           error = e.getMessage();
                           request.abort();
                           if(shouldRetry()){
                        	   error = null;
                        	   continue;
                           	}
                           break;
                           	}finally{
                           		// Runs on every exit from the body loop, including the continue
                           		// taken for a retry.
                           		if(stream!=null){
                           			try{
                           				stream.close();
                           			}catch (IOException e) {}
                        }
                    }
                // Reached when the body loop ends without a retry, and leaves the outer loop.
                break;	
			  }	
		} finally {
				Logger.log("HttpClients", "finally | mCancel = " + cancelled + " code=" + result);
				if(wakeLock!=null){
					wakeLock.release();
					}
				if(httpClient!=null){
					// Shutting down the manager closes any pooled connections.
					httpClient.getConnectionManager().shutdown();
					httpClient = null;
					}
				try{
					// Cancellation takes precedence over any result code, so a cancelled transfer
					// reports only onCancel.
					if (cancelled) {
						listener.onCancel();
					}else if(result==0){
						listener.onComplete();
		            }else{
		                listener.onError(result, error);
					 }
				   }catch (Exception e) {
			    	e.printStackTrace();
			   	}  
			}
	   }
}
