/*
 * Getter and setter pairs for HTTP client connection settings: the per-host and total connection
 * limits, the wait for a pooled connection, the connect and socket timeouts, and the retry count
 * for unavailable addresses. The interface only declares them.
 */
package com.taobao.loadbalance.http;

public interface HttpClientManager {

	public void setMaxConnectionsPerHostDynamically(int maxConnectionsPerHost);

	public int getMaxConnectionsPerHostDynamically();

	public void setMaxTotalConnectionsDynamically(int maxTotalConnections);

	public int getMaxTotalConnectionsDynamically();

	public void setConnectionManagerTimeoutDynamically(
			long connectionManagerTimeout);

	public long getConnectionManagerTimeoutDynamically();

	public void setConnectionTimeoutDynamically(int connectionTimeout);

	public int getConnectionTimeoutDynamically();

	public void setSocketTimeoutDynamically(int socketTimeout);

	public int getSocketTimeoutDynamically();

	// 地址不可用的可重复次数
	public void setAddressRetryTimesDynamically(int addressRetryTimes);

	// 地址不可用的可重复次数
	public int getAddressRetryTimesDynamically();
}
