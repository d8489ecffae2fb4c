package com.velsatia.asura;

import android.net.http.HttpResponseCache;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/*****************************************/
/** The Asura Http class.				**/
/** This handles blocking calls to a	**/
/** server via Http or Https.			**/
/** 									**/
/** This is designed to be run in a new	**/
/** thread. It can then be polled for	**/
/** to get the response status, response**/
/** code and response data (if any).	**/
/*****************************************/

public class AsuraHttp
{
	// TASK STATUS CODES
	private final static int STATUS_SUCCESS = 0;
	/**
	 * Negative codes are failures and non-negative codes are not. hasErrorOccurred() depends on
	 * this split.
	 */
	private final static int STATUS_IN_PROGRESS = 1;
	private final static int STATUS_IDLE = 2;
	private final static int STATUS_CONNECT_FAILED = -2;
	private final static int STATUS_OPEN_REQUEST_FAILED = -3;
	private final static int STATUS_SEND_FAILED = -4;
	private final static int STATUS_GET_RESPONSE_FAILED = -5;
	private final static int STATUS_CANCELLED = -6;
	
	/**
	 * 1024 bytes. Reads use either this size or 32 times it.
	 */
	private final static int iCHUNK_SIZE = 0x400;
	
	private HttpTask m_xTask = null;
	/**
	 * -1 means this object has no native counterpart. Data is then kept in the Java buffer.
	 */
	private int m_iHandle = -1;
	/**
	 * 0 means no HTTP code has been read yet, and -1 means reading it failed.
	 */
	private int m_iHttpStatusCode = 0;
	
	public AsuraHttp()
	{
		m_iHandle = -1;
	}
	
	public AsuraHttp(int iHandle_)
	{
		m_iHandle = iHandle_;
	}
	


    /*****************************************************************************
    * Function:             get(...)                                             *
    * Input:                String - URL of target resource                      *
    *                       int - timeout in ms                                  *
    *                       boolean - resume using existing file?                *
    * Returns:              Nothing                                              *
    * Description:          This function takes the URL of a resource to download*
    *                       and downloads the data from the URL feeding the data *
    *                       to the Java response data buffer.                    *
    *****************************************************************************/
	public void get(String xURL_, int iTimeoutMs_, boolean bResume_)
	{
		get(xURL_, "", "", iTimeoutMs_, bResume_);
	}


    /*****************************************************************************
    * Function:             get(...)                                             *
    * Input:                String - URL of target resource                      *
    *                       String - Filename to write to                        *
    *                       int - timeout in ms                                  *
    *                       boolean - resume using existing file?                *
    * Returns:              Nothing                                              *
    * Description:          This function takes the URL of a resource to download*
    *                       and downloads the data from the URL and stores it in *
    *                       the named file.                                      *
    *****************************************************************************/
	public void get(String xURL_, String xFilename_, int iTimeoutMs_, boolean bResume_)
	{
		File xFile = new File(Asura.fixFilename(xFilename_));
		get(xURL_, xFile.getParent(), xFile.getName(), iTimeoutMs_, bResume_);		
	}


    /*****************************************************************************
    * Function:             get(...)                                             *
    * Input:                String - URL of target resource                      *
    *                       String - File location                               *
    *                       String - Filename (optional, empty string to disable *
    *                       int - timeout in ms                                  *
    *                       boolean - resume using existing file?                *
    * Returns:              Nothing                                              *
    * Description:          This function takes the URL of a resource to download*
    *                       and downloads the data from the URL. If the file    *
    *                       location is not empty, it writes the response data to*
    *                       that location with that filename.                    *
    *****************************************************************************/
	public void get(String xURL_, String xFileLocation_, String xFilename_, int iTimeoutMs_, boolean bResume_)
	{
		// Make the GET request
		m_xTask = new GetTask(m_iHandle, xURL_, Asura.fixFilename(xFileLocation_), Asura.fixFilename(xFilename_), iTimeoutMs_, bResume_);
		// Each call starts a new thread and replaces m_xTask. A task that is already running keeps
		// going, but it can no longer be polled or cancelled through this object.
		new Thread(m_xTask).start();
	}
	
	
    /*****************************************************************************
    * Function:             post(...)                                            *
    * Input:                String - URL of target resource                      *
    *                       String - Content type                                *
    *                       byte[] - POST data                                   *
    * Returns:              Nothing                                              *
    * Description:          This function takes a URL of a resource, type of     *
    *                       content and the data to post and posts the data to   *
    *                       the given URL. Any data received from the server is  *
    *                       fed back to the Java response data buffer.           *
    *****************************************************************************/
	public void post(String xURL_, String xContentType_, byte[] axPostData_)
	{
		// A timeout of 0 means reads never time out. The response is not stored.
		post(xURL_, xContentType_, axPostData_, false, 0);
	}

	
    /*****************************************************************************
    * Function:             post(...)                                            *
    * Input:                String - URL of target resource                      *
    *                       String - Content type                                *
    *                       byte[] - POST data                                   *
    *                       boolean - download response data?                    *
    *                       int - timeout in ms                                  *
    * Returns:              Nothing                                              *
    * Description:          This function takes a URL of a resource, type of     *
    *                       content and the data to post and posts the data to   *
    *                       the given URL. Any data received from the server is  *
    *                       fed back to the Java response data buffer.           *
    *****************************************************************************/
	public void post(String xURL_, String xContentType_, byte[] axPostData_, boolean bStoreResponse_, int iTimeoutMs_)
	{
		// No file is given here. When bStoreResponse_ is true, the response goes to the Java
		// buffer, or to native code when there is a handle.
		m_xTask = new PostTask(m_iHandle, xURL_, xContentType_, axPostData_, bStoreResponse_, iTimeoutMs_, false);
		// Post the data
		new Thread(m_xTask).start();
	}
	
	
    /*****************************************************************************
    * Function:             post(...)                                            *
    * Input:                String - URL of target resource                      *
    *                       String - Content type                                *
    *                       byte[] - POST data                                   *
    *                       String - Filename                                    *
    *                       int - timeout in ms                                  *
    *                       boolean - resume using existing file?                *
    * Returns:              Nothing                                              *
    * Description:          This function takes a URL of a resource, type of     *
    *                       content, the data to POST and a filename and POSTs   *
    *                       the given data to the given URL filing any response  *
    *                       data to the given filename                           *
    *****************************************************************************/
	public void post(String xURL_, String xContentType_, byte[] axPostData_, String xFilename_, int iTimeoutMs_, boolean bResume_)
	{
		File xFile = new File(Asura.fixFilename(xFilename_));
		post(xURL_, xContentType_, axPostData_, xFile.getParent(), xFile.getName(), iTimeoutMs_, bResume_);		
	}

	
    /*****************************************************************************
    * Function:             post(...)                                            *
    * Input:                String - URL of target resource                      *
    *                       String - Content type                                *
    *                       byte[] - POST data                                   *
    *                       String - Location to look for file                   *
    *                       String - Filename for file                           *
    *                       int - timeout in ms                                  *
    *                       boolean - resume using existing file?                *
    * Returns:              Nothing                                              *
    * Description:          This function takes a URL of a resource, type of     *
    *                       content, the data to POST and a filename and POSTs   *
    *                       the given data to the given URL filing any response  *
    *                       data to the given filename                           *
    *****************************************************************************/
	public void post(String xURL_, String xContentType_, byte[] axPostData_, String xFileLocation_, String xFilename_, int iTimeoutMs_, boolean bResume_)
	{
		m_xTask = new PostTask(m_iHandle, xURL_, xContentType_, axPostData_, Asura.fixFilename(xFileLocation_), Asura.fixFilename(xFilename_), iTimeoutMs_, bResume_);
		// Post the data
		new Thread(m_xTask).start();
	}

	
    /*****************************************************************************
    * Function:             getLastModifiedTime(...)                             *
    * Input:                String - URL of target resource                      *
    * Returns:              long - Last Modified time of file                    *
    * Description:          This function takes the URL of a resource to download*
    *                       and downloads the headers from the URL. From this it *
    *                       extracts the last modified time and returns that     *
    *                       value to the caller.                                 *
    *****************************************************************************/
	public long getLastModifiedTime(String xURL_)
	{
		HttpURLConnection xConnection = null;
		try
		{
			URL xURL = new URL(xURL_);
			xConnection = (HttpURLConnection) xURL.openConnection();
			xConnection.setUseCaches(false);
			xConnection.setAllowUserInteraction(false);
			// A HEAD request fetches only the headers. The 2000 ms read timeout is fixed here, and
			// 0 is returned on failure or when no Last-Modified header was sent.
			xConnection.setRequestMethod("HEAD");
			xConnection.setReadTimeout(2000);
			xConnection.connect();		
			
			long lLastModified = xConnection.getLastModified();
			
			xConnection.disconnect();
			
			return lLastModified;
		}
		catch(IOException e)
		{
			Asura.OutputToDebugger.error("IO Error occurred when attempting to download '" + xURL_ + "'", e);
			if(xConnection != null)
			{
				xConnection.disconnect();
			}
			// A failure here still fires the completion callback for this object's handle.
			onTaskCompleted(0, 0, false);
		}

		return 0;
	}
	
	
	/*****************************************************************************
    * Function:             isConnected()                                        *
    * Input:                Nothing                                              *
    * Returns:              bool - is this task currently connected?             *
    * Description:          This function tells callers if the task is currently *
    *                       connected.                                           *
    *****************************************************************************/
	public boolean isConnected()
	{
		// With no task started, this returns true. isFinished() and hasErrorOccurred() do the
		// same, while getStatus() returns STATUS_SUCCESS.
		return (m_xTask != null) ? m_xTask.isConnected() : true;
	}

	
    /*****************************************************************************
    * Function:             isFinished()                                         *
    * Input:                Nothing                                              *
    * Returns:              bool - is the task finished                          *
    * Description:          This function tells callers if the task is currently *
    *                       finished.                                            *
    *****************************************************************************/
	public boolean isFinished()
	{
		return (m_xTask != null) ? m_xTask.isFinished() : true;
	}
	
	
    /*****************************************************************************
    * Function:             hasErrorOccurred()                                   *
    * Input:                Nothing                                              *
    * Returns:              bool - has an error occurred?                        *
    * Description:          This function tells callers if the task has encountered*
    *                       an error.                                            *
    *****************************************************************************/
	public boolean hasErrorOccurred()
	{
		return (m_xTask != null) ? m_xTask.hasErrorOccurred() : true;
	}
	
	
	/*****************************************************************************
    * Function:             getDataSize()                                        *
    * Input:                Nothing                                              *
    * Returns:              long - size of the response data                     *
    * Description:          This function tells callers the size of the response *
    *                       data received from the server.                       *
    * 						This may return 0 if the GET/POST request has not 	 *
    * 						finished yet.										 *
    *****************************************************************************/
	public long getDataSize()
	{
		return (m_xTask != null) ? m_xTask.getResponseDataSize() : 0;
	}

	
    /*****************************************************************************
    * Function:             getBytesDownloaded()                                 *
    * Input:                Nothing                                              *
    * Returns:              long - number of bytes downloaded                    *
    * Description:          This function tells callers how many bytes have been *
    *                       downloaded so far from the response data.            *
    *****************************************************************************/
	public long getBytesDownloaded()
	{
		return (m_xTask != null) ? m_xTask.getBytesDownloaded() : 0;
	}
	

    /*****************************************************************************
    * Function:             getBytesUploaded()                                   *
    * Input:                Nothing                                              *
    * Returns:              long - number of bytes uploaded                      *
    * Description:          This function tells callers how many bytes have been *
    *                       uploaded so far from the POST request.               *
    *****************************************************************************/

	public long getBytesUploaded()
	{
		return (m_xTask != null) ? m_xTask.getBytesUploaded() : 0;
	}

	
    /*****************************************************************************
    * Function:             getPercentComplete()                                 *
    * Input:                Nothing                                              *
    * Returns:              float - fraction of the response data downloaded     *
    * Description:          This function tells callers what fraction (0 to 1) of*
    *                       the response data has been downloaded so far.        *
    *****************************************************************************/
	public float getPercentComplete()
	{
		return (m_xTask != null) ? m_xTask.getPercentComplete() : 0;
	}

	
    /*****************************************************************************
    * Function:             getStatus()                                          *
    * Input:                Nothing                                              *
    * Returns:              int - task status                                    *
    * Description:          This function returns either the current status, or  *
    *                       successful if there is no task.                      *
    *****************************************************************************/
	public int getStatus()
	{
		return (m_xTask != null) ? m_xTask.getStatus() : STATUS_SUCCESS;
	}

	
    /*****************************************************************************
    * Function:             getResponseData()                                    *
    * Input:                Nothing                                              *
    * Returns:              byte[] - Response data                               *
    * Description:          This function can be used to get the response data   *
    *                       buffered in Java by the task.                        *
    *****************************************************************************/
	public byte[] getResponseData()
	{
		return (m_xTask != null) ? m_xTask.getResponseData() : null;
	}

	
    /*****************************************************************************
    * Function:             cancel()                                            *
    * Input:                bool - force delete of output file                    *
    * Returns:              Nothing                                              *
    * Description:          If the task hasn't yet finished, call this function  *
    *                       to force the task to stop.                           *
    *****************************************************************************/
	public void cancel(boolean bForceDelete_)
	{
		// This only sets flags that the running task reads. For a file download it takes effect at
		// the next chunk.
		info("#" + hashCode() + " Stopping Download");
		
		if(m_xTask != null)
		{
			m_xTask.stop(bForceDelete_);
		}
	}
	
	
	
    /*****************************************************************************
    * Function:             Task progress callbacks							  	 *
    * Input:                Various 											 *
    * Returns:              Various												 *
    * Description:          These functions are called as they tell the logic		 *
    *                       things as that have happened.						 *
    *****************************************************************************/
	protected void onTaskStarted(long lSize_)
	{
		info("#" + hashCode() + " AsuraHttp.onTaskStarted(): Size = " + lSize_ + " bytes");
	}
	

	protected void onTaskUpdated(long lProgress_, long lSize_)
	{
		verbose("#" + hashCode() + " AsuraHttp.onTaskUpdated(): Progress = " + lProgress_ + " / " + lSize_);
	}
	

	protected void onTaskCompleted(long lSize_, long lProgress_, boolean bSuccess_)
	{
		info("AsuraHttp.onTaskCompleted(): Success = " + bSuccess_);

		HttpResponseCache xCache = HttpResponseCache.getInstalled();
        if (xCache != null) {
        	info("AsuraHttp.onTaskCompleted(): cache hit count = " + xCache.getHitCount());
        }
        
        onTaskCompleted_nv(m_iHandle);
	}

	
	
    /************************************************************************/
    /* Internal Classes                                                     */
    /************************************************************************/
	
    /*****************************************************************************
    * Class:                Task                                                 *
    * Inheritance:          Runnable                                             *
    * Description:          A single HTTP request run on its own thread. It      *
    *                       connects, sends any POST data, downloads any response*
    *                       and records the progress and final status.           *
    *****************************************************************************/
	private abstract class HttpTask implements Runnable
	{
		private int m_iHandle = -1;
		private volatile boolean m_bForceFinish = false;
		private volatile boolean m_bForceDelete = false;
		/**
		 * Work updates only the pending status, which is copied across at the very end. Pollers
		 * therefore see STATUS_IN_PROGRESS until the whole run, including disconnect, is over.
		 */
		private volatile int m_iStatus = STATUS_IN_PROGRESS;
		private int m_iPendingStatus = STATUS_IN_PROGRESS;
		private String m_xURL = "";
		private String m_xContentType = "";
		private HttpURLConnection m_xConnection = null;
		
		private int m_iTimeoutMs = 0;
		private boolean m_bResume = false;
		
		private byte[] m_axPostData = null;
		
		private long m_liResponseDataSize = 0;		// The total size in bytes of the response data
		private long m_liBytesDownloaded = 0;		// The size in bytes of the data downloaded so far
		private long m_liBytesUploaded = 0;			// The size in bytes of the data uploaded so far (POST data if used)
		
		private boolean m_bStoreResponse = false;	// We don't normally store download responses
		private byte[] m_axResponseData = null;		// Raw data downloaded from any responses
		private int m_iBufferWritePos = 0;
		
		private String m_xResponseFileLocation = "";
		private String m_xResponseFilename = "";
		
		private InputStream m_xInputStream;
		
		long m_liResumePos = 0;						// Size of the existing file when resuming a download
		
		public HttpTask()
		{
			// Each request reads its own response code.
			m_iHttpStatusCode = 0;
		}
		
		/** Setters */
		
		// Set the native handle for this task
		public void setHandle(int iHandle_)
		{
			m_iHandle = iHandle_;
		}
		
		
		// Set the URL to fetch
		protected void setURL(String xURL_)
		{
			m_xURL = xURL_;
		}
		
		
		// Set the content type string
		protected void setContentType(String xContentType_)
		{
			m_xContentType = xContentType_;
		}
		
		
		// Set the location to put the output file
		protected void setResponseFileLocation(String xResponseFileLocation_)
		{
			m_xResponseFileLocation = xResponseFileLocation_;
			// Giving a file location switches on response storage. Every GET task therefore
			// downloads its body, even when location and filename are empty.
			m_bStoreResponse = true;
		}
		
		
		// Set the filename to put the output into
		protected void setResponseFilename(String xResponseFilename_)
		{
			m_xResponseFilename = xResponseFilename_;
		}

		
		// Set the timeout
		protected void setTimeout(int iTimeoutMs_)
		{
			m_iTimeoutMs = iTimeoutMs_;
		}

		
		// Set resume status
		protected void setResume(boolean bResume_)
		{
			m_bResume = bResume_;
		}
		
		
		// Set the post data that will be sent to the URL
		protected void setPostData(byte[] axPostData_)
		{
			m_axPostData = axPostData_;
		}
		
		
		// Set flag dictating client interest in response data
		protected void setStoreResponseData(boolean bStoreResponse_)
		{
			m_bStoreResponse = bStoreResponse_;
		}
		
		
		
		/** Getters */
		
		// Get the handle for this task
		public int getHandle()
		{
			return m_iHandle;
		}
		
		
		// Return the size in bytes of the response data
		public long getResponseDataSize()
		{
			// The size is reported as 0 unless the response is being stored.
			long lReturnData = 0;
			if(shouldGetResponseData())
			{
				lReturnData = m_liResponseDataSize;
			}
			
			return lReturnData;
		}
		
		
		// Get how many bytes have been downloaded so far
		public long getBytesDownloaded()
		{
			return m_liBytesDownloaded;
		}

		
		// Get how many bytes are in the post data
		public long getPostDataSize()
		{
			return (m_axPostData == null) ? 0 : m_axPostData.length;
		}
		
		
		// Get how many bytes have been uploaded so far
		public long getBytesUploaded()
		{
			return m_liBytesUploaded;
		}
		
		
		// Get the total size of the response and POST data
		private long getTotalSize()
		{
			return getResponseDataSize() + getPostDataSize();
		}
		
		
		// Get the total number of bytes downloaded and uploaded
		private long getTotalBytesTransmitted()
		{
			return getBytesDownloaded() + getBytesUploaded();
		}
		
		
		// Get the fraction of data downloaded
		public float getPercentComplete()
		{
			long liBytesDownloaded = getBytesDownloaded();
			long liBytesTotal = getResponseDataSize();
			
			if(liBytesTotal == 0)
			{
				return 0.0f;
			}
			
			// The result is a fraction from 0 to 1. For example, 2500 of 10000 bytes gives 0.25.
			// It stays 0 while the size is 0.
			return (float)((double)liBytesDownloaded / liBytesTotal);
		}

		
		// Get the current status
		public int getStatus()
		{
			return m_iStatus;
		}
		
		
		// Get the current pending status
		protected int getPendingStatus()
		{
			return m_iPendingStatus;
		}
		

		// Is this connected to the URL
		public boolean isConnected()
		{
			return m_xConnection != null;
		}
		
		
		// Is this finished
		public boolean isFinished()
		{
			// Any status other than STATUS_IN_PROGRESS counts as finished, including STATUS_IDLE.
			return m_iStatus != STATUS_IN_PROGRESS;
		}


		// Has an error occurred
		public boolean hasErrorOccurred()
		{
			// This relies on every failure code being negative and every other code being
			// non-negative.
			return m_iStatus < STATUS_SUCCESS;
		}
		
		
		// Are we downloading response data?
		private boolean shouldGetResponseData()
		{
			return m_bStoreResponse;
		}
		
		
		// The response body; a gzip response is decompressed, on both the buffered and the file path.
		private InputStream getResponseStream() throws IOException
		{
			InputStream xInput = m_xConnection.getInputStream();
			return "gzip".equals(m_xConnection.getContentEncoding()) ? new GZIPInputStream(xInput) : xInput;
		}
		
		
		// Do we have any post data
		private boolean shouldSendPostData()
		{
			return m_axPostData != null;
		}
		
		
		// Get the method to use for the given data
		private String getRequestMethod()
		{
			return shouldSendPostData() ? "POST" : "GET";
		}
		
		
		// Return all of the downloaded data
		public byte[] getResponseData()
		{
			return m_axResponseData;
		}
		
		
		
		/*****************************************************************************
        * Function:             stop()                                               *
        * Input:                bool - force delete of output file                    *
        * Returns:              Nothing                                              *
        * Description:          Stops a download in progress on disconnect.          *
        *****************************************************************************/
		public void stop(boolean bForceDelete_)
		{
			m_bForceFinish = true;
			m_bForceDelete = bForceDelete_;
		}
		
		
		
		// Set the final status from the pending status
		protected void setStatusFromPending()
		{
			m_iStatus = m_iPendingStatus;
			info("    Setting final Status to " + m_iStatus + " (" + getStatusAsString(m_iStatus) + ")");
		}

		
		// Set the pending status
		private void setPendingStatus(int iStatus_)
		{
			m_iPendingStatus = iStatus_;
			info("    Setting Pending Status to " + m_iPendingStatus + " (" + getStatusAsString(m_iPendingStatus) + ")");
		}
		
		
		// Update the local status code object
		void updateStatusCode()
		{
			try
			{
				// The code is kept on the outer AsuraHttp and is read only while it is still 0.
				// Later calls in the same task keep the first value obtained; each new task starts
				// again from 0.
				if (m_iHttpStatusCode == 0)
				{
					m_iHttpStatusCode = m_xConnection.getResponseCode();
					info("    Response Code: " + m_iHttpStatusCode);
					setResponseCode(m_iHandle, m_iHttpStatusCode, m_xConnection.getResponseMessage());
				}
			}
			catch(IOException e)
			{
				// If we have a "Received authentication challenge is null" error, then this can be converted to a 401 Unauthorised error
				if("Received authentication challenge is null".equals(e.getMessage()))
				{
					Asura.OutputToDebugger.warn("      Converting 'Received authentication challenge is null' challenge to 401 error");
					m_iHttpStatusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
					setResponseCode(m_iHandle, m_iHttpStatusCode, "Unauthorised");
				}
				else
				{			
					Asura.OutputToDebugger.warn("    Failed to get Response Code: " + e.getMessage());
					// -1 marks that no HTTP code could be read. The catch block in
					// downloadResponseData treats it like 200 and replaces the message with the
					// exception details.
					m_iHttpStatusCode = -1;
					setResponseCode(m_iHandle, -1, e.getMessage());
				}				
			}
		}
		
		
		/*****************************************************************************
        * Function:             connect()                                            *
        * Input:                Nothing                                              *
        * Returns:              bool - was the connection successful                 *
        * Description:          This creates the URL connection for this task.       *
        *                       Returns true if this creates the connection          *
        *****************************************************************************/
		protected boolean connect()
		{
			info("#" + this.hashCode() + " AsuraHttp.connect(): URL = " + m_xURL + ", File = " + m_xResponseFileLocation + "/" + m_xResponseFilename);
			
			URL xURL;
			
			// Set up the connection object
			try
			{
				xURL = new URL(m_xURL);
			}
			catch(MalformedURLException e)
			{
				Asura.OutputToDebugger.error("Couldn't create URL for " + m_xURL + ": ", e);
				setPendingStatus(STATUS_CONNECT_FAILED);
				return false;
			}
			
			// Now set up the HTTP or HTTPS connection
			try
			{
				m_xConnection = (HttpURLConnection)xURL.openConnection();
			}
			catch(IOException e)
			{
				Asura.OutputToDebugger.error("Couldn't create HttpURLConnection: ", e);
				logErrorStream();
				setPendingStatus(STATUS_OPEN_REQUEST_FAILED);
				return false;
			}
			
			// Now set the request method
			try
			{
				info("  Setting " + getRequestMethod() + " method.");
				
				m_xConnection.setRequestMethod(getRequestMethod());
			}
			catch(ProtocolException e)
			{
				Asura.OutputToDebugger.error("Couldn't use " + getRequestMethod() + " method: ", e);
				logErrorStream();
				setPendingStatus(STATUS_CONNECT_FAILED);
				return false;
			}
			
			m_xConnection.setRequestProperty("Content-Type", m_xContentType);
			m_xConnection.setRequestProperty("User-Agent", "Asura");
			// Enable gzip
			m_xConnection.setRequestProperty("Accept-Encoding", "gzip");

			m_xConnection.setDoOutput(shouldSendPostData());// Do we have post data?
			m_xConnection.setDoInput(shouldGetResponseData());// Do we want data back?
			
			// Set the timeout. This better be set before connect()
			m_xConnection.setReadTimeout(m_iTimeoutMs);
			
			// Responses may come from the installed HttpResponseCache. onTaskCompleted logs its
			// hit count.
			m_xConnection.setUseCaches(true);
        	
        	
			if(m_xResponseFilename.isEmpty() == false)
			{
				File xFile = new File(m_xResponseFileLocation, m_xResponseFilename);
				// The Range header is sent only when a filename is set, resume was requested and
				// the file already exists. Otherwise m_liResumePos stays 0 and the whole resource
				// is requested.
				if(m_bResume && xFile.exists())
				{
					m_liResumePos = xFile.length();
					info("  #" + hashCode() + " Resuming download of " + xFile.getPath() + " @ position " + m_liResumePos);
					m_xConnection.setRequestProperty("Range", "bytes=" + m_liResumePos + "-");
				}
			}

			// Set the download/upload byte counters
			m_liBytesDownloaded = m_liResponseDataSize = m_liResumePos;
        	
        	
			// Now connect
			try
			{
				info("  Connecting...");
				m_xConnection.connect();
			}
			catch(IOException e)
			{
				Asura.OutputToDebugger.error("    Couldn't connect to URL: " + m_xURL, e);
				logErrorStream();
				setPendingStatus(STATUS_CONNECT_FAILED);
				return false;
			}
			
			info("    Connected! (" + m_xConnection.toString() + ")");
			
			// At this point the total is only the resume offset plus the POST data length.
			// Content-Length is added once downloading starts.
			onTaskStarted(getTotalSize());
			
			return true;
		}
		
		
		
		/*****************************************************************************
        * Function:             disconnect()                                         *
        * Input:                Nothing                                              *
        * Returns:              Nothing                                              *
        * Description:          This disables the connection for this task.          *
        *****************************************************************************/
		protected void disconnect()
		{
			info("  Disconnecting.");
			if(m_xConnection != null)
			{
				updateStatusCode();
				
				m_xConnection.disconnect();
				m_xConnection = null;
			}
			
			// This runs even when connect() failed, so the completion callback fires once for
			// every task. The status code is read first because reading it needs the open
			// connection.
			onTaskCompleted(getTotalSize(), getTotalBytesTransmitted(), !hasErrorOccurred());
		}
		
		
		
		/*****************************************************************************
        * Function:             uploadPostData()                                     *
        * Input:                Nothing                                              *
        * Returns:              bool - was the upload successful                     *
        * Description:          This uploads any post data.                          *
        *****************************************************************************/
		protected boolean uploadPostData()
		{
			boolean bReturn = true;
			
			info("#" + hashCode() + " Uploading POST data ");
			
			/** Check we had a successful connection */		
			if(isConnected() == false)
			{
				Asura.OutputToDebugger.warn("Not connected to URL ");
				bReturn = false;
			}
			
			/** Now post the data */
			else if(shouldSendPostData())
			{
				try
				{
					/** Create the POST data stream */
					info("  Creating Data Output Stream");
					
					DataOutputStream xOutputStream = new DataOutputStream(m_xConnection.getOutputStream());
					
					info("    Writing " + getPostDataSize() + " bytes.");
					
					xOutputStream.write(m_axPostData);
					
					// Update byte counters
					m_liBytesUploaded = xOutputStream.size();
					onTaskUpdated(getTotalBytesTransmitted(), getTotalSize());
					
					
					/** Now close the stream */
					info("    Flushing.");
					xOutputStream.flush();
					info("    Closing Output Stream.");
					xOutputStream.close();
				}
				catch(IOException e)
				{
					Asura.OutputToDebugger.error("Failed to post data.", e);
					logErrorStream();
					setPendingStatus(STATUS_SEND_FAILED);
					bReturn = false;
				}
			}
			
			/** Everything seems okay */
			else
			{
				bReturn = true;
			}
			
			return bReturn;
		}
		
		
		
		
		/*****************************************************************************
        * Function:             downloadResponseData()                               *
        * Input:                Nothing                                              *
        * Returns:              bool - was the download successful                   *
        * Description:          This downloads any response data.                    *
        *****************************************************************************/
		protected boolean downloadResponseData()
		{
			int iHeaderCount = 0;
			boolean bSuccess = true;
			
			String xHeaderText = "";
			
			String xHeaderKey;
			String xHeaderField;
			
			do
			{
				// The loop stops at the first null key. Each header becomes "Key: value" on its
				// own line, and a null value is written as empty.
				xHeaderKey = m_xConnection.getHeaderFieldKey(iHeaderCount);
				xHeaderField = m_xConnection.getHeaderField(iHeaderCount);
				if(xHeaderKey != null)
				{
					xHeaderText += xHeaderKey + ": " + ((xHeaderField != null) ? xHeaderField : "");
					xHeaderText += "\n";
				}
				
				iHeaderCount++;
			} while(xHeaderKey != null);
			
			setHeaderData(m_iHandle, xHeaderText);
			
			// Get data into the file if necessary
			if(shouldGetResponseData() == false)
			{
				bSuccess = true;
			}
			
			/** Check we had a successful connection */		
			else if(isConnected() == false)
			{
				Asura.OutputToDebugger.warn("  Not connected to URL ");
				bSuccess = false;
			}
			else
			{
				/** Bytes will be written to this file */
				File xFile = null;
				
				try
				{
					long lContentSize = 0;			// Size of data from stream
	
					info("#" + hashCode() + " Downloading response data.");
					
					/** Download the data */
					if(m_xConnection != null)
					{
						lContentSize = m_xConnection.getContentLength();
					}
					
					if(lContentSize < 0)
					{
						lContentSize = 0;
					}
					else
					{
						info("  Downloading " + lContentSize + " bytes.");
					}
					
					// A server that ignores the Range header answers 200 with the whole resource,
					// which then replaces the file rather than following the part already there.
					if(m_liResumePos > 0 && m_xConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
					{
						m_liBytesDownloaded = m_liResumePos = 0;
					}
					
					// Content-Length counts only the bytes this request returns, so the resume
					// offset is added back. An unknown length (-1) was clamped to 0 above, which
					// leaves the size equal to the resume offset.
					m_liResponseDataSize = m_liResumePos + lContentSize;
					
					if(m_xResponseFileLocation.isEmpty() && m_xResponseFilename.isEmpty())
                	{
                		// Handle -1 means there is no native side, so the data is collected in the
                		// Java array. With a handle, each chunk goes to native code and the native
                		// buffer is closed once the stream ends.
                		if(getHandle() == -1)
                		{
                			// If there is no response file we assume that we expect there to be response data
                			// so make a buffer specifically for this. It is the responsibility of the caller
                			// to enure that this vaue is read before being overwritten.
                			info("Creating Java Response data array (size: " + iCHUNK_SIZE * 32 + ")");
                			m_axResponseData = new byte[iCHUNK_SIZE * 32];
                			m_iBufferWritePos = 0;
                		}
                		// Now get the request data. Be aware that it may be compressed
                		InputStream xInput = getResponseStream();
    					
                		// 32 chunks of 1024 bytes gives 32768 bytes per read on this path, against
                		// 1024 bytes on the file path.
                		byte axBuffer[] = new byte[iCHUNK_SIZE * 32];
                		
                		int iBytesRead;
            			info("Getting response data");
                		// The cancel flag is checked between reads, as on the file path.
                		do
                		{
                			verbose("Reading bytes from input buffer");
                			iBytesRead = xInput.read(axBuffer, 0, iCHUNK_SIZE * 32);
                			verbose("  Read " + iBytesRead + " bytes");
                			if(iBytesRead > 0)
                			{
                				m_liBytesDownloaded += iBytesRead;
                				
                				storeResponseData(getHandle(), axBuffer, iBytesRead);

                				onTaskUpdated(getTotalBytesTransmitted(), getTotalSize());
                			}
                		} while(iBytesRead > -1 && m_bForceFinish == false);
            			info("    Done! (" + m_liBytesDownloaded + " bytes downloaded)");
            			
            			// With the whole stream read, the size is what arrived. Content-Length is
            			// missing for a chunked response and counts the compressed bytes for gzip.
            			if(iBytesRead == -1)
            			{
            				m_liResponseDataSize = m_liBytesDownloaded;
            			}
            			
            			// The native buffer is closed once the read ends. An exception skips this
            			// step.
            			if(getHandle() != -1)
            			{
            				closeBuffer(getHandle());
            			}
                		
                		xInput.close();
                	}
					else
					{
						// Get the response data
	            		info("Loc: " + m_xResponseFileLocation + ", File: " + m_xResponseFilename);
	            		String xFilename = m_xResponseFilename;
	            		
	            		if(xFilename.isEmpty())
	            		{
	            			Asura.OutputToDebugger.warn("  No filename to store file in!");
							logErrorStream();
	            		}
	            		else
	            		{
	            			
	            			xFile = new File(m_xResponseFileLocation, xFilename);
	            			info("  Storing Response in " + xFile.getPath());
	            			// With a resume offset, the stream appends to the existing file, matching
	            			// the part that the server sent for the Range request made in connect().
	            			// Otherwise the file is truncated.
	            			FileOutputStream xOutputStream = new FileOutputStream(xFile, m_liResumePos > 0);
		        			
	            			m_xInputStream = getResponseStream();
	
		            		byte axBuffer[] = new byte[iCHUNK_SIZE];
		            		int iBytesRead;
		        			
		        			info("  Reading...");
		        			
		            		try
		            		{
		            			// The cancel flag is checked only between chunks. A read that is
		            			// blocked waiting for data must return or time out before stop()
		            			// takes effect. The loop also ends when a read returns 0 or -1.
		            			while((iBytesRead = m_xInputStream.read(axBuffer)) > 0 && m_bForceFinish == false)
		                		{
		                			xOutputStream.write(axBuffer, 0, iBytesRead);
		                			m_liBytesDownloaded += iBytesRead;
		            				onTaskUpdated(getTotalBytesTransmitted(), getTotalSize());
		                		}
		            			
		            			info("    Done! (" + m_liBytesDownloaded + " bytes downloaded)");
		            		}
		            		catch(IllegalStateException e)
		            		{
		            			Asura.OutputToDebugger.error("    Illegal State exception thrown during http request", e);
		            		}
		            		finally
		            		{
		            			xOutputStream.close();
		            			m_xInputStream.close();
		            		}
	            		}
					}
					
					// A cancelled download counts as unsuccessful even if every byte arrived. The
					// pending status below then becomes STATUS_CANCELLED rather than
					// STATUS_GET_RESPONSE_FAILED.
					bSuccess = !m_bForceFinish;
				}
				catch(Exception e)
				{
					// After a cancel, exceptions are neither logged nor reported, and the task
					// simply ends unsuccessful.
					if(m_bForceFinish == false)
					{
						Asura.OutputToDebugger.error("Failed to get response data.", e);
						logErrorStream();
						
						updateStatusCode();

						// Get the response code from the exception
						if(m_iHttpStatusCode == HttpURLConnection.HTTP_OK || m_iHttpStatusCode == -1)
						{
							info("    Getting response code from exception.");
							
							String xError;
							xError = e.getClass().getSimpleName();
							
							String xMessage = e.getMessage();
							// A message that begins with a URL keeps only the part before the
							// first '?', so query parameters are not passed on in the reported
							// error.
							if(xMessage != null && xMessage.startsWith("http"))
							{
								if(xMessage.contains("?"))
								{
									xMessage = xMessage.substring(0, xMessage.indexOf('?'));
								}
							}
														
							xError += " - " + xMessage;
							
							m_iHttpStatusCode = -1;
							info("    " + xError);
							
							setResponseCode(m_iHandle, m_iHttpStatusCode, xError);
						}
					}
					bSuccess = false;
				}
				
				// The partial file is deleted only when the task was cancelled with force delete
				// and a file was actually opened. A plain failure, or a cancel without force
				// delete, keeps the file, so a later resume can continue from it.
				if(m_bForceFinish && m_bForceDelete && xFile != null)
				{
					info("Deleting output file");
					xFile.delete();
				}
			}
			
			
			if(bSuccess)
			{
				setPendingStatus(STATUS_SUCCESS);
			}
			else
			{
				setPendingStatus(m_bForceFinish ? STATUS_CANCELLED : STATUS_GET_RESPONSE_FAILED);
			}
			
			return bSuccess;
		}


		
		/**
		 * This is for diagnostics only: it logs the response line, the headers and the error body.
		 * IOExceptions here are ignored, so logging never changes the task's result.
		 */
		private void logErrorStream()
		{
			if(m_xConnection != null)
			{
				try
				{
					if(m_xConnection.getResponseMessage() != null)
					{
						Asura.OutputToDebugger.warn("Response: " + m_xConnection.getResponseCode() + ": " + m_xConnection.getResponseMessage());
					}
					
					int iHeaderCount = 0;
					
					String xHeaderKey = "Header";
					String xHeaderField = "";

					do
					{
						Asura.OutputToDebugger.warn(xHeaderKey + ": " + xHeaderField);
						
						xHeaderKey = m_xConnection.getHeaderFieldKey(iHeaderCount);
						xHeaderField = m_xConnection.getHeaderField(iHeaderCount);
						iHeaderCount++;
					} while(xHeaderField != null);
					
					InputStream xErrorStream = m_xConnection.getErrorStream();
					if(xErrorStream != null)
					{
						BufferedReader xReader = new BufferedReader(new InputStreamReader(xErrorStream, "UTF-8"));        
	
						String line = "Getting Error Stream:";
						do
						{
							Asura.OutputToDebugger.warn(line);
							line = xReader.readLine();
						} while (line != null);
	
						xReader.close();
					}
				}
				catch(IOException e)
				{
				}
			}
		}
		
		
		/**
		 * Handle -1 keeps the data in this task's array. Any other handle sends it to native code.
		 */
		private void storeResponseData(int iHandle_, byte[] axBuffer_, int iBytesRead_)
		{
			if(iHandle_ == -1)
			{
				bufferResponseData(axBuffer_, iBytesRead_);
			}
			else
			{
				AsuraHttp.bufferResponseData(iHandle_, axBuffer_, iBytesRead_);
			}
			
		}
		

		private void bufferResponseData(byte[] axBuffer_, int iBytesRead_)
		{
			int iBufferSize = m_axResponseData.length;
			if(m_iBufferWritePos + iBytesRead_ > iBufferSize)
			{
    			// This warns only when the size is exactly half the cap.
    			if(iBufferSize == (Integer.MAX_VALUE - 8) / 2)
    			{
    				Asura.OutputToDebugger.warn("Response Data buffer exceeds maximum array size (" + (Integer.MAX_VALUE - 8) + ") - Consider using a file instead.");
    			}
				// Doubling stops once the size passes (Integer.MAX_VALUE - 8) / 2 = 1073741819,
				// because doubling further would overflow int. The size then jumps straight to the
				// cap. Starting at 32768, the size goes 65536, 131072 and so on. One growth step
				// is always enough: each chunk is at most 32768 bytes and the buffer is never
				// smaller than that.
				int iNewSize = iBufferSize <= (Integer.MAX_VALUE - 8) / 2 ? iBufferSize * 2 : (Integer.MAX_VALUE - 8);
				
				info("Resizing Java Response data array to " + iNewSize);
				
				byte[] axNewBuffer = new byte[iNewSize];
				System.arraycopy(m_axResponseData, 0, axNewBuffer, 0, iBufferSize);
				m_axResponseData = axNewBuffer;
			}
			
			// Once the write position reaches the cap, further chunks are not copied.
			if(m_iBufferWritePos < Integer.MAX_VALUE - 8)
			{
				System.arraycopy(axBuffer_, 0, m_axResponseData, m_iBufferWritePos, iBytesRead_);
				m_iBufferWritePos += iBytesRead_;
			}
		}
		

		private String getStatusAsString(int iStatus_)
		{
			switch(iStatus_)
			{
			case STATUS_SUCCESS:						return "STATUS_SUCCESS";
			case STATUS_IN_PROGRESS:					return "STATUS_IN_PROGRESS";				
			case STATUS_IDLE:							return "STATUS_IDLE";				
			case STATUS_CONNECT_FAILED:					return "STATUS_CONNECT_FAILED";
			case STATUS_OPEN_REQUEST_FAILED:			return "STATUS_OPEN_REQUEST_FAILED";				
			case STATUS_SEND_FAILED:					return "STATUS_SEND_FAILED";				
			case STATUS_GET_RESPONSE_FAILED:			return "STATUS_GET_RESPONSE_FAILED";
			case STATUS_CANCELLED:						return "STATUS_CANCELLED";
			}
			
			return "UNKNOWN_STATUS";		
		}
	}
	
	
	
	
	/*************************************************************************/
	/****************		START OF Get TASK CLASS	 	   *****************/
	/*************************************************************************/
	private class GetTask extends HttpTask
	{
		public GetTask(int iHandle_, String xURL_, String xFileLocation_, String xFilename_, int iTimeoutMs_, boolean bResume_)
		{
			info("Creating GET Task");
			info("  URL: " + xURL_);
			info("  Response File: " + xFileLocation_ + "/" + xFilename_);
			info("  Timeout: " + iTimeoutMs_ + "ms");
			info("  Resume: " + bResume_);
			setHandle(iHandle_);
			setURL(xURL_);
			setResponseFileLocation(xFileLocation_);
			setResponseFilename(xFilename_);
			setTimeout(iTimeoutMs_);
			setResume(bResume_);
		}
		
		public void run()
		{
			/** Connect then get the data */
			if(connect())
			{
				downloadResponseData();
			}
			
			disconnect();
			
			// Now set the main status
			setStatusFromPending();
		}
	}

    
	/*************************************************************************/
	/**************			START OF Post TASK CLASS 	   *****************/
	/*************************************************************************/
	private class PostTask extends HttpTask
	{
		public PostTask(int iHandle_, String xURL_, String xContentType_, byte[] axPostData_, String xFileLocation_, String xFilename_, int iTimeoutMs_, boolean bResume_)
		{
			setHandle(iHandle_);
			setURL(xURL_);
			setPostData(axPostData_);
			setContentType(xContentType_);
			setResponseFileLocation(xFileLocation_);
			setResponseFilename(xFilename_);
			setTimeout(iTimeoutMs_);
			setResume(bResume_);
			
			info("Creating POST Task");
			info("  URL: " + xURL_);
			info("  POST Data: " + new String(axPostData_) + " Size: (" + getPostDataSize() + ")");
			info("  Response File: " + xFileLocation_ + "/" + xFilename_);
			info("  Timeout: " + iTimeoutMs_ + "ms");
			info("  Resume: " + bResume_);
		}
		
		public PostTask(int iHandle_, String xURL_, String xContentType_, byte[] axPostData_, boolean bStoreResponse_, int iTimeoutMs_, boolean bResume_)
		{
			setHandle(iHandle_);
			setURL(xURL_);
			setContentType(xContentType_);
			setPostData(axPostData_);
			// This constructor sets no file location, so storage depends only on bStoreResponse_
			// and the response always takes the buffered path.
			setStoreResponseData(bStoreResponse_);
			setTimeout(iTimeoutMs_);
			setResume(bResume_);
		}

		
		public void run()
		{
			/** Connect, then post and then get any response */
			if(connect())
			{
				// Response data is read only if the upload succeeded. A failed connect or upload
				// leaves its own pending status in place.
				if(uploadPostData())
				{
					downloadResponseData();
				}
			}
			
			disconnect();
			// As in GetTask, the callbacks fire inside disconnect() and only then does the status
			// become final.
			setStatusFromPending();
		}
	}
	
	
	
	/************************************************************************/
	/** JNI Calls															*/
	/************************************************************************/
	
	// This is called back to the main engine when a connection task has finished
	private static native void onTaskCompleted_nv(int iHandle_);

	// Send data back to Networking Central
	private static native void setHeaderData(int iHandle_, String xData_);

	// Send data back to Networking Central
	private static native void setResponseCode(int iHandle_, int iCode_, String xMessage_);

	// Send data back to Networking Central
	private static native void bufferResponseData(int iHandle_, byte[] axData_, int iDataSize_);

	// Send data back to Networking Central
	private static native void closeBuffer(int iHandle_);

	
	/**
	 * Log messages are discarded, but callers still build the message strings, such as the POST
	 * data text in PostTask.
	 */
	private static void info(String xMsg_)
	{
	}
	

	private static void verbose(String xMsg_)
	{
	}
	
	
}
