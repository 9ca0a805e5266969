// Stand-in for the com.thin.downloadmanager library, which no registry serves: written from
// DownloadService's calls alone. A failed transfer is reported at once, not retried.
package com.thin.downloadmanager;

public class DefaultRetryPolicy implements RetryPolicy {
}
