// Stand-in for the com.thin.downloadmanager library, which no registry serves: written from
// DownloadService's calls alone. The service only hands a policy on to each request.
package com.thin.downloadmanager;

public interface RetryPolicy {
}
