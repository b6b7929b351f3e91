/*
 * An HTTP request answered with a status the caller can't use; responseCode tells which.
 */
package com.renlalin.fclcore.util.io

import java.io.IOException

class ResponseCodeException(val url: String, val responseCode: Int) :
    IOException("Unable to request url $url, response code: $responseCode")
