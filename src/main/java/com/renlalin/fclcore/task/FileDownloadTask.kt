/*
 * Downloads one URL to its file. Filled by the play issue (task system).
 */
package com.renlalin.fclcore.task

import java.io.File

class FileDownloadTask(val file: File) : FetchTask<Unit>()
