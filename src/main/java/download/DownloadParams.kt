package download

import java.io.File
import java.net.URL

/**
 * Carries all paramaters needed to execute file download
 */
data class DownloadParams @JvmOverloads constructor(
    val src: URL,
    val dest: File,
    val progressInterval: Int = 10,
    val readTimeout: Int = 15000,
    val connectionTimeout: Int = 5000,
    val onTaskCompleted: (Exception?) -> Unit,
    val onDownloadProgress: (Long, Long) -> Unit
)
