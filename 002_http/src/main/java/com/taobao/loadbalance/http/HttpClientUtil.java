/*
 * Static helpers that turn an incoming servlet request into what an Apache HttpClient 3 call
 * needs: headers, cookies, query pairs and multipart parts. processMultiFormData is the main path.
 * It parses the upload with commons-fileupload and clears, then recreates, a per-session folder
 * under the system temp directory through deleteTempFileIfNeeded. It then writes each non-empty
 * file there and wraps it in a FilePart. The in-memory threshold and the upload limit are static
 * fields shared by all callers and read on each call.
 */
package com.taobao.loadbalance.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HttpClientUtil {

	private static final int DEFAULT_MAX_UPLOAD_FILE_SIZE = 1024 * 1024 * 4;

	/**
	 * Passed to setSizeMax; -1 tells commons-fileupload to apply no size limit to the request.
	 */
	private static int maxUploadFileSize = -1;

	/**
	 * Items up to this many bytes (128,000) stay in memory while parsing; larger ones are spooled
	 * to disk by DiskFileItemFactory.
	 */
	private static final int DEFAULT_UPLOAD_FILE_THRESHOLD = 128 * 1000;

	private static int uploadFileThreshold = DEFAULT_UPLOAD_FILE_THRESHOLD;

	private static final Logger logger = Logger
			.getLogger(PoolingRelayTunnel.class);

	private static final String MULTIPART = "multipart/";
	private static final String POST = "post";

	/**
	 * Charset of every StringPart and FilePart built from parsed upload items.
	 */
	public static final String DEFAULT_ENCODING = "GBK";
	// 客户端请求编码默认使用UTF-8
	public static final String DEFAULT_REQUEST_ENCODING = "utf-8";

	/**
	 * Reads the whole response body as one String, decoded by HttpClient's own charset handling,
	 * and wraps it in a new builder so that callers can append to it.
	 */
	public static StringBuilder dump(HttpMethodBase method) throws IOException {
		String responseBody = method.getResponseBodyAsString();
		StringBuilder builder = new StringBuilder();
		builder.append(responseBody);
		return builder;
	}

	/**
	 * Copies each header with its first value only. setRequestHeader replaces any header of that
	 * name already on the method, so repeated headers collapse to one.
	 */
	public static void handleHeader(HttpServletRequest req, HttpMethod method) {
		Enumeration<String> headerNameEnum = req.getHeaderNames();
		while (headerNameEnum.hasMoreElements()) {
			String headerName = headerNameEnum.nextElement();
			method.setRequestHeader(headerName, req.getHeader(headerName));
		}
	}

	/**
	 * Follows the same first-value-only rule as handleHeader, but returns the headers in request
	 * order instead of applying them.
	 */
	public static List<Header> getHeaders(HttpServletRequest req) {
		List<Header> headers = new ArrayList<Header>();
		Enumeration<String> headerNameEnum = req.getHeaderNames();
		while (headerNameEnum.hasMoreElements()) {
			String headerName = headerNameEnum.nextElement();
			headers.add(new Header(headerName, req.getHeader(headerName)));
		}
		return headers;
	}

	public static Cookie convert(javax.servlet.http.Cookie cookie) {
		return new Cookie(cookie.getDomain(), cookie.getName(), cookie
				.getValue(), cookie.getPath(), cookie.getMaxAge(), cookie
				.getSecure());
	}

	/**
	 * Null in gives null out, so req.getCookies() can be passed directly; otherwise the cookies
	 * are converted one by one, keeping their order.
	 */
	public static Cookie[] convert(javax.servlet.http.Cookie[] cookies) {
		if (cookies == null)
			return null;
		Cookie[] apacheCookies = new Cookie[cookies.length];
		for (int i = 0; i < cookies.length; ++i) {
			apacheCookies[i] = convert(cookies[i]);
		}
		return apacheCookies;
	}

	/**
	 * Puts the cookies into the client's shared HttpState rather than onto the method, so later
	 * calls through the same client see them too.
	 */
	public static void addCookies0(HttpClient client, HttpMethod method,
			HttpServletRequest req) {
		method.getParams().setCookiePolicy(
				CookiePolicy.BROWSER_COMPATIBILITY);
		client.getState().addCookies(convert(req.getCookies()));
	}

	/**
	 * Sends the cookies as one raw Cookie header of names and values only; the ignoreCookies
	 * policy stops HttpClient from adding cookies from its own state. Example: a=1 and b=2 give
	 * "a=1;b=2" once the trailing semicolon is removed. An empty array adds no header.
	 */
	public static void addCookies(HttpClient client, HttpMethod method,
			HttpServletRequest req) {
		javax.servlet.http.Cookie[] cookies = req.getCookies();
		if (cookies == null) {
			return;
		}
		method.getParams().setCookiePolicy("ignoreCookies");
		StringBuilder sb = new StringBuilder();
		for (javax.servlet.http.Cookie c : cookies) {
			sb.append(c.getName()).append("=").append(c.getValue())
					.append(";");
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
			method.setRequestHeader("Cookie", sb.toString());
		}
	}

	/**
	 * keyvaluePairs must not be null; its entries are appended after the parsed items. Returns
	 * null when parsing yields no items, even if keyvaluePairs has entries, and also when no part
	 * was built at all.
	 */
	public static Part[] processMultiFormData(HttpServletRequest request,
            Map<String, String> keyvaluePairs) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("processMultiFormData entered");
		}
		List<Part> partList = new ArrayList<Part>();
		/**
		 * 1. prepare the temp file
		 */
		RequestContext requestContext = new ServletRequestContext(request);
		// Form field bytes are decoded with the client's charset, or UTF-8 when it sends none, and
		// are then re-encoded as GBK by StringPart.
		String requestCharset = request.getCharacterEncoding();

		if (requestCharset == null) {
			requestCharset = DEFAULT_REQUEST_ENCODING;
		}

		// get the request string-values pair
		if (FileUpload.isMultipartContent(requestContext)) {
			DiskFileItemFactory factory = new DiskFileItemFactory();
			factory.setSizeThreshold(uploadFileThreshold);
			ServletFileUpload upload = new ServletFileUpload(factory);
			upload.setSizeMax(maxUploadFileSize);
			List<FileItem> list = null;
			try {
				list = upload.parseRequest(request);
			} catch (FileUploadException e) {
				// Only the message of the FileUploadException is kept.
				throw new IOException(e.getMessage());
			}

			// 纯文件上传
			if (list == null || list.size() == 0) {
				if (logger.isDebugEnabled()) {
					logger
							.debug("The list is null,which is parsed from multipart-form");
				}
				return null;
			}

			// Deletes any folder left by this session's earlier upload, then recreates it empty.
			// The returned path ends in "/", so file names are appended to it directly.
			String tempFileName = deleteTempFileIfNeeded(request);
			File temFile = new File(tempFileName);
			temFile.mkdirs();
			/**
			 * 2. store the parsed value
			 */
			Iterator<FileItem> iter = list.iterator();
			while (iter.hasNext()) {
				FileItem fileItem = iter.next();
				if (fileItem.isFormField()) {
					String value = null;
					// fileItem.get() returns the item's whole content; a null body leaves the
					// value null.
					if (fileItem != null && fileItem.get() != null) {
						value = new String(fileItem.get(), requestCharset);
					}
					StringPart part = new StringPart(fileItem.getFieldName(),
							value, DEFAULT_ENCODING);
					partList.add(part);
					if (logger.isDebugEnabled()) {
						logger.debug("upload item:" + fileItem.getFieldName()
								+ "," + value);
					}
				} else {
					InputStream inputStream = fileItem.getInputStream();
					// Reads the first byte to skip empty uploads; any byte, 0 too, means content.
					int firstByte = inputStream.read();
					inputStream.close();
					if (firstByte >= 0) {

						String fileName = fileItem.getName();
						if (fileName != null) {
							// 只保留文件名, 防止写到临时目录之外
							int slash = fileName.lastIndexOf('/');
							if (slash >= 0) {
								fileName = fileName.substring(slash + 1);
							}
							// Backslash paths are stripped too: "C:\docs\a.txt" becomes "a.txt".
							int i = fileName.lastIndexOf("\\") ;
							if(i >= 0){
								fileName = fileName.substring(i + 1);
							}
						}
						// Two file items with the same base name resolve to the same path, so the
						// later write replaces the earlier file.
						File fileTemp = new File(tempFileName + fileName);
						try {
							fileItem.write(fileTemp);
						} catch (Exception e) {
							// No FilePart is built from a file that was not written.
							logger.error("create tem file failed", e);
							throw new IOException("create tem file failed", e);
						}
						String contentType = fileItem.getContentType();
						// 去除文件的Content-Type的charset属性
						if (null != contentType && !"".equals(contentType)) {
							// Example: "text/plain; charset=UTF-8" becomes "text/plain"; a value
							// without ';' is only trimmed.
							int token = contentType.indexOf(';') == -1 ? contentType
									.length()
									: contentType.indexOf(';');
							contentType = StringUtils.trimToEmpty(contentType
									.substring(0, token));
						}
						// The part carries the client's original file name, path included, while
						// its data comes from the file written under the stripped name.
						FilePart filePart = new FilePart(fileItem.getFieldName(),
								fileItem.getName(), fileTemp, contentType, DEFAULT_ENCODING);
						filePart.setContentType(contentType);
						partList.add(filePart);
					}
				}
			}
		}
		// 文件上传与普通字段一起上传
		for (Map.Entry<String,String> entry : keyvaluePairs.entrySet()) {
			// No charset is given here, so these parts use the library default rather than GBK.
			StringPart part = new StringPart(entry.getKey(),
					entry.getValue());
			partList.add(part);
		}

		// Null means there is nothing to send, for example a request that is not multipart and
		// comes with no extra pairs.
		if (partList != null && !partList.isEmpty()) {
			return partList.toArray(new Part[0]);
		}
		return null;
	}

	public static String generateTempFileName(HttpServletRequest req) {
		String tempFile = null;
		// Gives <java.io.tmpdir>/loadbalance/upload/<session id>/, outside the web root so that the
		// container never serves an upload, and creates a session if none exists; returns null when
		// the id is empty.
		String tempDir = System.getProperty("java.io.tmpdir") + File.separator;
		String sesssionId = req.getSession().getId();
		if (sesssionId != null && !StringUtils.isEmpty(sesssionId)) {
			tempFile = tempDir + "loadbalance/upload/" + sesssionId + "/";
		}

		return tempFile;
	}

	/**
	 * Deletes depth-first, so each directory is already empty when its own delete runs.
	 * Synchronized on the class, so only one folder walk runs at a time. A delete that fails is
	 * ignored.
	 */
	private static synchronized void deleteFolder(File dir) {
		if (dir == null)
			return;
		File[] filelist = dir.listFiles();
		int listlen = filelist.length;
		for (int i = 0; i < listlen; i++) {
			if (filelist[i].isDirectory()) {
				deleteFolder(filelist[i]);
			} else {
				filelist[i].delete();
			}
		}
		dir.delete();
	}

	/**
	 * Returns null unless the request is a multipart POST whose session has an id. Otherwise it
	 * deletes that session's folder if it exists and returns its path either way.
	 */
	public static String deleteTempFileIfNeeded(HttpServletRequest req) {
		String fileName = null;
		if (isMultipartContent(req)) {
			String tempFileName = generateTempFileName(req);
			if (tempFileName != null) {
				File temFile = new File(tempFileName);
				if (temFile != null && temFile.exists())
					deleteFolder(temFile);
				fileName = tempFileName;
			}
		}
		return fileName;
	}

	/**
	 * The check ignores case: method "POST" with type "Multipart/Form-Data; boundary=x" gives
	 * true, while a PUT or a missing content type gives false.
	 */
	public static boolean isMultipartContent(HttpServletRequest req){
		String method = req.getMethod();
		String contentType = req.getContentType();
		
		if (method != null && method.toLowerCase().equals(POST)
				&& contentType != null
				&& contentType.toLowerCase().startsWith(MULTIPART))
			return true;
		return false;
	}
	
	/**
	 * queryString must not be null. Nothing is URL-decoded, a repeated key keeps its last value
	 * ("a=1&a=2" gives {a=2}), and empty tokens such as those in "&&" are skipped.
	 */
	public static Map<String,String> getQueryMap(String queryString){
		Map<String,String> map = new HashMap<String, String>();
		// "a=1&b=&c" gives {a=1, b=, c=}: a pair without "=", or with nothing after it, has the
		// empty value.
		StringTokenizer strToken = new StringTokenizer(queryString, "&");
		while(strToken.hasMoreTokens()){
			String pair = strToken.nextToken();
			int eq = pair.indexOf('=');
			map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
		}
		return map;
	}
}
